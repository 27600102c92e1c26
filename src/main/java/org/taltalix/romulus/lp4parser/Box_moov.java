/*
 * Parses a moov box by walking its direct children, passing the mvhd child to Box_mvhd and each
 * trak child to Box_trak, then answers codec, size and duration queries from those results. Each
 * query takes the first track whose handler type is vide or soun.
 */
package org.taltalix.romulus.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

// moov data structure
public class Box_moov
{
    public Box_mvhd _mvhd = null;
    public ArrayList<Box_trak> a_trak = new ArrayList<Box_trak>();

    public Box_moov(RandomAccessFile raf, Box box)
    {
        long offset = box.offset;
        try
        {
            raf.seek(offset);
            // The payload ends at offset + size - 8 because offset already points past the 8-byte
            // header; a null child stops the walk early.
            while ( raf.getFilePointer() < box.offset+box.size-8 )
            {
                Box child = Box.readBox(raf);
                if ( child == null ) return;

                if ( "mvhd".equals(child.type) )
                {
                    _mvhd = new Box_mvhd(raf, child);
                }
                else if ( child.type.equals("trak") )
                {
                    Box_trak trak = new Box_trak(raf, child);
                    a_trak.add(trak);
                }
                // Child parsers move the file pointer freely, so the next sibling is reached by
                // summing declared sizes rather than trusting the pointer.
                offset += child.size;
                raf.seek(offset);
            }
        } //try
        catch (IOException e) { e.printStackTrace(); }
    }//const


    public String getVideoCodec() {
        for ( Box_trak trak : a_trak ) {
            if (trak.mediaType.equals("vide")) {
                return trak.codec;
            }
        }
        return "";
    }


    public String getAudioCodec() {
        for ( Box_trak trak : a_trak ) {
            if (trak.mediaType.equals("soun")) {
                return trak.codec;
            }
        }
        return "";
    }


    public int[] getVideoSize() {
        for ( Box_trak trak : a_trak ) {
            if (trak.mediaType.equals("vide")) {
                return new int[] { trak.width, trak.height };
            }
        }
        return new int[] { 0, 0 };
    }


    /**
     * Throws NullPointerException when no mvhd child was found; LightMP4Parser.parse turns that
     * into a default result.
     */
    public int getDuration() {
        return _mvhd.duration_sec;
    }
}
