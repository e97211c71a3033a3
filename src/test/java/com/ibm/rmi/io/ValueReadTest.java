/*
 * Tests how the CDR reader rebuilds values: plain fields across superclass levels, nulls, cycles
 * and shared references, arrays, `readResolve`, remote stubs, enums, Externalizable types and
 * filter limits. The nested classes are the values under test. Most tests send them through
 * `Cdr.roundTrip`; others write bytes with `Cdr.write` or by hand and pass them to `Cdr.read`.
 * `readFailure` unwraps the MARSHAL so a test can check the cause. `TestFilter` is installed once
 * before any test, so every read in the class goes through it.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.rmi.Cdr;
import com.ibm.rmi.TestFilter;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.RepositoryId;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ObjectImpl;

public class ValueReadTest
{
    /**
     * Superclass fields, read as a separate level before those of `Kinds`; the test checks both
     * levels come back.
     */
    public static class Base implements Serializable
    {
        protected long baseId = 31;
        protected String label = "base";
    }

    /**
     * One field for each primitive kind, plus a String and a Date. `objStr` and `objInt` are typed
     * Object, so a String and an Integer are read through the Object-typed path rather than as
     * typed fields.
     */
    public static class Kinds extends Base
    {
        boolean z = true;
        byte b = -3;
        char c = '\u00e9';
        short s = -300;
        int i = 123456;
        long j = -9876543210L;
        float f = 1.5f;
        double d = 2.25;
        String str = "h\u00e9llo";
        Object objStr = "in an any";
        Object objInt = 77;
        Date date = new Date(1000);
    }

    /**
     * Two reference fields let a test build both a cycle and two fields pointing at one node.
     */
    public static class Node implements Serializable
    {
        String name;
        Node next;
        Node other;

        Node(String name)
        {
            this.name = name;
        }
    }

    /**
     * A plain interface with no methods, so `Shape[]` elements are read as values.
     */
    public interface Shape
    {
    }

    public static class Square implements Shape, Serializable
    {
        int side = 4;
    }

    public static class ArrayFields implements Serializable
    {
        int[] ia = { 1, -2 };
        byte[] ba = { 1, 2, 3 };
        boolean[] za = { true, false };
        char[] ca = { 'a', '\u0416' };
        short[] sa = { 5 };
        long[] ja = { 6L };
        float[] fa = { 7f };
        double[] da = { 8d };
        /**
         * `nodes`, `objs` and `banks` stay null here; the array test fills them before writing.
         */
        Node[] nodes;
        Object[] objs;
        Shape[] shapes = { new Square(), null };
        Bank[] banks;
    }

    /**
     * `readResolve` swaps each read copy for `INSTANCE`, so the test can check identity to see
     * that the reader calls it.
     */
    public static class Single implements Serializable
    {
        static final Single INSTANCE = new Single();

        private Object readResolve()
        {
            return INSTANCE;
        }
    }

    public static class Holder implements Serializable
    {
        Single single = new Single();
        Bank bank;
        Object any;
    }

    /**
     * The fields are typed by non-remote interfaces. `after` follows them, so its value shows the
     * reader stayed aligned after reading them.
     */
    public static class Interfaces implements Serializable
    {
        java.util.List<String> names = new java.util.ArrayList<String>(Arrays.asList("a", "b"));
        java.util.Comparator<String> order = String.CASE_INSENSITIVE_ORDER;
        int after = 5;
    }

    public enum Color
    {
        RED, GREEN
    }

    /**
     * `readExternal` must read in the order `writeExternal` wrote: an int, then the UTF marker.
     * The marker check catches any misalignment.
     */
    public static class Ext implements Externalizable
    {
        int n;

        public Ext()
        {
        }

        public void writeExternal(ObjectOutput out) throws IOException
        {
            out.writeInt(n);
            out.writeUTF("ext");
        }

        public void readExternal(ObjectInput in) throws IOException
        {
            n = in.readInt();
            assertEquals("ext", in.readUTF());
        }
    }

    /**
     * Has no public no-argument constructor, so reading it is expected to fail with
     * InvalidClassException.
     */
    public static class ExtNoCtor extends Ext
    {
        private ExtNoCtor(int n)
        {
            this.n = n;
        }
    }

    /**
     * No fields; the filter test expects any read of this class to fail with
     * InvalidClassException.
     */
    public static class RejectedValue implements Serializable
    {
    }

    @BeforeClass
    public static void filter()
    {
        TestFilter.install();
    }

    /**
     * Resolves a corbaloc reference and hands its delegate to a fresh `_Bank_Stub`. The result is
     * a Bank stub that carries a real object reference without any server running.
     */
    private static Bank stub()
    {
        org.omg.CORBA.Object ref = Cdr.PEER.string_to_object("corbaloc:iiop:1.2@localhost:1050/Bank");
        _Bank_Stub stub = new _Bank_Stub();
        stub._set_delegate(((ObjectImpl) ref)._get_delegate());
        return stub;
    }

    /**
     * Returns the cause of the MARSHAL that `Cdr.read` throws. If the read succeeds it fails the
     * test; other exceptions propagate.
     */
    private static Throwable readFailure(byte[] bytes)
    {
        try {
            Cdr.read(bytes);
        } catch (MARSHAL e) {
            return e.getCause();
        }
        throw new AssertionError("read did not fail");
    }

    @Test
    public void readsFieldsOfEveryKindAndSuperclassLevels() throws Exception
    {
        Kinds k = (Kinds) Cdr.roundTrip(new Kinds());
        assertTrue(k.z);
        assertEquals(-3, k.b);
        assertEquals('\u00e9', k.c);
        assertEquals(-300, k.s);
        assertEquals(123456, k.i);
        assertEquals(-9876543210L, k.j);
        assertEquals(1.5f, k.f, 0);
        assertEquals(2.25, k.d, 0);
        assertEquals("h\u00e9llo", k.str);
        assertEquals("in an any", k.objStr);
        assertEquals(77, k.objInt);
        assertEquals(new Date(1000), k.date);
        assertEquals(31, k.baseId);
        assertEquals("base", k.label);
    }

    @Test
    public void readsNullStringsCyclesAndSharedObjects() throws Exception
    {
        assertNull(Cdr.roundTrip(null));
        assertEquals("plain", Cdr.roundTrip("plain"));
        Node a = new Node("a");
        Node b = new Node("b");
        // Both `a.next` and `a.other` point at `b`, and `b.next` points back at `a`. The read must
        // keep the sharing and the cycle, and leave `b.other` null.
        a.next = b;
        a.other = b;
        b.next = a;
        Node r = (Node) Cdr.roundTrip(a);
        assertEquals("a", r.name);
        assertEquals("b", r.next.name);
        assertSame(r.next, r.other);
        assertSame(r, r.next.next);
        assertNull(r.next.other);
    }

    @Test
    public void readsArraysOfEveryKind() throws Exception
    {
        ArrayFields v = new ArrayFields();
        Node n = new Node("n");
        v.nodes = new Node[] { n, n, null };
        // `objs[2]` is the same node as `nodes[0]` and `nodes[1]`, so sharing must hold across
        // separate arrays too.
        v.objs = new Object[] { "s", 3, n, null };
        v.banks = new Bank[] { stub(), null };
        ArrayFields r = (ArrayFields) Cdr.roundTrip(v);
        assertArrayEquals(v.ia, r.ia);
        assertArrayEquals(v.ba, r.ba);
        assertTrue(Arrays.equals(v.za, r.za));
        assertArrayEquals(v.ca, r.ca);
        assertArrayEquals(v.sa, r.sa);
        assertArrayEquals(v.ja, r.ja);
        assertArrayEquals(v.fa, r.fa, 0);
        assertArrayEquals(v.da, r.da, 0);
        assertEquals("n", r.nodes[0].name);
        assertSame(r.nodes[0], r.nodes[1]);
        assertNull(r.nodes[2]);
        // Only the first two elements are compared by equality, since Node has no `equals`.
        assertEquals(Arrays.asList("s", 3), Arrays.asList(r.objs).subList(0, 2));
        assertSame(r.nodes[0], r.objs[2]);
        assertNull(r.objs[3]);
        assertEquals(4, ((Square) r.shapes[0]).side);
        assertNull(r.shapes[1]);
        assertTrue(r.banks[0] instanceof _Bank_Stub);
        assertNull(r.banks[1]);
    }

    @Test
    public void readResolveRemoteAndObjectFields() throws Exception
    {
        Holder h = new Holder();
        h.bank = stub();
        // The same stub sits in an Object-typed field, which must still come back as a CORBA
        // object reference.
        h.any = h.bank;
        Holder r = (Holder) Cdr.roundTrip(h);
        assertSame(Single.INSTANCE, r.single);
        assertTrue(r.bank instanceof _Bank_Stub);
        assertNotNull(((_Bank_Stub) r.bank)._get_delegate());
        assertTrue(r.any instanceof org.omg.CORBA.Object);
    }

    @Test
    public void readsFieldsTypedByPlainInterfacesAsValues() throws Exception
    {
        Interfaces r = (Interfaces) Cdr.roundTrip(new Interfaces());
        assertEquals(Arrays.asList("a", "b"), r.names);
        assertSame(String.CASE_INSENSITIVE_ORDER, r.order);
        assertEquals(5, r.after);
    }

    @Test
    public void readsEnumsByName()
    {
        // Checks that the helper's repository id for the enum matches the one the value handler
        // produces, so the hand-built stream below uses a real id.
        assertEquals(javax.rmi.CORBA.Util.createValueHandler().getRMIRepositoryID(Color.class),
                     RepositoryId.createForAnyType(Color.class, false, (short) 0, (short) 0));
        EncoderOutputStream os = new EncoderOutputStream();
        // The stream is built by hand: a value tag with the Color id, then a nested wstring value
        // holding the constant name. The reader must map "GREEN" to the existing constant.
        Cdr.writeValueTag(os, 0x7fffff02, RepositoryId.createForAnyType(Color.class, false, (short) 0, (short) 0));
        Cdr.writeValueTag(os, 0x7fffff02, RepositoryId.WSTRING_VALUE_ID);
        Cdr.writeWString(os, "GREEN");
        assertSame(Color.GREEN, Cdr.read(os.getByteBuffer().toByteArray()));
    }

    @Test
    public void classMissingLocallyGivesMarshal()
    {
        EncoderOutputStream os = new EncoderOutputStream();
        // The id names a class that does not exist, followed by a single long of body.
        Cdr.writeValueTag(os, 0x7fffff02, "RMI:no.such.Thing:1234567812345678:1234567812345678");
        os.write_long(1);
        assertTrue(readFailure(os.getByteBuffer().toByteArray()).getMessage().contains("No sending context"));
    }

    @Test
    public void readsExternalizable() throws Exception
    {
        Ext e = new Ext();
        e.n = 12;
        assertEquals(12, ((Ext) Cdr.roundTrip(e)).n);
    }

    @Test
    public void externalizableNeedsVersionAndPublicConstructor() throws Exception
    {
        byte[] bytes = Cdr.write(new Ext());
        // tag, repository id, chunk length, then the version octet
        int idLength = java.nio.ByteBuffer.wrap(bytes, 4, 4).getInt();
        // Skips the 4-byte tag and 4-byte id length, then the id bytes, rounded up to a 4-byte
        // boundary, then the 4-byte chunk length. For example, idLength 37 gives 8+37=45, rounded
        // to 48, plus 4 is 52.
        int version = ((8 + idLength + 3) & ~3) + 4;
        assertEquals(1, bytes[version]);
        // Only version 1 is written; 3 is expected to be rejected.
        bytes[version] = 3;
        assertTrue(readFailure(bytes).getMessage().contains("Invalid stream format version"));
        assertTrue(readFailure(Cdr.write(new ExtNoCtor(1))) instanceof InvalidClassException);
    }

    @Test
    public void serialFilterRejectsClassesLongArraysAndDeepGraphs() throws Exception
    {
        assertTrue(readFailure(Cdr.write(new RejectedValue())) instanceof InvalidClassException);
        // One element over the array limit fails, while exactly the limit still reads, which pins
        // the boundary.
        assertTrue(readFailure(Cdr.write(new int[TestFilter.MAX_ARRAY + 1])) instanceof InvalidClassException);
        assertEquals(TestFilter.MAX_ARRAY, ((int[]) Cdr.roundTrip(new int[TestFilter.MAX_ARRAY])).length);
        Node head = new Node("0");
        // Builds a chain of MAX_DEPTH+2 nodes, from "0" up to MAX_DEPTH+1, each linking to the
        // previous head.
        for (int i = 1; i <= TestFilter.MAX_DEPTH + 1; i++) {
            Node n = new Node("" + i);
            n.next = head;
            head = n;
        }
        assertTrue(readFailure(Cdr.write(head)) instanceof InvalidClassException);
        // Two links shorter, MAX_DEPTH nodes, the chain reads successfully.
        assertNotNull(Cdr.roundTrip(head.next.next));
    }
}
