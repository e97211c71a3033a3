package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.util.RepositoryId;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;

/**
 * A sender's member seen as a ClassDescription: its wire form from its TypeCode, its Java type
 * from its repository id, loaded through the preferred class loader.
 */
public class ValueMemberWrapper implements ClassDescription
{
	private ValueMember member;

	private ClassLoader preferredCL;

	public void setValueMember(ValueMember member)
	{
		this.member = member;
	}

	public void setPreferredCL(ClassLoader loader)
	{
		preferredCL = loader;
	}

	/** The Java primitive a TypeCode stands for, or null. */
	static Class primitiveClass(TypeCode tc)
	{
		switch (tc.kind().value())
		{
			case TCKind._tk_boolean:
				return Boolean.TYPE;
			case TCKind._tk_octet:
				return Byte.TYPE;
			case TCKind._tk_char:
			case TCKind._tk_wchar:
				return Character.TYPE;
			case TCKind._tk_short:
				return Short.TYPE;
			case TCKind._tk_long:
				return Integer.TYPE;
			case TCKind._tk_longlong:
				return Long.TYPE;
			case TCKind._tk_float:
				return Float.TYPE;
			case TCKind._tk_double:
				return Double.TYPE;
			default:
				return null;
		}
	}

	public boolean isPrimitive()
	{
		return primitiveClass(member.type) != null;
	}

	/** The member's class, or null when it cannot be loaded here. */
	public Class getType()
	{
		Class prim = primitiveClass(member.type);
		if (prim != null)
			return prim;
		try
		{
			return RepositoryId.get(member.id).getClassFromType(preferredCL);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}

	private int kind()
	{
		return member.type.kind().value();
	}

	public boolean isValueType(EncoderInputStream stream)
	{
		return kind() == TCKind._tk_value || kind() == TCKind._tk_value_box;
	}

	public boolean isRemoteInterface()
	{
		return kind() == TCKind._tk_objref;
	}

	public boolean isAbstractInterface(EncoderInputStream stream)
	{
		return kind() == TCKind._tk_abstract_interface;
	}

	public boolean isAny()
	{
		return kind() == TCKind._tk_any;
	}
}
