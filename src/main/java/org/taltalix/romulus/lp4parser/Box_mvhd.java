/*
 * Reads the movie timescale and duration from an mvhd box payload and stores the duration in whole
 * seconds.
 */
package org.taltalix.romulus.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;

// mvhd data structure
public class Box_mvhd
{
    public int version;  // 1 byte
    public int duration_sec;

    public Box_mvhd(RandomAccessFile raf, Box box) {
        try {
            raf.seek(box.offset);
            version = raf.read();
            int timescale, skipByteNum = 0;
            long duration;

            // After the version byte, version 1 skips 3 flag bytes plus 8-byte creation and
            // modification times (19); version 0 has 4-byte times, so 11.
            skipByteNum += 19;
            if (version != 1) skipByteNum -= 8;
            raf.skipBytes(skipByteNum);

            raf.read(Box.buf);
            timescale = Tools.b4toi(Box.buf);

            if (version == 1) {
                byte[] b8 = new byte[8];
                raf.read(b8);
                duration = Tools.btol(b8);
            } else {
                raf.read(Box.buf);
                duration = Tools.b4toi(Box.buf);
            }

            if ( timescale != 0 ) { // guard against a zero timescale
                // Integer division truncates: duration 90500 at timescale 1000 gives 90 seconds.
                duration_sec = (int)(duration / (long)timescale);
            } else {
                duration_sec = (int)duration;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
