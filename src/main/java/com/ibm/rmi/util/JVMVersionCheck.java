package com.ibm.rmi.util;

/**
 * Facts about the running JVM.
 */
public final class JVMVersionCheck
{
    /** True on the JVM that carries the loader stack-walk natives, known by its java.vm.name. */
    public static final boolean isIBMJ9VM =
        String.valueOf(System.getProperty("java.vm.name")).contains("J9");

    private JVMVersionCheck()
    {
    }
}
