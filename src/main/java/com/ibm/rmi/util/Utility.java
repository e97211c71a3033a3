package com.ibm.rmi.util;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.InputStream;

/**
 * Helpers shared by the ORB's readers.
 */
public final class Utility
{
    private Utility()
    {
    }

    /**
     * The Java class name a repository id stands for.
     */
    public static String classNameOf(String repositoryId)
    {
        return RepositoryId.get(repositoryId).getClassName();
    }

    /**
     * What a user exception that cannot be rebuilt locally becomes.
     */
    public static Exception getUnknownForUserException()
    {
        return new UnknownUserException();
    }

    /**
     * Loads the RMI-IIOP stub of a remote interface: {@code _<Name>_Stub} in the interface's
     * package, through the given loader or else the interface's own.
     */
    public static Class loadStubClass(String repId, String codebase, Class clz, ClassLoader loader)
        throws ClassNotFoundException
    {
        String name = clz.getName();
        int dot = name.lastIndexOf('.');
        String stubName = name.substring(0, dot + 1) + "_" + name.substring(dot + 1) + "_Stub";
        Class stub = Util.loadClass(stubName, codebase, loader != null ? loader : clz.getClassLoader());
        if (stub == null)
            throw new ClassNotFoundException(stubName + " for " + repId);
        return stub;
    }

    /**
     * Reads an object reference and narrows it to clz.
     */
    public static Object readObjectAndNarrow(InputStream in, Class clz)
    {
        Object obj = in.read_Object();
        return obj == null ? null : PortableRemoteObject.narrow(obj, clz);
    }

    /**
     * Reads an abstract interface (an object reference or a value) and narrows it to clz.
     */
    public static Object readAbstractAndNarrow(org.omg.CORBA_2_3.portable.InputStream in, Class clz)
    {
        Object obj = in.read_abstract_interface();
        return obj == null ? null : PortableRemoteObject.narrow(obj, clz);
    }
}
