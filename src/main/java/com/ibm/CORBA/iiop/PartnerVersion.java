package com.ibm.CORBA.iiop;

/**
 * The ORB version of the other side of a connection. UNKNOWN stands for a partner whose version
 * was not announced; it gets the standard behaviour.
 */
public interface PartnerVersion
{
    PartnerVersion UNKNOWN = new PartnerVersion()
    {
        public short getPartnerMajor()
        {
            return 0;
        }

        public short getPartnerMinor()
        {
            return 0;
        }

        public short getPartnerExtended()
        {
            return 0;
        }
    };

    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();
}
