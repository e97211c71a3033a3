package com.ibm.rmi.example;

import com.ibm.rmi.ServiceContext;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.GIOPReplyContext;
import com.ibm.rmi.iiop.ReplyMessage;

import java.nio.charset.StandardCharsets;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;

/**
 * Writes a GIOP 1.2 reply carrying a system exception, with its message in service context 14,
 * reads it back and prints the exception it rebuilds.
 */
public class ReplyExample
{
    public static void main(String[] args) throws Exception
    {
        // service context 14: a CDR encapsulation (byte order octet, then a wstring)
        byte[] text = "Account 42 is locked".getBytes(StandardCharsets.UTF_16BE);
        EncoderOutputStream message = new EncoderOutputStream();
        message.write_octet((byte) 0);
        message.write_long(text.length);
        message.write_octet_array(text, 0, text.length);
        ServiceContext context = new ServiceContext(14, message.getByteBuffer().toByteArray());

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
        in.read_octet_array(new byte[12], 0, 12);   // the GIOP header
        ReplyMessage received = new ReplyMessage(bytes[4], bytes[5]);
        received.read(in);
        System.out.println("reply " + received.getRequestId() + ", status " + received.getReplyStatus()
                           + ": " + received.getSystemException());
    }
}
