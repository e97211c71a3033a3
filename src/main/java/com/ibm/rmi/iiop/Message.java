package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.rmi.IOR;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.IOP.TaggedProfile;

/**
 * A GIOP message: the version, the message type and the request id, and the 12-byte GIOP header
 * that starts it on the wire.
 */
public abstract class Message
    implements Externalizable
{
    public static final int GIOP_HEADER_SIZE = 12;

    /** The id of the padding service context that puts a pre-1.2 body on an 8-byte boundary. */
    public static final int ALIGNMENT_CONTEXT_ID = 0x49424D0A;

    protected byte major;
    protected byte minor;
    protected int type;
    protected int requestId;
    protected int bodyOffset;
    protected GIOPMessageContext msgContext;

    private transient boolean headerWritten;
    private transient EncoderOutputStream out;

    protected Message()
    {
    }

    protected Message(byte major, byte minor)
    {
        this.major = major;
        this.minor = minor;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public int getBodyOffset()
    {
        return bodyOffset;
    }

    public void setBodyOffset(int bodyOffset)
    {
        this.bodyOffset = bodyOffset;
    }

    /** True for GIOP 1.0 and 1.1. */
    public boolean preGIOP12()
    {
        return major == 1 && minor < 2;
    }

    protected static int alignToWordBoundary(int offset)
    {
        return (offset + 3) & ~3;
    }

    /**
     * Writes the GIOP header: magic, version, flags (bit 0 set for little-endian) and the message
     * size, which is filled in when the message context is made.
     */
    public void write(EncoderOutputStream os)
        throws SystemException
    {
        out = os;
        byte[] magic = { 'G', 'I', 'O', 'P', major, minor, (byte) (os.getMode() == 1 ? 0 : 1), (byte) type };
        os.write_octet_array(magic, 0, magic.length);
        os.write_long(0);
    }

    /** The offset the stream this message was written to has reached. */
    public int getWriteOffset()
    {
        return out == null ? 0 : out.get_offset();
    }

    public void setHeaderWritten(boolean written)
    {
        headerWritten = written;
    }

    /**
     * Appends a padding service context so the offset after it is a multiple of 8, and writes
     * count into the context count's placeholder.
     */
    protected void addAlignmentContext(EncoderOutputStream os, int count, Object placeHolder)
    {
        int start = alignToWordBoundary(os.get_offset());
        int pad = (8 - (start + 8) % 8) % 8;
        new com.ibm.rmi.ServiceContext(ALIGNMENT_CONTEXT_ID, new byte[pad]).write(os);
        os.updatePlaceHolderLong(placeHolder, count);
    }

    public abstract void read(InputStream is)
        throws SystemException;

    public abstract GIOPMessageContext flushToMessageContext(ByteBuffer byteBuffer)
        throws Exception;

    public abstract GIOPMessageContext createMessageContext(WsByteBuffer[] buffers)
        throws Exception;

    protected void writeIOR(ObjectOutput out, IOR ior) throws IOException
    {
        out.writeUTF(ior.getTypeId());
        TaggedProfile[] profiles = ior.getProfiles();
        out.writeInt(profiles.length);
        for (TaggedProfile p : profiles) {
            out.writeInt(p.tag);
            out.writeInt(p.profile_data.length);
            out.write(p.profile_data);
        }
    }

    protected IOR readIOR(ObjectInput in) throws IOException
    {
        String typeId = in.readUTF();
        TaggedProfile[] profiles = new TaggedProfile[in.readInt()];
        for (int i = 0; i < profiles.length; i++) {
            int tag = in.readInt();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            profiles[i] = new TaggedProfile(tag, data);
        }
        return new IOR(null, typeId, profiles);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeByte(major);
        out.writeByte(minor);
        out.writeInt(type);
        out.writeInt(requestId);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        major = in.readByte();
        minor = in.readByte();
        type = in.readInt();
        requestId = in.readInt();
    }
}
