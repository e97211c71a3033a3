package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.ByteArrayOutputStream;

/**
 * A reply message with the bytes of the whole GIOP message and the offset its body starts at.
 */
public class GIOPReplyContext implements GIOPMessageContext
{
    private final ReplyMessage message;
    private final byte[] bytes;
    private final int bodyOffset;

    /**
     * From the bytes a reply was written to; the message size in the GIOP header is filled in.
     */
    public GIOPReplyContext(ReplyMessage message, ByteBuffer buffer)
    {
        this.message = message;
        this.bytes = buffer.toByteArray();
        this.bodyOffset = message.getBodyOffset();
        int size = bytes.length - Message.GIOP_HEADER_SIZE;
        boolean little = (bytes[6] & 1) != 0;
        for (int i = 0; i < 4; i++)
            bytes[little ? 8 + i : 11 - i] = (byte) (size >>> (8 * i));
    }

    /**
     * From the buffers a reply was read from.
     */
    public GIOPReplyContext(ReplyMessage message, WsByteBuffer[] buffers, int bodyOffset)
    {
        this.message = message;
        this.bodyOffset = bodyOffset;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (WsByteBuffer b : buffers) {
            java.nio.ByteBuffer nb = b.getWrappedByteBuffer().duplicate();
            byte[] chunk = new byte[nb.remaining()];
            nb.get(chunk);
            out.write(chunk, 0, chunk.length);
        }
        this.bytes = out.toByteArray();
    }

    public ReplyMessage getMessage()
    {
        return message;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public int getBodyOffset()
    {
        return bodyOffset;
    }
}
