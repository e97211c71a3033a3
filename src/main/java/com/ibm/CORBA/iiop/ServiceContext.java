package com.ibm.CORBA.iiop;

import java.io.Serializable;

/**
 * A GIOP service context: its id and its context data.
 */
public class ServiceContext implements Serializable
{
    protected int id;
    protected byte[] data;

    public ServiceContext()
    {
    }

    public ServiceContext(int id, byte[] data)
    {
        this.id = id;
        this.data = data;
    }

    public int getId()
    {
        return id;
    }

    public byte[] getContextData()
    {
        return data;
    }
}
