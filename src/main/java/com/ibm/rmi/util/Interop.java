package com.ibm.rmi.util;

/**
 * The interoperability rules in force with a partner ORB. NO_IBM_ORB is a partner of another
 * vendor: every rule is off and the standard encodings apply.
 */
public final class Interop
{
    public static final Interop NO_IBM_ORB = new Interop(false);

    /** Java chars travel as two octets, high byte first, instead of as wchars. */
    public final Rule omg4591;

    private Interop(boolean omg4591)
    {
        this.omg4591 = new Rule(omg4591);
    }

    public static final class Rule
    {
        private final boolean inUse;

        Rule(boolean inUse)
        {
            this.inUse = inUse;
        }

        public boolean inUse()
        {
            return inUse;
        }
    }
}
