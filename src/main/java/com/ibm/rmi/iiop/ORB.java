package com.ibm.rmi.iiop;

/**
 * The ORB of the IIOP layer, as streams hand it out.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
{
}
