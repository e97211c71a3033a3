package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.util.RepositoryId;

import java.io.Externalizable;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ValueMember;

/**
 * The RMI-IIOP descriptor of a class, made once per class by lookup: its serializable fields in
 * the order they are sent (primitives, then objects, each sorted by name; serialPersistentFields
 * when the class declares them), its readObject, writeObject and readResolve methods, its
 * superclass's descriptor and its repository id.
 */
public class ObjectStreamClass implements ClassDescription
{
	private static final Map<Class, ObjectStreamClass> descriptors = new ConcurrentHashMap<Class, ObjectStreamClass>();

	private static final ObjectStreamField[] NO_FIELDS = new ObjectStreamField[0];

	private final Class type;

	private final boolean serializable;

	private final boolean externalizable;

	private final boolean hasWriteObject;

	private final Method readResolveMethod;

	private ObjectStreamField[] fields;

	/** The class's private readObject(ObjectInputStream), or null. */
	Method readObjectMethod;

	/** The constructor that creates instances for deserialization, made when first needed. */
	Constructor serializationConstructor;

	private Object serializableFactoryData;

	private ObjectSerializer serializer;

	private ObjectStreamClass(Class type)
	{
		this.type = type;
		serializable = Serializable.class.isAssignableFrom(type);
		externalizable = Externalizable.class.isAssignableFrom(type);
		hasWriteObject = privateMethod(type, "writeObject", ObjectOutputStream.class) != null;
		readObjectMethod = privateMethod(type, "readObject", ObjectInputStream.class);
		readResolveMethod = serializable ? findReadResolve(type) : null;
	}

	public static ObjectStreamClass lookup(Class clz)
	{
		ObjectStreamClass desc = descriptors.get(clz);
		if (desc == null)
		{
			desc = new ObjectStreamClass(clz);
			ObjectStreamClass prev = descriptors.putIfAbsent(clz, desc);
			if (prev != null)
				desc = prev;
		}
		return desc;
	}

	/**
	 * The descriptor used with a partner of this version; this ORB lays classes out alike for
	 * every partner.
	 */
	public static ObjectStreamClass lookup(Class clz, short major, short minor)
	{
		return lookup(clz);
	}

	/**
	 * The descriptor, with its schema serializer made ready when withSerializer is set.
	 */
	public static ObjectStreamClass lookup(Class clz, boolean withSerializer)
	{
		ObjectStreamClass desc = lookup(clz);
		if (withSerializer)
			desc.getSerializer();
		return desc;
	}

	private static Method privateMethod(Class clz, String name, Class arg)
	{
		try
		{
			Method m = clz.getDeclaredMethod(name, arg);
			int mod = m.getModifiers();
			if (!Modifier.isPrivate(mod) || Modifier.isStatic(mod) || m.getReturnType() != Void.TYPE)
				return null;
			m.setAccessible(true);
			return m;
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}

	/**
	 * readResolve as serialization finds it: declared by the class or inherited, private only in
	 * the class itself and package-private only within its package.
	 */
	private static Method findReadResolve(Class clz)
	{
		for (Class c = clz; c != null; c = c.getSuperclass())
		{
			try
			{
				Method m = c.getDeclaredMethod("readResolve");
				int mod = m.getModifiers();
				if (Modifier.isStatic(mod) || m.getReturnType() != Object.class)
					return null;
				if (Modifier.isPrivate(mod) && c != clz)
					return null;
				if (!Modifier.isPublic(mod) && !Modifier.isProtected(mod) && !Modifier.isPrivate(mod)
				                && !Objects.equals(c.getPackageName(), clz.getPackageName()))
					return null;
				m.setAccessible(true);
				return m;
			}
			catch (NoSuchMethodException e)
			{
			}
		}
		return null;
	}

	public Class getType()
	{
		return type;
	}

	public Class forClass()
	{
		return type;
	}

	public String getName()
	{
		return type.getName();
	}

	public boolean isSerializable()
	{
		return serializable;
	}

	public boolean isExternalizable()
	{
		return externalizable;
	}

	public boolean hasWriteObject()
	{
		return hasWriteObject;
	}

	public ObjectStreamClass getSuperclass()
	{
		Class sup = type.getSuperclass();
		return sup == null ? null : lookup(sup);
	}

	public String getRepositoryId(boolean useOldSUID, short major, short minor)
	{
		return RepositoryId.createForAnyType(type, useOldSUID, major, minor);
	}

	/**
	 * The fields this class level sends, in wire order; the array is shared, not copied.
	 */
	public ObjectStreamField[] getFieldsNoCopy()
	{
		if (fields == null)
			fields = computeFields();
		return fields;
	}

	private ObjectStreamField[] computeFields()
	{
		if (!serializable || externalizable || type.isArray() || type.isInterface()
		                || Enum.class.isAssignableFrom(type))
			return NO_FIELDS;
		List<ObjectStreamField> list = new ArrayList<ObjectStreamField>();
		java.io.ObjectStreamField[] persistent = persistentFields();
		if (persistent != null)
		{
			for (java.io.ObjectStreamField pf : persistent)
				list.add(new ObjectStreamField(pf.getName(), pf.getType(), type, declaredField(pf.getName(), pf.getType())));
		}
		else
		{
			for (Field f : type.getDeclaredFields())
			{
				int mod = f.getModifiers();
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod))
					list.add(new ObjectStreamField(f.getName(), f.getType(), type, f));
			}
		}
		list.sort(Comparator.comparing((ObjectStreamField f) -> !f.isPrimitive()).thenComparing(ObjectStreamField::getName));
		return list.toArray(NO_FIELDS);
	}

	private java.io.ObjectStreamField[] persistentFields()
	{
		try
		{
			Field f = type.getDeclaredField("serialPersistentFields");
			int mod = f.getModifiers();
			if (!Modifier.isStatic(mod) || !Modifier.isFinal(mod) || !Modifier.isPrivate(mod)
			                || f.getType() != java.io.ObjectStreamField[].class)
				return null;
			f.setAccessible(true);
			return (java.io.ObjectStreamField[]) f.get(null);
		}
		catch (NoSuchFieldException | IllegalAccessException e)
		{
			return null;
		}
	}

	private Field declaredField(String name, Class fieldType)
	{
		try
		{
			Field f = type.getDeclaredField(name);
			return f.getType() == fieldType && !Modifier.isStatic(f.getModifiers()) ? f : null;
		}
		catch (NoSuchFieldException e)
		{
			return null;
		}
	}

	/**
	 * The local field a sender's member stands for: same name, and a primitive of the same kind
	 * or an object for an object.
	 */
	public ObjectStreamField getField(ValueMember member)
	{
		Class senderPrim = ValueMemberWrapper.primitiveClass(member.type);
		for (ObjectStreamField f : getFieldsNoCopy())
		{
			if (f.getName().equals(member.name))
				return (f.isPrimitive() ? f.getType() == senderPrim : senderPrim == null) ? f : null;
		}
		return null;
	}

	/**
	 * The object readResolve returns, or obj when the class has none.
	 */
	public Object readResolve(Object obj)
	{
		if (readResolveMethod == null || obj == null)
			return obj;
		try
		{
			return readResolveMethod.invoke(obj);
		}
		catch (InvocationTargetException | IllegalAccessException e)
		{
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			MARSHAL m = new MARSHAL("readResolve of " + getName() + " failed: " + cause, 0x4942f8f3,
			                CompletionStatus.COMPLETED_NO);
			m.initCause(cause);
			throw m;
		}
	}

	public Object getSerializableFactoryData()
	{
		return serializableFactoryData;
	}

	/**
	 * Caches data, unless some is cached already, and returns what is cached.
	 */
	public synchronized Object getSerializableFactoryData(Object data)
	{
		if (serializableFactoryData == null)
			serializableFactoryData = data;
		return serializableFactoryData;
	}

	/**
	 * The serializer that reads this class level on schema-enabled streams.
	 */
	public synchronized ObjectSerializer getSerializer()
	{
		if (serializer == null && serializable && !externalizable && !type.isArray())
			serializer = new ObjectSerializer();
		return serializer;
	}

	public boolean isAny()
	{
		return type == Object.class || type == Serializable.class || type == Externalizable.class;
	}

	public boolean isRemoteInterface()
	{
		return type.isInterface() && Remote.class.isAssignableFrom(type);
	}

	/**
	 * Java-to-IDL abstract interfaces: interfaces, not Remote, other than Serializable and
	 * Externalizable, whose every method throws RemoteException or one of its superclasses.
	 */
	public boolean isAbstractInterface(EncoderInputStream stream)
	{
		if (!type.isInterface() || Remote.class.isAssignableFrom(type) || type == Serializable.class
		                || type == Externalizable.class)
			return false;
		for (Method m : type.getMethods())
		{
			boolean throwsRemote = false;
			for (Class ex : m.getExceptionTypes())
				throwsRemote |= ex.isAssignableFrom(RemoteException.class);
			if (!throwsRemote)
				return false;
		}
		return true;
	}

	/**
	 * Classes other than Object, and interfaces that are not anys, Remote or abstract interfaces.
	 */
	public boolean isValueType(EncoderInputStream stream)
	{
		return !isAny() && !isRemoteInterface() && !isAbstractInterface(stream);
	}
}
