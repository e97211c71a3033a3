package com.ibm.org.omg.CORBA.ValueDefPackage;

import org.omg.CORBA.ValueMember;

/**
 * A sender's description of one class level of a value: its repository id, the id of its base
 * value ("" for none), its members in the order they are sent, and whether its data is custom
 * marshalled and whether a receiver may read it as its base.
 */
public final class FullValueDescription
{
    public String id = "";
    public String base_value = "";
    public ValueMember[] members = new ValueMember[0];
    public boolean is_custom;
    public boolean is_truncatable;

    public FullValueDescription()
    {
    }

    public FullValueDescription(String id, String base_value, ValueMember[] members,
                                boolean is_custom, boolean is_truncatable)
    {
        this.id = id;
        this.base_value = base_value;
        this.members = members;
        this.is_custom = is_custom;
        this.is_truncatable = is_truncatable;
    }

    /** Externalizable classes have the hash 1 in their RMI repository id. */
    public boolean isExternalizable()
    {
        return id.startsWith("RMI:") && id.split(":")[2].equals("0000000000000001");
    }
}
