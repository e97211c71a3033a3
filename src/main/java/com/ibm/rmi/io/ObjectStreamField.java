package com.ibm.rmi.io;

import java.lang.reflect.Field;

/**
 * A serializable field of a class: its name, type and, where the class declares it, the field
 * itself.
 */
public class ObjectStreamField
{
	private final String name;
	private final Class type;
	private final Class clazz;
	private final Field field;
	private final ReflectField reflectField;
	private ObjectStreamClass typeDesc;

	ObjectStreamField(String name, Class type, Class clazz, Field field)
	{
		this.name = name;
		this.type = type;
		this.clazz = clazz;
		this.field = field;
		this.reflectField = field == null ? null : new ReflectField(field);
	}

	public String getName()
	{
		return name;
	}

	public Class getType()
	{
		return type;
	}

	/** The class that declares the field. */
	public Class getClazz()
	{
		return clazz;
	}

	public Field getField()
	{
		return field;
	}

	public ReflectField getReflectField()
	{
		return reflectField;
	}

	public boolean isPrimitive()
	{
		return type.isPrimitive();
	}

	/** The JVM type code: 'I', 'J', ..., 'L' for objects, '[' for arrays. */
	public char getTypeCode()
	{
		return type.descriptorString().charAt(0);
	}

	/** The descriptor of the field's type. */
	public ObjectStreamClass getObjectStreamClass()
	{
		if (typeDesc == null)
			typeDesc = ObjectStreamClass.lookup(type);
		return typeDesc;
	}
}
