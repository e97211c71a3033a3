package com.ibm.rmi.io;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

import sun.reflect.ReflectionFactory;

/**
 * Copies for calls inside one process, without marshalling: deep copies of object graphs, each
 * object copied once through the caller's map, with classes taken from the target's class
 * loader. A class level copies the fields serialization would send; a custom-marshalled level
 * (one with writeObject) copies its transient fields too, with what they reach. Strings, boxed
 * primitives, enums and classes are immutable and shared.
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
			boolean serializable = Serializable.class.isAssignableFrom(target);
			Object copy = serializable ? SunSerializableFactory.INSTANCE.createSerializable(target, ObjectStreamClass
			                .lookup(target)) : allocate(target);
			map.put(obj, copy);
			for (Class level = obj.getClass(), tlevel = target; level != Object.class
			                && (!serializable || Serializable.class.isAssignableFrom(level)); level = level.getSuperclass(), tlevel = tlevel
			                .getSuperclass())
			{
				boolean custom = !serializable || ObjectStreamClass.lookup(level).hasWriteObject();
				copyFields(obj, copy, level, tlevel, loader, orb, map, custom);
			}
			return copy;
		}
		catch (ReflectiveOperationException | InvalidClassException e)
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

	/**
	 * An instance made without running any of the class's constructors, for objects that are not
	 * Serializable but are reached through a custom-marshalled class's state.
	 */
	private static Object allocate(Class clz) throws ReflectiveOperationException
	{
		Constructor cons = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(clz,
		                Object.class.getDeclaredConstructor());
		return cons.newInstance();
	}

	/**
	 * Copies one class level's instance fields; transient ones too when withTransient is set,
	 * for classes whose writeObject sends state their transient fields hold.
	 */
	private static void copyFields(Object src, Object target, Class srcLevel, Class targetLevel, ClassLoader loader,
	                org.omg.CORBA.ORB orb, Map map, boolean withTransient) throws IllegalAccessException
	{
		for (Field f : srcLevel.getDeclaredFields())
		{
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || (Modifier.isTransient(mod) && !withTransient))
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
			copyFields(src, target, srcLevel, targetDesc.getType(), loader, orb, map, false);
		}
		catch (IllegalAccessException e)
		{
			MARSHAL m = new MARSHAL("Cannot copy the fields of " + clz.getName(), 0x4942f8f4, CompletionStatus.COMPLETED_NO);
			m.initCause(e);
			throw m;
		}
	}
}
