/*
 * Sequential reader over an in-memory byte array, tracking a single read offset.
 */
package org.taltalix.romulus.lp4parser;

// Minimal byte-array reader with bounds-checked skip and read.
public class ByteInputStream
{
    private int offset = 0;
    private byte[] data;

    public ByteInputStream(byte[] data) {
        this.data = data;
    }

    public boolean isEOF() {
        return offset >= data.length;
    }

    /**
     * Clamps at the end: with 10 bytes and offset 8, skip(5) moves to 10 and returns 2.
     */
    public long skip(long length) {
        if ( (offset + length) > data.length ) {
            long skipped = data.length - offset;
            offset = data.length;
            return skipped;
        } else {
            offset += length;
            return length;
        }
    }

    /**
     * Copies nothing and returns -1 unless the whole buffer can be filled; read(int) below returns
     * null in the same case.
     */
    public int read(byte[] buf) {
        if ( (offset + buf.length) > data.length ) {
            return -1;
        } else {
            System.arraycopy(data, offset, buf, 0, buf.length);
            offset += buf.length;
            return buf.length;
        }
    }

    public byte[] read(int length) {
        if ( (offset + length) > data.length ) {
            return null;
        } else {
            byte[] buf = new byte[length];
            System.arraycopy(data, offset, buf, 0, length);
            offset += length;
            return buf;
        }
    }
}
