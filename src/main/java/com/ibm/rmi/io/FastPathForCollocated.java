package com.ibm.rmi.io;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * Copies for calls inside one process, without marshalling: deep copies of object graphs, each
 * object copied once through the caller's map, with classes taken from the target's class
 * loader. Strings, boxed primitives, enums and classes are immutable and shared.
 */
public final class FastPathForCollocated
{
	private FastPathForCollocated()
	{
	}

	private static boolean isImmutable(Object obj)
	{
		return obj instanceof String || obj instanceof Number && obj.getClass().getName().startsWith("java.lang.")
		                || obj instanceof Boolean || obj instanceof Character || obj instanceof Enum
		                || obj instanceof Class;
	}

	/**
	 * A deep copy of obj (of class clz). Remote objects are references and stay shared unless
	 * copyRemote is set.
	 */
	public static Object deepCopy(Object obj, ClassLoader loader, org.omg.CORBA.ORB orb, Map map, Class clz,
	                boolean copyRemote)
	{
		if (obj == null || isImmutable(obj) || (!copyRemote && obj instanceof Remote))
			return obj;
		if (map.containsKey(obj))
			return map.get(obj);
		try
		{
			Class target = targetClass(clz, loader);
			if (target.isArray())
			{
				int len = Array.getLength(obj);
				Object copy = Array.newInstance(target.getComponentType(), len);
				map.put(obj, copy);
				if (target.getComponentType().isPrimitive())
				{
					System.arraycopy(obj, 0, copy, 0, len);
				}
				else
				{
					for (int i = 0; i < len; i++)
					{
						Object e = Array.get(obj, i);
						Array.set(copy, i, deepCopy(e, loader, orb, map, e == null ? null : e.getClass(), copyRemote));
					}
				}
				return copy;
			}
			ObjectStreamClass desc = ObjectStreamClass.lookup(target);
			if (!desc.isSerializable())
				throw new MARSHAL(target.getName() + " is not Serializable", 0x4942f8f2, CompletionStatus.COMPLETED_NO);
			Object copy = SunSerializableFactory.INSTANCE.createSerializable(target, desc);
			map.put(obj, copy);
			for (Class level = obj.getClass(), tlevel = target; level != null && Serializable.class.isAssignableFrom(level); level = level
			                .getSuperclass(), tlevel = tlevel.getSuperclass())
			{
				copyFields(obj, copy, level, tlevel, loader, orb, map);
			}
			return copy;
		}
		catch (ClassNotFoundException | InvalidClassException | IllegalAccessException e)
		{
			MARSHAL m = new MARSHAL("Cannot copy " + clz.getName() + ": " + e, 0x4942f8f4, CompletionStatus.COMPLETED_NO);
			m.initCause(e);
			throw m;
		}
	}

	private static Class targetClass(Class clz, ClassLoader loader) throws ClassNotFoundException
	{
		if (loader == null || clz.getClassLoader() == loader || clz.isPrimitive()
		                || (clz.isArray() && clz.getComponentType().isPrimitive()))
			return clz;
		return Class.forName(clz.getName(), false, loader);
	}

	private static void copyFields(Object src, Object target, Class srcLevel, Class targetLevel, ClassLoader loader,
	                org.omg.CORBA.ORB orb, Map map) throws IllegalAccessException
	{
		for (Field f : srcLevel.getDeclaredFields())
		{
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isTransient(mod))
				continue;
			Field tf;
			try
			{
				tf = targetLevel == srcLevel ? f : targetLevel.getDeclaredField(f.getName());
			}
			catch (NoSuchFieldException e)
			{
				continue;
			}
			f.setAccessible(true);
			tf.setAccessible(true);
			Object v = f.get(src);
			if (!f.getType().isPrimitive())
				v = deepCopy(v, loader, orb, map, v == null ? null : v.getClass(), false);
			tf.set(target, v);
		}
	}

	/**
	 * Copies the fields of one class level (clz) of src into target, object fields deep copied.
	 * The source's descriptor may describe another copy of the class, in another loader.
	 */
	public static void writeNonStaticNonTransientFields(Object src, Object target, ClassLoader loader,
	                org.omg.CORBA.ORB orb, Map map, Class clz, ObjectStreamClass srcDesc, ObjectStreamClass targetDesc)
	{
		try
		{
			Class srcLevel = srcDesc != null ? srcDesc.getType() : targetDesc.getType();
			copyFields(src, target, srcLevel, targetDesc.getType(), loader, orb, map);
		}
		catch (IllegalAccessException e)
		{
			MARSHAL m = new MARSHAL("Cannot copy the fields of " + clz.getName(), 0x4942f8f4, CompletionStatus.COMPLETED_NO);
			m.initCause(e);
			throw m;
		}
	}
}
