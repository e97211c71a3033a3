package com.ibm.rmi.iiop;

/**
 * The IDR reader kind, for streams in the ORB's schema-described form.
 */
public class IDRInputStream extends CDRInputStream
{
}
