/*
 * Looks up the class's declared no-arg constructor, of any access, and sets it accessible, for
 * running as a privileged action.
 */
package com.ibm.rmi.io;

import java.io.InvalidClassException;
import java.lang.reflect.Constructor;
import java.security.PrivilegedExceptionAction;

/**
 * Finds a class's no-arg constructor and makes it callable.
 */
public class GetNoArgConstructorAction implements PrivilegedExceptionAction
{
	private final Class clz;

	public GetNoArgConstructorAction(Class clz)
	{
		this.clz = clz;
	}

	public Object run() throws InvalidClassException
	{
		try
		{
			Constructor cons = clz.getDeclaredConstructor();
			cons.setAccessible(true);
			return cons;
		}
		catch (NoSuchMethodException e)
		{
			// Only a missing constructor becomes InvalidClassException; failures of setAccessible
			// propagate unchanged.
			throw new InvalidClassException(clz.getName(), "no no-arg constructor");
		}
	}
}
