package com.ibm.rmi.util;

/**
 * The version of the running Java SDK.
 */
public final class Version
{
    private Version()
    {
    }

    /**
     * True when the running SDK is older than major.minor.micro. Since Java 9 the feature number
     * is the major version; before it, the version read 1.minor.
     */
    public static boolean sdkVersionLowerThan(int major, int minor, int micro)
    {
        Runtime.Version v = Runtime.version();
        int[] running = { 1, v.feature(), v.interim() };
        int[] wanted = { major, minor, micro };
        for (int i = 0; i < 3; i++) {
            if (running[i] != wanted[i])
                return running[i] < wanted[i];
        }
        return false;
    }
}
