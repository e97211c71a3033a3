package com.ibm.rmi.example;

import com.ibm.rmi.ServiceContext;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.GIOPReplyContext;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ReplyMessage;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.IOP.ExceptionDetailMessage;

/**
 * Writes a GIOP 1.2 reply carrying a system exception, with its message in service context 14,
 * reads it back and prints the exception it rebuilds; then reads a value that glassfish's ORB
 * wrote, a graph with a cycle and an array, and prints it.
 */
public class Example
{
    /** A value: two accounts point at each other. */
    public static class Account implements Serializable
    {
        String owner;
        int[] history;
        Account partner;

        @Override
        public String toString()
        {
            return owner + " " + Arrays.toString(history) + " partner " + partner.owner
                   + (partner.partner == this ? " (and back)" : "");
        }
    }

    public static void main(String[] args) throws Exception
    {
        reply();
        value(args);
    }

    static void reply() throws Exception
    {
        // service context 14: a CDR encapsulation (byte order octet, then a wstring)
        byte[] text = "Account 42 is locked".getBytes(StandardCharsets.UTF_16BE);
        EncoderOutputStream message = new EncoderOutputStream();
        message.write_octet((byte) 0);
        message.write_long(text.length);
        message.write_octet_array(text, 0, text.length);
        ServiceContext context = new ServiceContext(ExceptionDetailMessage.value, message.getByteBuffer().toByteArray());

        NO_PERMISSION thrown = new NO_PERMISSION(5, CompletionStatus.COMPLETED_NO);
        ReplyMessage reply = new ReplyMessage(new ServiceContext[] { context }, 7,
                                              ReplyMessage.SYSTEM_EXCEPTION, thrown, (byte) 1, (byte) 2);
        EncoderOutputStream out = new EncoderOutputStream();
        reply.write(out);
        // the body: the exception's repository id, its minor code and completion status
        byte[] id = "IDL:omg.org/CORBA/NO_PERMISSION:1.0\0".getBytes(StandardCharsets.ISO_8859_1);
        out.write_long(id.length);
        out.write_octet_array(id, 0, id.length);
        out.write_long(thrown.minor);
        out.write_long(thrown.completed.value());
        byte[] bytes = ((GIOPReplyContext) reply.flushToMessageContext(out.getByteBuffer())).getBytes();

        EncoderInputStream in = new EncoderInputStream(null, bytes, bytes.length);
        in.read_octet_array(new byte[Message.GIOP_HEADER_SIZE], 0, Message.GIOP_HEADER_SIZE);
        ReplyMessage received = new ReplyMessage(bytes[4], bytes[5]);
        received.read(in);
        System.out.println("reply " + received.getRequestId() + ", status " + received.getReplyStatus()
                           + ": " + received.getSystemException());
    }

    static void value(String[] args) throws Exception
    {
        Account a = new Account();
        Account b = new Account();
        a.owner = "Ada";
        a.history = new int[] { 100, -40 };
        a.partner = b;
        b.owner = "Bob";
        b.history = new int[0];
        b.partner = a;

        // glassfish's full ORB as the sender; its output stream hands out the bytes it wrote
        ORB orb = ORB.init(args, new Properties());
        OutputStream os = (OutputStream) orb.create_output_stream();
        os.write_value(a);
        byte[] bytes = (byte[]) os.getClass().getMethod("toByteArray").invoke(os);
        orb.destroy();

        Account read = (Account) new EncoderInputStream(null, bytes, bytes.length).read_value();
        System.out.println("value: " + read + "; " + read.partner);
    }
}
