/*
 * Parses one trak box: records where the tkhd payload starts, takes the handler type from
 * mdia/hdlr and the first sample-entry format from mdia/minf/stbl/stsd as the codec, and for video
 * tracks reads pixel width and height from tkhd. Any early return leaves the remaining fields at
 * their defaults.
 */
package org.taltalix.romulus.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

// trak data structure
public class Box_trak
{
    public int width = 0;
    public int height = 0;
    public String mediaType = "";
    private long hdoffset = 0;
    public String codec = "unknown";

    public Box_trak(RandomAccessFile raf, Box box)
    {
        long offset = box.offset;
        int counter = 0;
        try
        {
            raf.seek(offset);
            while ( raf.getFilePointer() < box.offset+box.size-8 )
            {
                // Re-seeking to the running offset makes each sibling step independent of where
                // the nested mdia walk left the pointer.
                raf.seek(offset);
                Box child = Box.readBox(raf);
                if ( child == null ) return;

                offset += child.size;
                if (child.type.equals("tkhd"))
                {
                    hdoffset = child.offset;
                }
                if (child.type.equals("mdia"))
                {
                    long mdiaOffset = child.offset;
                    raf.seek(mdiaOffset);
                    while (raf.getFilePointer() < child.offset + child.size - 8)
                    {
                        Box mdiaChild = Box.readBox(raf);
                        if (mdiaChild == null) return;
                        mdiaOffset += mdiaChild.size;
                        if (mdiaChild.type.equals("hdlr"))
                        {
                            raf.seek(mdiaChild.offset);
                            // The hdlr payload has 4 bytes of version/flags and 4 pre-defined
                            // bytes before the 4-byte handler type.
                            raf.skipBytes(8);
                            raf.read(Box.buf);
                            mediaType = new String(Box.buf);
                            if ( !mediaType.equals("vide") && !mediaType.equals("soun") ) return;
                            counter++;
                        }
                        else if (mdiaChild.type.equals("minf"))
                        {
                            ArrayList<String> a = new ArrayList<String>(4);
                            a.add("stbl");
                            a.add("stsd");
                            Box stsd = dig(raf, mdiaChild, a);
                            if (stsd == null) return;
                            // The stsd payload holds 4 bytes of version/flags and a 4-byte entry
                            // count, then the first entry's 4-byte size and its format code, which
                            // sits 12 bytes in.
                            raf.seek(stsd.offset + 12);
                            raf.read(Box.buf);
                            codec = new String(Box.buf);
                            counter++;
                        }
                        if ( counter == 2 ) break;
                        raf.seek(mdiaOffset);
                    }
                }
                if ( counter == 2 ) break;
            }
            if ( !mediaType.equals("vide") ) return;

            // move to the width/height fields of tkhd
            raf.seek(hdoffset);

            switch (raf.read()) {
                case 1:
                    // After the version byte, version 1 tkhd skips flags, 8-byte times, track ID,
                    // reserved, 8-byte duration and reserved, layer, group, volume, reserved and a
                    // 36-byte matrix, 87 bytes; version 0 has 4-byte times and duration, so 75.
                    raf.skipBytes(87);
                    break;
                default:
                    raf.skipBytes(75);
                    break;
            }

            // Width and height are 16.16 fixed-point; only the 2 integer bytes are read, and the 2
            // fraction bytes of width are skipped before height.
            byte[] b1 = new byte[2];
            raf.read(b1);
            width  = (int)Tools.btol(b1);

            raf.skipBytes(2);
            raf.read(b1);
            height = (int)Tools.btol(b1);
        }//try
        catch (IOException e) { e.printStackTrace(); }
    }//const


    // Descends through nested boxes following the given type path.
    private Box dig(RandomAccessFile raf, Box box, ArrayList<String> a)
    {
        // Consumes the caller's path list as it recurses; with [stbl, stsd] it finds stbl, then
        // stsd inside it, and returns null if a level lacks its target.
        String target = a.remove(0);
        try
        {
            long offset = box.offset;
            raf.seek(offset);
            while ( raf.getFilePointer() < box.offset+box.size-8 )
            {
                Box child = Box.readBox(raf);
                if (child.type.equals(target))
                {
                    if ( a.size() == 0 )
                    {
                        return child;
                    }
                    else
                    {
                        return dig(raf, child, a);
                    }
                }
                offset += child.size;
                raf.seek(offset);
            }//while
        }//try
        catch (IOException e) { e.printStackTrace(); }
        return null;
    }
}
