package com.ibm.rmi;

import com.ibm.rmi.iiop.EncoderOutputStream;

import org.omg.CORBA.portable.InputStream;

/**
 * A service context as GIOP carries it: the context id, then the data as an octet sequence.
 */
public class ServiceContext extends com.ibm.CORBA.iiop.ServiceContext
{
    public ServiceContext()
    {
    }

    public ServiceContext(int id, byte[] data)
    {
        super(id, data);
    }

    public void read(InputStream in)
    {
        id = in.read_ulong();
        data = new byte[in.read_ulong()];
        in.read_octet_array(data, 0, data.length);
    }

    public void write(EncoderOutputStream out)
    {
        out.write_long(id);
        out.write_long(data.length);
        out.write_octet_array(data, 0, data.length);
    }
}
