package com.ibm.rmi.util.buffer;

/**
 * A growable byte buffer that an output stream writes into.
 */
public class ByteBuffer
{
    private byte[] data = new byte[256];
    private int length;

    /** Makes room for n more bytes and returns the index they start at. */
    public int reserve(int n)
    {
        if (length + n > data.length)
            data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, length + n));
        int at = length;
        length += n;
        return at;
    }

    public byte[] array()
    {
        return data;
    }

    public int length()
    {
        return length;
    }

    public byte[] toByteArray()
    {
        return java.util.Arrays.copyOf(data, length);
    }
}
