/*
 * Calls a given constructor with no arguments as a privileged action; anything newInstance throws,
 * such as InvocationTargetException, leaves run unchanged.
 */
package com.ibm.rmi.io;

import java.lang.reflect.Constructor;
import java.security.PrivilegedExceptionAction;

/**
 * Creates an instance through a no-arg constructor.
 */
public class NoArgNewInstanceAction implements PrivilegedExceptionAction
{
	private final Constructor constructor;

	public NoArgNewInstanceAction(Constructor constructor)
	{
		this.constructor = constructor;
	}

	public Object run() throws Exception
	{
		return constructor.newInstance();
	}
}
