/*
 * Answers meta for local classes: a repository id is resolved to a local class, whose RMI-IIOP
 * descriptor supplies the superclass, the fields in wire order and the custom flag, and typeCodeOf
 * turns each field type into a TypeCode. Every id is built by idOf from the major and minor last
 * given to setPartnerVersion, so that call must come before meta; until then both are zero.
 */
package com.ibm.rmi.io;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.util.RepositoryId;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;

/**
 * A CodeBase that describes the classes of this JVM, as a sender running them would.
 */
public class FVDCodeBaseImpl implements CodeBase
{
	private short major;

	private short minor;

	private short extended;

	public void setPartnerVersion(short major, short minor, short extended)
	{
		this.major = major;
		this.minor = minor;
		this.extended = extended;
	}

	private String idOf(Class clz)
	{
		return RepositoryId.createForAnyType(clz, false, major, minor);
	}

	/**
	 * The description of the local class with this repository id: its id, its serializable
	 * superclass's id, its fields as members with their TypeCodes, and custom for classes with
	 * writeObject and Externalizable ones.
	 */
	public FullValueDescription meta(String repositoryId)
	{
		Class clz;
		try
		{
			clz = RepositoryId.get(repositoryId).getClassFromType();
		}
		catch (ClassNotFoundException e)
		{
			// An id with no loadable class here reaches the caller as a CORBA BAD_PARAM.
			throw new BAD_PARAM("No local class for " + repositoryId);
		}
		ObjectStreamClass desc = ObjectStreamClass.lookup(clz);
		ObjectStreamClass sup = desc.getSuperclass();
		// The base id stays empty when the superclass is absent or not serializable, e.g. for a
		// class that extends Object directly.
		String base = sup != null && sup.isSerializable() ? idOf(sup.getType()) : "";
		ObjectStreamField[] fields = desc.getFieldsNoCopy();
		ValueMember[] members = new ValueMember[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			Class type = fields[i].getType();
			// Primitive fields carry an empty type id, and defined_in is the id as received rather
			// than one rebuilt by idOf.
			members[i] = new ValueMember(fields[i].getName(), type.isPrimitive() ? "" : idOf(type), repositoryId, "",
			                typeCodeOf(type), null, PUBLIC_MEMBER.value);
		}
		return new FullValueDescription(idOf(clz), base, members, desc.hasWriteObject() || desc.isExternalizable(),
		                false);
	}

	private TypeCode typeCodeOf(Class type)
	{
		ORB orb = ORB.init();
		if (type.isPrimitive())
		{
			// Java int maps to IDL long, Java long to long long, char to wchar and byte to octet;
			// any other primitive lands in the final tk_double branch.
			TCKind kind = type == Boolean.TYPE ? TCKind.tk_boolean : type == Byte.TYPE ? TCKind.tk_octet
			                : type == Character.TYPE ? TCKind.tk_wchar : type == Short.TYPE ? TCKind.tk_short
			                                : type == Integer.TYPE ? TCKind.tk_long : type == Long.TYPE ? TCKind.tk_longlong
			                                                : type == Float.TYPE ? TCKind.tk_float : TCKind.tk_double;
			return orb.get_primitive_tc(kind);
		}
		ObjectStreamClass desc = ObjectStreamClass.lookup(type);
		String id = idOf(type);
		if (desc.isRemoteInterface())
			return orb.create_interface_tc(id, type.getSimpleName());
		if (desc.isAbstractInterface(null))
			return orb.create_abstract_interface_tc(id, type.getSimpleName());
		if (desc.isAny())
			return orb.get_primitive_tc(TCKind.tk_any);
		if (type == String.class)
			return orb.create_value_box_tc(id, "WStringValue", orb.create_wstring_tc(0));
		// Other classes get a value TypeCode with no members, so their own fields are not
		// described here.
		return orb.create_value_tc(id, type.getSimpleName(), (short) 0, null, new ValueMember[0]);
	}
}
