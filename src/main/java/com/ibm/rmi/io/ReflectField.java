/*
 * Wraps a Field that is made accessible once, when the wrapper is built, so that each later set
 * skips the language access checks.
 */
package com.ibm.rmi.io;

import java.lang.reflect.Field;

/**
 * Sets one field of an object, whatever its access, final ones included.
 */
public final class ReflectField
{
	private final Field field;

	public ReflectField(Field field)
	{
		this.field = field;
		// Done here so that the cost of setAccessible, and any failure of it, arises at
		// construction and not on each set.
		field.setAccessible(true);
	}

	/**
	 * Field.set unboxes the value for a primitive field; the typed setters below write a primitive
	 * without boxing.
	 */
	public void set(Object obj, Object value) throws IllegalAccessException
	{
		field.set(obj, value);
	}

	public void setBoolean(Object obj, boolean v) throws IllegalAccessException
	{
		field.setBoolean(obj, v);
	}

	public void setByte(Object obj, byte v) throws IllegalAccessException
	{
		field.setByte(obj, v);
	}

	public void setChar(Object obj, char v) throws IllegalAccessException
	{
		field.setChar(obj, v);
	}

	public void setShort(Object obj, short v) throws IllegalAccessException
	{
		field.setShort(obj, v);
	}

	public void setInt(Object obj, int v) throws IllegalAccessException
	{
		field.setInt(obj, v);
	}

	public void setLong(Object obj, long v) throws IllegalAccessException
	{
		field.setLong(obj, v);
	}

	public void setFloat(Object obj, float v) throws IllegalAccessException
	{
		field.setFloat(obj, v);
	}

	public void setDouble(Object obj, double v) throws IllegalAccessException
	{
		field.setDouble(obj, v);
	}
}
