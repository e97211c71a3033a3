package com.ibm.rmi.io;

import java.io.OptionalDataException;

import sun.reflect.ReflectionFactory;

/**
 * Makes OptionalDataExceptions, whose constructors are not public.
 */
public final class SunOptionalDataExceptionFactory
{
	public static final SunOptionalDataExceptionFactory INSTANCE = new SunOptionalDataExceptionFactory();

	private SunOptionalDataExceptionFactory()
	{
	}

	/** An exception with eof set: the end of the custom data was reached. */
	public OptionalDataException createException(boolean eof)
	{
		return ReflectionFactory.getReflectionFactory().newOptionalDataExceptionForSerialization(eof);
	}
}
