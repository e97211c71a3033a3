package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.EncoderInputStream;

import java.io.IOException;
import java.util.Hashtable;

import org.omg.CORBA.MARSHAL;

/**
 * Where a value's body is handed to an IIOPInputStream: a fresh stream is attached to the ORB
 * stream, reads the body and is cleared again. A value read while another reader of the same ORB
 * stream is busy shares that reader's table of values, keyed by their offsets.
 */
public final class ValueHandlerImpl
{
	/** The partner version of the stream being read on this thread. */
	public static final ThreadLocal<PartnerVersion> THREAD_LOCAL_PV = new ThreadLocal<PartnerVersion>();

	private ValueHandlerImpl()
	{
	}

	/**
	 * Reads the body of the value whose header, at offset, the stream has just read.
	 */
	public static Object readValue(EncoderInputStream in, int offset, Class clz, String repId, CodeBase sender)
	{
		IIOPInputStream reader;
		try
		{
			reader = new IIOPInputStream();
		}
		catch (IOException e)
		{
			MARSHAL m = new MARSHAL(e.getMessage());
			m.initCause(e);
			throw m;
		}
		IIOPInputStream previous = in.setIOInputStream(reader);
		if (previous != null)
		{
			// a value nested in one another reader is busy with: back-references on the
			// portable path resolve through the values that reader has cached
			if (previous.marshalledObjectTable == null)
				previous.marshalledObjectTable = new Hashtable();
			reader.marshalledObjectTable = previous.marshalledObjectTable;
		}
		THREAD_LOCAL_PV.set(in);
		try
		{
			reader.setOrbStream(in);
			reader.setSender(sender);
			return reader.simpleReadObject(clz, repId, offset);
		}
		finally
		{
			reader.clearStream();
			in.setIOInputStream(previous);
		}
	}
}
