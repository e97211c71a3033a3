package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The sending context of a connection: it describes the sender's classes.
 */
public interface CodeBase
{
    /** The sender's description of the class with this repository id. */
    FullValueDescription meta(String repositoryId);
}
