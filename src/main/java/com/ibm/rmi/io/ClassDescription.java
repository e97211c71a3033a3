package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;

/**
 * The Java type of a field or array element and the wire form it takes.
 */
public interface ClassDescription
{
	Class getType();

	/** Sent as a value. */
	boolean isValueType(EncoderInputStream stream);

	/** Sent as an object reference. */
	boolean isRemoteInterface();

	/** Sent as an abstract interface: a boolean, then an object reference or a value. */
	boolean isAbstractInterface(EncoderInputStream stream);

	/** Sent as an any: a TypeCode, then the item. */
	boolean isAny();
}
