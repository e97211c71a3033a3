package com.ibm.CORBA.iiop;

/**
 * An ObjectInputStream that reads Java values from an ORB stream.
 */
public interface IOInputStream
{
}
