/*
 * A new IOR starts empty, and read fills it from CDR. isNull tests for the empty form.
 * createDelegate hands out an inner Reference that reads this IOR's fields each time it is asked.
 * A read after a delegate was made therefore changes what that delegate reports. Every operation
 * that would need a network round trip throws NO_IMPLEMENT.
 */
package com.ibm.rmi;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.IOP.TaggedProfile;

/**
 * An interoperable object reference: a type id and tagged profiles. The null IOR has an empty
 * type id and no profiles.
 */
public class IOR
{
    private final org.omg.CORBA.ORB orb;
    private String typeId = "";
    /**
     * With these defaults, an IOR made by the one-argument constructor reports isNull until read
     * fills it.
     */
    private TaggedProfile[] profiles = new TaggedProfile[0];

    public IOR(org.omg.CORBA.ORB orb)
    {
        this.orb = orb;
    }

    public IOR(org.omg.CORBA.ORB orb, String typeId, TaggedProfile[] profiles)
    {
        this.orb = orb;
        this.typeId = typeId;
        this.profiles = profiles;
    }

    /**
     * Reads the CDR form: the type id, then each profile as its tag and an octet sequence.
     */
    public void read(InputStream in)
    {
        typeId = in.read_string();
        profiles = new TaggedProfile[in.read_ulong()];
        // Each profile is stored as its tag and raw octets; the profile body is not decoded here.
        for (int i = 0; i < profiles.length; i++) {
            int tag = in.read_ulong();
            byte[] data = new byte[in.read_ulong()];
            in.read_octet_array(data, 0, data.length);
            profiles[i] = new TaggedProfile(tag, data);
        }
    }

    public String getTypeId()
    {
        return typeId;
    }

    public TaggedProfile[] getProfiles()
    {
        return profiles;
    }

    public boolean isNull()
    {
        // Both must be empty, so an IOR with an empty type id but one profile does not count as
        // null.
        return typeId.length() == 0 && profiles.length == 0;
    }

    /**
     * A delegate that holds this IOR for a stub; it answers what the IOR tells and makes no
     * connection.
     */
    public Delegate createDelegate()
    {
        // Each call makes a new Reference, but all of them share this IOR's current typeId and
        // orb.
        return new Reference();
    }

    private final class Reference extends Delegate
    {
        public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
        {
            throw new NO_IMPLEMENT("get_interface_def needs a connection");
        }

        public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
        {
            return self;
        }

        public void release(org.omg.CORBA.Object self)
        {
            // holds no connection, so there is nothing to release
        }

        public boolean is_a(org.omg.CORBA.Object self, String id)
        {
            // Only an exact match with the IOR's own type id answers true; base interfaces are not
            // known here.
            return typeId.equals(id);
        }

        public boolean non_existent(org.omg.CORBA.Object self)
        {
            throw new NO_IMPLEMENT("non_existent needs a connection");
        }

        public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other)
        {
            // References are equivalent only when they are the same object, even if their IORs
            // hold equal data.
            return self == other;
        }

        public int hash(org.omg.CORBA.Object self, int max)
        {
            // The hash is taken as an unsigned 32-bit number and reduced in long arithmetic, so
            // max + 1 cannot overflow. The result lies in 0..max. For example, a hashCode of -1
            // becomes 4294967295, and with max 9 that gives 4294967295 % 10 = 5.
            return (int) ((typeId.hashCode() & 0xffffffffL) % (max + 1L));
        }

        public Request request(org.omg.CORBA.Object self, String operation)
        {
            throw new NO_IMPLEMENT("request needs a connection");
        }

        public Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String operation,
                                      org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result)
        {
            throw new NO_IMPLEMENT("create_request needs a connection");
        }

        public Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String operation,
                                      org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result,
                                      org.omg.CORBA.ExceptionList exclist, org.omg.CORBA.ContextList ctxlist)
        {
            throw new NO_IMPLEMENT("create_request needs a connection");
        }

        @Override
        public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self)
        {
            return orb;
        }

        @Override
        public String toString(org.omg.CORBA.Object self)
        {
            // This gives "IOR:" followed by the type id, so a type id of IDL:X:1.0 prints as
            // IOR:IDL:X:1.0.
            return "IOR:" + typeId;
        }
    }
}
