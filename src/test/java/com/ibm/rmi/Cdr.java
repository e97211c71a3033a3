package com.ibm.rmi;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Test data: CDR written by glassfish's full ORB, a real RMI-IIOP sender, and by hand.
 */
public final class Cdr
{
    public static final ORB PEER = ORB.init(new String[0], new Properties());

    private Cdr()
    {
    }

    /** The CDR bytes the peer sends for v. */
    public static byte[] write(Serializable v) throws Exception
    {
        OutputStream os = (OutputStream) PEER.create_output_stream();
        os.write_value(v);
        return (byte[]) os.getClass().getMethod("toByteArray").invoke(os);
    }

    /** Reads one value back through EncoderInputStream. */
    public static Object read(byte[] bytes)
    {
        return new EncoderInputStream(null, bytes, bytes.length).read_value();
    }

    public static Object roundTrip(Serializable v) throws Exception
    {
        return read(write(v));
    }

    public static void writeString(EncoderOutputStream os, String s)
    {
        byte[] b = (s + "\0").getBytes(StandardCharsets.ISO_8859_1);
        os.write_long(b.length);
        os.write_octet_array(b, 0, b.length);
    }

    public static void writeWString(EncoderOutputStream os, String s)
    {
        byte[] b = s.getBytes(StandardCharsets.UTF_16BE);
        os.write_long(b.length);
        os.write_octet_array(b, 0, b.length);
    }

    /** A value header with one repository id. */
    public static void writeValueTag(EncoderOutputStream os, int tag, String id)
    {
        os.write_long(tag);
        writeString(os, id);
    }
}
