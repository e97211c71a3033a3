package com.ibm.jtc.orb.nio;

/**
 * A CDR alignment boundary.
 */
public final class Aligner
{
    public static final Aligner EIGHT = new Aligner(8);

    private final int boundary;

    private Aligner(int boundary)
    {
        this.boundary = boundary;
    }

    /**
     * The offset rounded up to this boundary, counted from origin.
     */
    public int align(int offset, int origin)
    {
        int rel = offset - origin;
        return origin + ((rel + boundary - 1) / boundary) * boundary;
    }
}
