package com.ibm.rmi.util;

/**
 * Encoding choices that depend on the partner ORB's version. A partner of unknown version
 * (major 0) gets the standard behaviour; older releases of this ORB (major 1, minors below the
 * ones named here) used older encodings.
 */
public final class PartnerVersionUtil
{
    private PartnerVersionUtil()
    {
    }

    private static boolean olderThan(short major, short minor, int fixedIn)
    {
        return major == 1 && minor < fixedIn;
    }

    /** Java Strings in custom data as narrow strings. */
    public static boolean sendJavaCharAsIDLChar(short major, short minor)
    {
        return olderThan(major, minor, 1);
    }

    /** char arrays as narrow chars. */
    public static boolean useOldChar(short major, short minor)
    {
        return olderThan(major, minor, 1);
    }

    /** Default fields are always present, even when the sender did not say so. */
    public static boolean consumeDefaultFields(short major, short minor)
    {
        return olderThan(major, minor, 2);
    }

    /** Enums as their name alone, without the older leading long and class data. */
    public static boolean isCompliantWithIssue10336(short major, short minor)
    {
        return !olderThan(major, minor, 3);
    }

    /** The partner's Calendar carries only its default fields. */
    public static boolean needAnOldCalendar(short major, short minor)
    {
        return olderThan(major, minor, 1);
    }
}
