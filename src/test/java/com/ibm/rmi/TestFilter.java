package com.ibm.rmi;

import java.io.ObjectInputFilter;

/**
 * The process-wide serial filter of the tests, set once per JVM: it rejects classes whose simple
 * name starts with "Rejected", arrays longer than MAX_ARRAY and graphs deeper than MAX_DEPTH.
 */
public final class TestFilter
{
    public static final int MAX_ARRAY = 1000;
    public static final int MAX_DEPTH = 20;

    static {
        ObjectInputFilter.Config.setSerialFilter(info -> {
            Class<?> c = info.serialClass();
            if (c != null && c.getSimpleName().startsWith("Rejected"))
                return ObjectInputFilter.Status.REJECTED;
            if (info.arrayLength() > MAX_ARRAY || info.depth() > MAX_DEPTH)
                return ObjectInputFilter.Status.REJECTED;
            return ObjectInputFilter.Status.UNDECIDED;
        });
    }

    private TestFilter()
    {
    }

    public static void install()
    {
        // the static initializer sets the filter
    }
}
