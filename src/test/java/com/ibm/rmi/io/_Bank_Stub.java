package com.ibm.rmi.io;

import javax.rmi.CORBA.Stub;

/** The RMI-IIOP stub of Bank, as rmic would name it; only its type matters to the tests. */
public class _Bank_Stub extends Stub implements Bank
{
    public String[] _ids()
    {
        return new String[] { "RMI:com.ibm.rmi.io.Bank:0000000000000000" };
    }

    public int balance()
    {
        throw new UnsupportedOperationException("not connected");
    }
}
