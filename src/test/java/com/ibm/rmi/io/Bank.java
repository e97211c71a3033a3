/*
 * Declares a remote interface whose one call returns an int balance.
 */
package com.ibm.rmi.io;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Bank extends Remote
{
    int balance() throws RemoteException;
}
