package com.ibm.rmi.iiop;

/**
 * The CDR reader kind: an EncoderInputStream decoding plain CDR has one as its reader.
 */
public class CDRInputStream
{
}
