package com.ibm.rmi.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * Copies for calls inside one process, without marshalling: deep copies of object graphs, each
 * object copied once through the caller's map, with classes taken from the target's class
 * loader. A plain class level copies the fields serialization would send. An object with a
 * custom-marshalled level (readObject or writeObject) or an Externalizable one is rebuilt as
 * deserialization rebuilds it, through java.io serialization; the objects in its state are
 * copied through the map first and stand for their copies, or, when they are being rebuilt in
 * this way themselves (a cycle), are rebuilt in its stream and entered in the map from there.
 * Strings, boxed primitives, enums and classes are immutable and shared.
 */
public final class FastPathForCollocated
{
	/** In the map while its key is rebuilt through java.io serialization. */
	private static final Object COPYING = new Object();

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
		if (map.containsKey(obj) && map.get(obj) != COPYING)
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
			if (!Serializable.class.isAssignableFrom(target) || isCustom(obj.getClass()))
			{
				map.put(obj, COPYING);
				map.replace(obj, COPYING, serialCopy(obj, loader, orb, map));
				return map.get(obj);
			}
			Object copy = SunSerializableFactory.INSTANCE.createSerializable(target, ObjectStreamClass.lookup(target));
			map.put(obj, copy);
			for (Class level = obj.getClass(), tlevel = target; Serializable.class.isAssignableFrom(level); level = level
			                .getSuperclass(), tlevel = tlevel.getSuperclass())
				copyFields(obj, copy, level, tlevel, loader, orb, map);
			return copy;
		}
		catch (ReflectiveOperationException | IOException e)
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

	/** True when a serializable level of clz has readObject or writeObject, or clz is Externalizable. */
	private static boolean isCustom(Class clz)
	{
		for (Class level = clz; Serializable.class.isAssignableFrom(level); level = level.getSuperclass())
		{
			ObjectStreamClass desc = ObjectStreamClass.lookup(level);
			if (desc.isExternalizable() || desc.hasWriteObject() || desc.readObjectMethod != null)
				return true;
		}
		return false;
	}

	/** Stands, in a serial copy, for an object that is not copied again: the index of its copy. */
	private static final class Shared implements Serializable
	{
		final int index;

		Shared(int index)
		{
			this.index = index;
		}
	}

	/**
	 * obj written with ObjectOutputStream and read back, classes taken from the target's loader
	 * where it has them. Objects being rebuilt by an enclosing serial copy are written here, and
	 * their copies entered in the map.
	 */
	private static Object serialCopy(Object obj, ClassLoader loader, org.omg.CORBA.ORB orb, Map map)
	                throws IOException, ClassNotFoundException
	{
		List<Object> shared = new ArrayList<Object>();
		List<Object> cycle = new ArrayList<Object>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes)
		{
			{
				enableReplaceObject(true);
			}

			@Override
			protected Object replaceObject(Object o)
			{
				if (o == obj || isImmutable(o))
					return o;
				if (map.get(o) == COPYING)
				{
					cycle.add(o);
					return o;
				}
				shared.add(deepCopy(o, loader, orb, map, o.getClass(), false));
				return new Shared(shared.size() - 1);
			}
		};
		out.writeObject(obj);
		for (Object o : cycle)
			out.writeObject(o);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
		{
			{
				enableResolveObject(true);
			}

			@Override
			protected Class resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				try
				{
					return Class.forName(desc.getName(), false, loader);
				}
				catch (ClassNotFoundException e)
				{
					return super.resolveClass(desc);
				}
			}

			@Override
			protected Object resolveObject(Object o)
			{
				return o instanceof Shared ? shared.get(((Shared) o).index) : o;
			}
		};
		Object copy = in.readObject();
		for (Object o : cycle)
			map.put(o, in.readObject());
		return copy;
	}

	/**
	 * Copies one class level's non-static, non-transient fields.
	 */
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
