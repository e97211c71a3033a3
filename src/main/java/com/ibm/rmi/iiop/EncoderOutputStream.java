package com.ibm.rmi.iiop;

import com.ibm.rmi.util.buffer.ByteBuffer;

/**
 * Writes CDR into a ByteBuffer. Mode 1 is big-endian, 0 little-endian; alignment counts from the
 * first byte written.
 */
public class EncoderOutputStream
{
    private final ByteBuffer buffer = new ByteBuffer();
    private byte mode = 1;
    private boolean paddingPending;

    public byte getMode()
    {
        return mode;
    }

    public void setMode(byte mode)
    {
        this.mode = mode;
    }

    public int get_offset()
    {
        return buffer.length();
    }

    public ByteBuffer getByteBuffer()
    {
        return buffer;
    }

    /**
     * The next write first pads to an 8-byte boundary, so a GIOP 1.2 body starts on one.
     */
    public void setPaddingPending()
    {
        paddingPending = true;
    }

    private int reserve(int align, int n)
    {
        if (paddingPending) {
            paddingPending = false;
            pad(8);
        }
        pad(align);
        return buffer.reserve(n);
    }

    private void pad(int align)
    {
        int n = (align - buffer.length() % align) % align;
        int at = buffer.reserve(n);
        java.util.Arrays.fill(buffer.array(), at, at + n, (byte) 0);
    }

    public void write_octet(byte b)
    {
        int at = reserve(1, 1);
        buffer.array()[at] = b;
    }

    public void write_octet_array(byte[] b, int off, int len)
    {
        int at = reserve(1, len);
        System.arraycopy(b, off, buffer.array(), at, len);
    }

    public void write_long(int v)
    {
        putLong(reserve(4, 4), v);
    }

    private void putLong(int at, int v)
    {
        byte[] a = buffer.array();
        for (int i = 0; i < 4; i++)
            a[at + (mode == 1 ? i : 3 - i)] = (byte) (v >>> (24 - 8 * i));
    }

    /**
     * Writes v and returns the place it stands, to be overwritten by updatePlaceHolderLong.
     */
    public Object writePlaceHolderLong(int v)
    {
        int at = reserve(4, 4);
        putLong(at, v);
        return Integer.valueOf(at);
    }

    public void updatePlaceHolderLong(Object placeHolder, int v)
    {
        putLong(((Integer) placeHolder).intValue(), v);
    }
}
