package com.ibm.rmi.io;

import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.EncoderInputStream;

import java.io.IOException;
import java.io.InvalidClassException;

/**
 * Reads one class level of a value on a schema-enabled stream: the class's fields in wire order,
 * ints and longs as varints, everything else as on a plain stream. A nested value whose header
 * is read is left to the stream's IIOPInputStream as a pending read, resumed at the next field.
 */
public class ObjectSerializer
{
	/**
	 * Reads a whole value: the serializable superclass levels wait as pending reads, and the
	 * topmost level is read first.
	 */
	public Object read(EncoderInputStream in, Object obj, ObjectStreamClass desc) throws IOException,
	                ClassNotFoundException
	{
		IIOPInputStream reader = in.getIOInputStream();
		ObjectStreamClass level = desc;
		while (level.getSuperclass() != null && level.getSuperclass().isSerializable())
		{
			reader.addPendingSubClass(obj, level, null);
			level = level.getSuperclass();
		}
		return readFn(in, obj, level);
	}

	/**
	 * Reads one class level, with its custom data when the class has any. A level with neither
	 * readObject nor writeObject finishes the nested values of its fields at once, so a recursion
	 * break keeps that from resuming the reads that wait below it; the reads a custom level makes
	 * push their own.
	 */
	public Object readFn(EncoderInputStream in, Object obj, ObjectStreamClass desc) throws IOException,
	                ClassNotFoundException
	{
		if (desc.readObjectMethod == null && !desc.hasWriteObject())
			in.getIOInputStream().addRecursionBreak();
		return in.getIOInputStream().inputObjectUsingClassDesc(obj, desc);
	}

	public Object readFields(EncoderInputStream in, Object obj, ObjectStreamClass desc) throws IOException,
	                ClassNotFoundException
	{
		return readReferenceFields(in, obj, desc, 0);
	}

	/**
	 * Reads the fields from index start on.
	 */
	public Object readReferenceFields(EncoderInputStream in, Object obj, ObjectStreamClass desc, int start)
	                throws IOException, ClassNotFoundException
	{
		ObjectStreamField[] fields = desc.getFieldsNoCopy();
		for (int i = start; i < fields.length; i++)
		{
			ObjectStreamField field = fields[i];
			ReflectField rfield = field.getReflectField();
			try
			{
				if (field.isPrimitive())
				{
					Object v = in.getIOInputStream().readPrimGetField(field);
					if (rfield != null && obj != null)
						rfield.set(obj, v);
					continue;
				}
				Object v = readFieldForMeta(in, field.getObjectStreamClass());
				if (v == DataValueReader.PENDING_READ)
				{
					in.getIOInputStream().addPendingResumeFields(obj, desc, i, in.getPrevIsChunked(),
					                in.getValueIndirection());
					return v;
				}
				if (rfield != null && obj != null && v != null)
					rfield.set(obj, v);
			}
			catch (IllegalAccessException | IllegalArgumentException e)
			{
				InvalidClassException ice = new InvalidClassException(desc.getName(), "Assigning field "
				                + field.getName());
				ice.initCause(e);
				throw ice;
			}
		}
		return obj;
	}

	/**
	 * Reads one object field in the form its type takes; a value may come back as
	 * DataValueReader.PENDING_READ.
	 */
	public Object readFieldForMeta(EncoderInputStream in, ObjectStreamClass desc)
	{
		IIOPInputStream reader = in.getIOInputStream();
		Class clz = desc.getType();
		if (desc.isValueType(in))
			return in.fast_read_value(clz);
		if (desc.isRemoteInterface())
			return reader.readRemoteInterface(clz, reader.getStubClass(clz));
		if (desc.isAbstractInterface(in))
			return reader.readAbstractInterface(clz);
		return in.fast_readAnyOpt();
	}
}
