package com.ibm.rmi.util;

/**
 * Facts about the running JVM.
 */
public final class JVMVersionCheck
{
    /** True on the J9 virtual machine, which carries the loader stack-walk natives. */
    public static final boolean isIBMJ9VM =
        String.valueOf(System.getProperty("java.vm.name")).contains("J9");

    private JVMVersionCheck()
    {
    }
}
