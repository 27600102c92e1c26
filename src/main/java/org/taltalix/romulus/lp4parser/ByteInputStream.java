package org.taltalix.romulus.lp4parser;

// Minimal byte-array reader with bounds-checked skip and read.
public class ByteInputStream
{
    private int offset = 0;
    private byte[] context;

    public ByteInputStream(byte[] context) {
        this.context = context;
    }

    public boolean isEOF() {
        return offset >= context.length;
    }

    public long skip(long length) {
        if ( (offset + length) > context.length ) {
            long skipped = context.length - offset;
            offset = context.length;
            return skipped;
        } else {
            offset += length;
            return length;
        }
    }

    public int read(byte[] buf) {
        if ( (offset + buf.length) > context.length ) {
            return -1;
        } else {
            System.arraycopy(context, offset, buf, 0, buf.length);
            offset += buf.length;
            return buf.length;
        }
    }

    public byte[] read(int length) {
        if ( (offset + length) > context.length ) {
            return null;
        } else {
            byte[] buf = new byte[length];
            System.arraycopy(context, offset, buf, 0, length);
            offset += length;
            return buf;
        }
    }
}
