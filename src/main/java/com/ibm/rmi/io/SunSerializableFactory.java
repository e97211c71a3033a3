/*
 * Builds, once per descriptor, a constructor that allocates the class but runs only the no-arg
 * constructor of its first non-serializable ancestor. The constructor is cached on the descriptor
 * and called for each new instance.
 */
package com.ibm.rmi.io;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Objects;

import sun.reflect.ReflectionFactory;

/**
 * Creates Serializable instances as serialization does: through the no-arg constructor of the
 * first superclass that is not Serializable, the serializable levels left unconstructed.
 */
public final class SunSerializableFactory
{
	public static final SunSerializableFactory INSTANCE = new SunSerializableFactory();

	private SunSerializableFactory()
	{
	}

	public Serializable createSerializable(Class clz, ObjectStreamClass clzDesc) throws InvalidClassException
	{
		Constructor cons = clzDesc.serializationConstructor;
		if (cons == null)
		{
			Class base = clz;
			// E.g. for C extends B extends A, with B Serializable and A not, base is A: A() runs
			// and the fields of B and C keep their defaults. An interface ends at null, which
			// surfaces below as NullPointerException.
			while (base != null && Serializable.class.isAssignableFrom(base))
				base = base.getSuperclass();
			try
			{
				Constructor baseCons = base.getDeclaredConstructor();
				int mod = baseCons.getModifiers();
				// A private base constructor is refused, and a package-private one unless base and
				// clz share a package.
				if (Modifier.isPrivate(mod)
				                || (!Modifier.isPublic(mod) && !Modifier.isProtected(mod) && !Objects.equals(base
				                                .getPackageName(), clz.getPackageName())))
					throw new InvalidClassException(clz.getName(), "no valid constructor");
				cons = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(clz, baseCons);
				cons.setAccessible(true);
				clzDesc.serializationConstructor = cons;
			}
			catch (NoSuchMethodException | NullPointerException e)
			{
				throw new InvalidClassException(clz.getName(), "no valid constructor");
			}
		}
		try
		{
			return (Serializable) cons.newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			InvalidClassException ice = new InvalidClassException(clz.getName(), "cannot instantiate: " + e);
			ice.initCause(e);
			throw ice;
		}
	}
}
