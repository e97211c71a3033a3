package com.ibm.CORBA.channel.giop;

/**
 * A GIOP message with the bytes it was written to or read from.
 */
public interface GIOPMessageContext
{
}
