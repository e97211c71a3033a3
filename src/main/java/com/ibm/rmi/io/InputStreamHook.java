/*
 * Lets a subclass that reads streams itself answer readFields: the subclass supplies the current
 * class level's fields as a name-to-value map, and HookGetField answers GetField queries from it,
 * with a name not in the map counting as defaulted.
 */
package com.ibm.rmi.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * An ObjectInputStream whose subclass reads everything itself (readObjectOverride), and whose
 * GetField is a map of field names to values from readClassFields.
 */
public abstract class InputStreamHook extends ObjectInputStream
{
	/**
	 * The protected no-arg ObjectInputStream constructor prepares the stream for
	 * readObjectOverride and reads no header.
	 */
	protected InputStreamHook() throws IOException
	{
		super();
	}

	/**
	 * The current class level's fields, by name; primitives boxed.
	 */
	protected abstract HashMap readClassFields() throws IOException, ClassNotFoundException;

	@Override
	public GetField readFields() throws IOException, ClassNotFoundException
	{
		return new HookGetField(readClassFields());
	}

	private static final class HookGetField extends GetField
	{
		private final HashMap fields;

		HookGetField(HashMap fields)
		{
			this.fields = fields;
		}

		@Override
		public java.io.ObjectStreamClass getObjectStreamClass()
		{
			throw new NO_IMPLEMENT("getObjectStreamClass is not supported on an RMI-IIOP stream");
		}

		@Override
		public boolean defaulted(String name)
		{
			return !fields.containsKey(name);
		}

		@Override
		public boolean get(String name, boolean val)
		{
			// Each primitive getter boxes its default, asks the object getter and unboxes; with
			// {count=5}, get("count", 0) returns 5 and get("size", 7) returns 7. A value boxed as
			// another type fails the cast.
			return (Boolean) get(name, (Boolean) val);
		}

		@Override
		public byte get(String name, byte val)
		{
			return (Byte) get(name, (Byte) val);
		}

		@Override
		public char get(String name, char val)
		{
			return (Character) get(name, (Character) val);
		}

		@Override
		public short get(String name, short val)
		{
			return (Short) get(name, (Short) val);
		}

		@Override
		public int get(String name, int val)
		{
			return (Integer) get(name, (Integer) val);
		}

		@Override
		public long get(String name, long val)
		{
			return (Long) get(name, (Long) val);
		}

		@Override
		public float get(String name, float val)
		{
			return (Float) get(name, (Float) val);
		}

		@Override
		public double get(String name, double val)
		{
			return (Double) get(name, (Double) val);
		}

		@Override
		public Object get(String name, Object val)
		{
			// containsKey, not a null test, so a field stored as null comes back as null, not as
			// the default.
			return fields.containsKey(name) ? fields.get(name) : val;
		}
	}
}
