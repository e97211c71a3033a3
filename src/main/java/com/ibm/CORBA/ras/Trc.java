/*
 * Each call passes the class and method names itself, so logp puts those in the record instead of
 * letting the logger find its caller. The checks, enabled() and enabled(int), let a caller skip
 * building costly arguments when the level is off. Entry, return and plain messages go out at the
 * mapped level. ffdc records a caught exception or a note at FINE.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ORB trace, written to the java.util.logging logger "com.ibm.CORBA". Trace is on when that
 * logger takes FINE records; levels 1, 2 and 3 are FINE, FINER and FINEST, and warnings go out at
 * WARNING while trace is on.
 */
public final class Trc
{
    public static final int FINE = 1;
    public static final int FINER = 2;
    public static final int FINEST = 3;

    private static final Logger LOG = Logger.getLogger("com.ibm.CORBA");

    private Trc()
    {
    }

    private static Level level(int lvl)
    {
        // Any lvl of 1 or below, including 0 or a negative number, gives FINE; 2 gives FINER;
        // every other value, such as 3 or 7, gives FINEST.
        return lvl <= FINE ? Level.FINE : lvl == FINER ? Level.FINER : Level.FINEST;
    }

    public static boolean enabled()
    {
        return LOG.isLoggable(Level.FINE);
    }

    public static boolean enabled(int lvl)
    {
        return LOG.isLoggable(level(lvl));
    }

    public static void begin(int lvl, String cls, String method)
    {
        LOG.logp(level(lvl), cls, method, "ENTRY");
    }

    public static void begin1(int lvl, Object arg, String cls, String method)
    {
        // The logger puts arg in place of {0} when it formats the record; the message text is only
        // built if the record is written.
        LOG.logp(level(lvl), cls, method, "ENTRY {0}", arg);
    }

    public static void complete(int lvl, String cls, String method)
    {
        LOG.logp(level(lvl), cls, method, "RETURN");
    }

    public static void complete(int lvl, Object result, String cls, String method)
    {
        LOG.logp(level(lvl), cls, method, "RETURN {0}", result);
    }

    public static void info(int lvl, String cls, String method)
    {
        LOG.logp(level(lvl), cls, method, "");
    }

    public static void info(int lvl, Object msg, String cls, String method)
    {
        // String.valueOf turns a null msg into the text "null" rather than failing.
        LOG.logp(level(lvl), cls, method, String.valueOf(msg));
    }

    public static void warn(Object msg, String cls, String method)
    {
        LOG.logp(Level.WARNING, cls, method, String.valueOf(msg));
    }

    public static void warn(Object msg, Throwable t, String cls, String method)
    {
        LOG.logp(Level.WARNING, cls, method, String.valueOf(msg), t);
    }

    /** First-failure data: the exception that was caught, at FINE. */
    public static void ffdc(Throwable t, String cls, String method)
    {
        // Because this is logged at FINE, first-failure data shows up only when trace is on.
        LOG.logp(Level.FINE, cls, method, "FFDC", t);
    }

    public static void ffdc(String cls, String method, String msg)
    {
        LOG.logp(Level.FINE, cls, method, "FFDC " + msg);
    }
}
