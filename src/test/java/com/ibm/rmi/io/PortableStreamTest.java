/*
 * Sets the static usePortableInterface flag before each test and clears it after, so other test
 * classes keep the default path. The tests round-trip value kinds, arrays with shared elements,
 * custom readObject data and cycles, and read a hand-built format 2 value whose class has no
 * readObject.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.rmi.Cdr;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.RepositoryId;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The portable path: IIOPInputStream reads through the standard CORBA_2_3 InputStream calls.
 */
public class PortableStreamTest
{
    @Before
    public void portable()
    {
        IIOPInputStream.usePortableInterface = true;
    }

    @After
    public void restore()
    {
        IIOPInputStream.usePortableInterface = false;
    }

    @Test
    public void readsWhatGlassfishWrites() throws Exception
    {
        ValueReadTest.Kinds k = (ValueReadTest.Kinds) Cdr.roundTrip(new ValueReadTest.Kinds());
        assertEquals(-9876543210L, k.j);
        assertEquals('\u00e9', k.c);
        assertEquals("h\u00e9llo", k.str);
        assertEquals(new Date(1000), k.date);
        assertEquals(31, k.baseId);
        assertEquals("in an any", k.objStr);
        assertEquals(77, k.objInt);

        ValueReadTest.ArrayFields v = new ValueReadTest.ArrayFields();
        ValueReadTest.Node n = new ValueReadTest.Node("n");
        v.nodes = new ValueReadTest.Node[] { n, n };
        v.objs = new Object[] { "s", n };
        ValueReadTest.ArrayFields r = (ValueReadTest.ArrayFields) Cdr.roundTrip(v);
        assertArrayEquals(v.ca, r.ca);
        assertArrayEquals(v.da, r.da, 0);
        // The one node held twice in nodes must come back as a single object, and objs must share
        // it too.
        assertSame(r.nodes[0], r.nodes[1]);
        assertSame(r.nodes[0], r.objs[1]);
        assertEquals(4, ((ValueReadTest.Square) r.shapes[0]).side);

        // Custom's readObject depends on CustomMarshalTest's static mode and seen, so both are
        // reset here.
        CustomMarshalTest.mode = "";
        CustomMarshalTest.seen.clear();
        CustomMarshalTest.Custom c = (CustomMarshalTest.Custom) Cdr.roundTrip(new CustomMarshalTest.Custom());
        assertEquals(5, c.a);
        assertEquals(Arrays.asList("in", "custom"), c.extra);
        assertEquals(Arrays.asList(99, "utf"), CustomMarshalTest.seen);
    }

    @Test
    public void cyclesResolveThroughIndirectionException() throws Exception
    {
        ValueReadTest.Node a = new ValueReadTest.Node("a");
        ValueReadTest.Node b = new ValueReadTest.Node("b");
        a.next = b;
        b.next = a;
        // a and b point at each other and b at itself, so the reader has to hand out objects that
        // are still being read.
        b.other = b;
        ValueReadTest.Node r = (ValueReadTest.Node) Cdr.roundTrip(a);
        assertSame(r, r.next.next);
        assertSame(r.next, r.next.other);
    }

    @Test
    public void format2DefaultDataWithoutReadObject() throws Exception
    {
        EncoderOutputStream os = new EncoderOutputStream();
        Cdr.writeValueTag(os, 0x7fffff0a, RepositoryId.createForAnyType(CustomMarshalTest.NoReader.class, false, (short) 0, (short) 0));
        os.write_long(8);
        os.write_octet_array(new byte[] { 2, 1, 0, 0 }, 0, 4); // format 2, default data sent
        os.write_long(41);                                      // field a
        Cdr.writeValueTag(os, 0x7fffff0a, "RMI:org.omg.custom.NoReader:0000000000000000");
        os.write_long(4);
        os.write_long(1);                                       // custom data, left unread
        os.write_long(-2);
        os.write_long(-1);
        // NoReader has no readObject, so a comes from the format 2 default data while the custom
        // int is passed over.
        assertEquals(41, ((CustomMarshalTest.NoReader) Cdr.read(os.getByteBuffer().toByteArray())).a);
    }
}
