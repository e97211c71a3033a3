/*
 * Tests reads inside one process, where an IIOPInputStream in collocated mode gives a class's
 * readObject deep copies of a source object's fields and of marker objects instead of
 * unmarshalling them from bytes. The collocated helper sets up the stream with a small ORB byte
 * stream for what is not copied, a marker map, a cross-reference map, a new identity map for
 * copies, and the source and target objects under Account's class description. The first test runs
 * Account's readObject through both defaultReadObject and readFields, switched by a static flag,
 * and checks copies, shared identity and the end of data. The second test resolves an object
 * through the cross-reference map.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.rmi.Cdr;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.junit.Test;
import org.omg.CORBA.MARSHAL;

/**
 * A call inside one process: readObject runs against a collocated stream that copies instead of
 * unmarshalling.
 */
public class CollocatedCopyTest
{
    /**
     * Chooses the branch Account.readObject takes. It is static because readObject is invoked
     * reflectively with only the stream as argument, and the test sets it before each pass.
     */
    static boolean byFields;

    /**
     * Its copies must keep shared identity: first and second are also the elements of peers. After
     * the fields, readObject reads three more objects into the transient a, b and c.
     */
    public static class Account implements Serializable
    {
        String owner;
        int[] history;
        ValueReadTest.Node first;
        HashSet<ValueReadTest.Node> peers;
        ValueReadTest.Node second;
        transient Object a;
        transient Object b;
        transient Object c;

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            if (byFields) {
                ObjectInputStream.GetField f = in.readFields();
                assertNull("the target's fields are reset", first);
                owner = (String) f.get("owner", null);
                history = (int[]) f.get("history", null);
                first = (ValueReadTest.Node) f.get("first", null);
                second = (ValueReadTest.Node) f.get("second", null);
                peers = (HashSet<ValueReadTest.Node>) f.get("peers", null);
            } else {
                in.defaultReadObject();
            }
            // None of these three reads comes from the fields. The test expects a copy of the list
            // marker, the node already copied as first, and an object reference decoded from the
            // ORB bytes.
            a = in.readObject();
            b = in.readObject();
            c = in.readObject();
        }
    }

    /**
     * Builds a collocated stream over bytes with a new identity map, so each call starts with no
     * recorded copies. Source and target share Account's descriptor, so field reads copy from src
     * into target.
     */
    private static IIOPInputStream collocated(byte[] bytes, HashMap markers, HashMap crossRefs, Object src, Object target)
        throws IOException
    {
        IIOPInputStream s = new IIOPInputStream();
        s.setOrbStream(new EncoderInputStream(null, bytes, bytes.length));
        s.setIsCollocated(true);
        s.setMapOfMarkers(markers);
        s.setCrossReferenceMap(crossRefs);
        s.setDeepCopyMap(new IdentityHashMap());
        ObjectStreamClass desc = ObjectStreamClass.lookup(Account.class);
        s.setSrcObjectAndClassDesc(src, desc);
        s.setCurrentObjectAndClassDesc(target, desc);
        // Marks the source's default fields as written, matching Account.writeObject's call to
        // defaultWriteObject.
        s.setDefaultWriteObject(true);
        return s;
    }

    @Test
    public void readObjectGetsDeepCopiesOfTheSourceAndMarkers() throws Exception
    {
        // the ORB stream holds what is not copied: the remote marker, as an object reference
        EncoderOutputStream os = new EncoderOutputStream();
        os.write_octet((byte) 1);
        Cdr.writeString(os, "RMI:com.ibm.rmi.io.Bank:0000000000000000");
        os.write_long(1);
        os.write_long(0);
        os.write_long(0);
        // These bytes are all the ORB stream holds, so once c is read a further readObject has
        // nothing left and fails with MARSHAL.
        byte[] bytes = os.getByteBuffer().toByteArray();

        Account src = new Account();
        src.owner = "Ada";
        src.history = new int[] { 3, 4 };
        src.first = new ValueReadTest.Node("n");
        src.second = new ValueReadTest.Node("p");
        src.peers = new HashSet<ValueReadTest.Node>(Arrays.asList(src.first, src.second));
        // The list shares src.first, so after copying, its second element must be the same object
        // as copy.first.
        List<Object> list = new ArrayList<Object>(Arrays.asList("x", src.first));
        // readObject is private, so the test looks it up reflectively and invokes it with the
        // stream.
        Method readObject = Account.class.getDeclaredMethod("readObject", ObjectInputStream.class);
        readObject.setAccessible(true);
        // Each pass gets new markers, a new target and a new stream, so no pass sees another's
        // copies.
        for (boolean fields : new boolean[] { false, true }) {
            byFields = fields;
            HashMap<Integer, Object> markers = new HashMap<Integer, Object>();
            markers.put(1, list);
            markers.put(2, src.first);
            markers.put(3, new _Bank_Stub());
            // The factory gives the blank target that readObject fills; the readFields branch
            // asserts that its first node is still null when reading starts.
            Account copy = (Account) SunSerializableFactory.INSTANCE.createSerializable(Account.class,
                ObjectStreamClass.lookup(Account.class));
            IIOPInputStream s = collocated(bytes, markers, new HashMap(), src, copy);
            readObject.invoke(copy, s);

            assertEquals("Ada", copy.owner);
            assertArrayEquals(src.history, copy.history);
            assertNotSame(src.history, copy.history);
            assertEquals("n", copy.first.name);
            assertNotSame(src.first, copy.first);
            // the set is rebuilt around its copied elements, whose hash codes are their own; an
            // element copied there first is the copy a later field gets
            assertEquals(2, copy.peers.size());
            assertTrue(copy.peers.contains(copy.first));
            assertTrue(copy.peers.contains(copy.second));
            for (ValueReadTest.Node n : copy.peers)
                assertTrue(copy.peers.contains(n));
            // The string element is only compared by equality, while the node element must be the
            // very copy held in copy.first.
            assertEquals(list.get(0), ((List) copy.a).get(0));
            assertNotSame(list, copy.a);
            assertSame(copy.first, ((List) copy.a).get(1));
            assertSame(copy.first, copy.b);
            // The third marker is a stub, and the result is checked only as a CORBA object.
            assertTrue(copy.c instanceof org.omg.CORBA.Object);
            try {
                s.readObject();
                fail();
            } catch (MARSHAL expected) {
            }
        }
    }

    /**
     * Reads a lone value outside any readObject: writeFields is marked, default data is off, and
     * the bytes carry the key 7 that crossRefs maps to the node, so the result is a copy of that
     * node.
     */
    @Test
    public void crossReferencesResolveThroughTheMap() throws Exception
    {
        EncoderOutputStream os = new EncoderOutputStream();
        os.write_octet((byte) 0);
        os.write_long(0xfffffffe);
        os.write_long(7);
        byte[] bytes = os.getByteBuffer().toByteArray();
        ValueReadTest.Node n = new ValueReadTest.Node("n");
        HashMap<Integer, Object> markers = new HashMap<Integer, Object>();
        markers.put(1, n);
        HashMap<Integer, Object> crossRefs = new HashMap<Integer, Object>();
        crossRefs.put(7, n);
        // There is no source or target object, because this read does not go through a class's
        // readObject.
        IIOPInputStream s = collocated(bytes, markers, crossRefs, null, null);
        s.setIsWriteFieldsInvoked(true);
        s.setDefaultWriteObject(false);
        ValueReadTest.Node copy = (ValueReadTest.Node) s.readObject();
        assertEquals("n", copy.name);
        assertNotSame(n, copy);
    }
}
