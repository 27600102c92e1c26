/*
 * Reads one MP4 box header at the current file position and leaves the file pointer at the end of
 * that box, so repeated calls walk sibling boxes. Each Box keeps the declared size, which includes
 * the header, the four-character type, and offset, the file position where the payload starts.
 */
package org.taltalix.romulus.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;

// Box structure
public class Box {
    public long size;
    public String type;
    public long offset;

    /**
     * Shared 4-byte scratch buffer that Box_mvhd and Box_trak also read into, so each read
     * overwrites the previous contents.
     */
    public static byte[] buf = new byte[4];

    public Box(long size, String type, long offset) {
        this.size = size;
        this.type = type;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "size=" + size + ", type=" + type;
    }

    static public Box readBox(RandomAccessFile raf) {
        try {
            int result = raf.read(buf);
            int i = -1;

            if (result < 0) {
                return null;
            } else {
                i = Tools.b4toi(buf);
            }

            // A size field of 0 ends the walk with null, the same as end of file.
            if ( i == 0 ) return null;

            raf.read(buf);
            String strType = new String(buf);

            if (i == 1) {
                // 64-bit size after the type
                byte[] b8 = new byte[8];
                raf.read(b8);
                long size = Tools.btol(b8);
                if ( size < 16 ) return null; // shorter than its own header
                long offset = raf.getFilePointer();
                // The 64-bit form has a 16-byte header, so this lands at the box end: size 1000
                // read at position 0 gives offset 16, then seeks to 1000.
                raf.seek(offset + size - 16);
                return new Box(size, strType, offset);
            } else if (i < 0) {
                // size field above the signed int range
                long size = i & 0xffffffffL;
                raf.seek(raf.getFilePointer() + size);
                return new Box(size, strType, 0);
            } else {
                long offset = raf.getFilePointer();
                raf.skipBytes(i - 8);
                return new Box(i, strType, offset);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
