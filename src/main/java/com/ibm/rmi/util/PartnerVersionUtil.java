package com.ibm.rmi.util;

/**
 * Encoding choices that depend on the partner ORB's version. The minor cutoffs for partners of
 * major version 1 are this library's choice. A partner of unknown version (major 0, the only kind
 * a stream here has) gets the standard behaviour.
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
