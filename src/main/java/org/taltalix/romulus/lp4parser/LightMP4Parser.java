/*
 * Walks a file's top-level boxes, keeping the parsed moov and the mdat size, then combines them
 * into an MP4Information. exec must run before getBitrate or getMP4Information, which read the
 * state it leaves.
 */
package org.taltalix.romulus.lp4parser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Lightweight MP4 box parser.
 * in: file path, out: MP4Information
 */
public class LightMP4Parser {
    private Box_moov    _moov;
    MP4Information mp4info = new MP4Information();
    private long mediasize;

    public void exec(String path)
    {
        try {
            RandomAccessFile raf = new RandomAccessFile(path, "r");

            Box newBox;
            long offset = 0;

            while (true) {
                // Each iteration seeks to the sum of declared sizes, since parsing moov moves the
                // file pointer inside that box.
                raf.seek(offset);
                if ((newBox = Box.readBox(raf)) == null ) break;
                offset += newBox.size;

                if (newBox.type.equals("moov")) {
                    _moov = new Box_moov(raf, newBox);

                } else if (newBox.type.equals("mdat")) {
                    mediasize = newBox.size;
                }
            }

            raf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getBitrate() {
        long bitrate;
        try {
            // mediasize counts bytes, so bytes per second divided by 128 equals times 8 over 1024:
            // 1,280,000 bytes over 10 seconds gives 1000. A zero duration throws
            // ArithmeticException and yields 0.
            bitrate = (mediasize / (long)_moov._mvhd.duration_sec) / 128;
        } catch (ArithmeticException e) {
            return 0;
        }
        return (int)bitrate;
    }

    private MP4Information getMP4Information()
    {
        if (_moov == null )
        {
            return new MP4Information("", "", 0, 0, 0, 0);
        }

        return new MP4Information(_moov.getVideoCodec(),
                _moov.getAudioCodec(),
                _moov.getDuration(),
                getBitrate(),
                _moov.getVideoSize()[0],
                _moov.getVideoSize()[1]);
    }

    public static MP4Information parse(String path) {
        LightMP4Parser lmp4 = new LightMP4Parser();
        try {
            lmp4.exec(path);
            return lmp4.getMP4Information();
        } catch (NullPointerException e) {
            return new MP4Information();
        }
    }
}
