package com.ibm.wsspi.buffermgmt;

/**
 * Stand-in for an application server's pooled buffer interface, which is not available here.
 * It hands out the bytes it holds as a java.nio.ByteBuffer.
 */
public interface WsByteBuffer
{
    java.nio.ByteBuffer getWrappedByteBuffer();
}
