package com.ibm.rmi.corba;

/**
 * The ORB base. suppressDefaultWriteObjectException, when set, only logs a primitive read while
 * default field data is still unread, instead of failing it.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB
{
    public static boolean suppressDefaultWriteObjectException = false;
}
