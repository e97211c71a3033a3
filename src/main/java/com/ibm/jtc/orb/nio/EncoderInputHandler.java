package com.ibm.jtc.orb.nio;

/**
 * Marks a stream that decodes a whole GIOP message, request id included.
 */
public interface EncoderInputHandler
{
}
