package com.ibm.CORBA.iiop;

import com.ibm.rmi.IOR;

/**
 * The IIOP ORB.
 */
public abstract class ORB extends com.ibm.rmi.iiop.ORB
{
    /**
     * A new, empty IOR for this ORB, to be filled by {@link IOR#read}.
     */
    public static IOR createIOR(ORB orb)
    {
        return new IOR(orb);
    }
}
