/*
 * Tests how the data written by a class's own writeObject and read by its readObject passes
 * through the CDR stream. The cases are custom data after default fields, data a reader leaves
 * unread, missing default data, primitives read before default data, each primitive read method,
 * validation callbacks, and a hand-built stream whose custom data sits in a nested value. The
 * nested classes switch on the static mode and record what they read in the static seen list,
 * which the tests compare. The read helpers set mode for writing, serialize, switch mode for
 * reading, clear seen and deserialize. The failure helper returns the cause of the MARSHAL that a
 * bad read raises.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.rmi.Cdr;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.RepositoryId;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.omg.CORBA.MARSHAL;

public class CustomMarshalTest
{
    /** What the readObject methods below do; set by each test. */
    static String mode = "";
    /**
     * Collects, in order, what the readObject methods read. It is shared by all classes and tests,
     * so each read clears it first.
     */
    static final List<Object> seen = new ArrayList<Object>();

    /**
     * In noDefault mode the writer skips defaultWriteObject but still writes an int, a UTF string
     * and a list, which feeds the missing-default-data test a reader that expects fields.
     */
    public static class Custom implements Serializable
    {
        int a = 5;
        String s = "x";
        transient Object extra;

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            if (!mode.equals("noDefault"))
                out.defaultWriteObject();
            out.writeInt(99);
            out.writeUTF("utf");
            out.writeObject(Arrays.asList("in", "custom"));
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            if (mode.equals("fields")) {
                ObjectInputStream.GetField f = in.readFields();
                a = f.get("a", 0);
                s = (String) f.get("s", null);
                // The field named here does not exist in the class, so defaulted gives true, which
                // the fields-mode test expects ahead of the int and the string.
                seen.add(f.defaulted("missing"));
            } else {
                in.defaultReadObject();
            }
            seen.add(in.readInt());
            seen.add(in.readUTF());
            // The list goes into a transient field, so it survives only through this custom read.
            extra = in.readObject();
        }
    }

    /**
     * Writes an int as custom data with no default fields and has no readObject; the test expects
     * "No default data sent" when it is read back.
     */
    public static class NoReader implements Serializable
    {
        int a;

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.writeInt(1);
        }
    }

    /**
     * The reader takes an int before any default data. Normally that raises
     * StreamCorruptedException, but with the suppress flag the int read is the default field 8,
     * giving a = -8.
     */
    public static class Early implements Serializable
    {
        int a = 8;

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException
        {
            a = -in.readInt();
        }
    }

    /**
     * Writes one value of each primitive form, read back by the matching method. writeByte(250)
     * stores -6, which readUnsignedByte returns as 250. Of the three trailing bytes, skipBytes(2)
     * passes over 9, 9 and read() returns 6.
     */
    public static class Primitives implements Serializable
    {
        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.write(200);
            out.write(new byte[] { 1, 2, 3 }, 0, 3);
            out.write(new byte[] { 4, 5 });
            out.writeBoolean(true);
            out.writeByte(-7);
            out.writeChar('\u0416');
            out.writeShort(-2);
            out.writeByte(250);
            out.writeShort(65000);
            out.writeInt(-3);
            out.writeLong(1L << 40);
            out.writeFloat(0.5f);
            out.writeDouble(-0.25);
            out.writeUTF("end");
            out.write(new byte[] { 9, 9, 6 });
        }

        private void readObject(ObjectInputStream in) throws IOException
        {
            seen.add(in.read());
            byte[] b = new byte[3];
            // read into an array returns the count, 3, not a byte value.
            seen.add(in.read(b, 0, 3));
            seen.add(Arrays.toString(b));
            byte[] f = new byte[2];
            in.readFully(f);
            seen.add(Arrays.toString(f));
            seen.addAll(Arrays.asList(in.readBoolean(), in.readByte(), in.readChar(), in.readShort(),
                                      in.readUnsignedByte(), in.readUnsignedShort(), in.readInt(), in.readLong(),
                                      in.readFloat(), in.readDouble(), in.readUTF(), in.skipBytes(2), in.read()));
        }
    }

    /**
     * Registers two validations while reading; in fail mode the second one throws.
     */
    public static class Validated implements Serializable
    {
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            in.registerValidation(() -> seen.add(5), 5);
            in.registerValidation(() -> {
                seen.add(10);
                if (mode.equals("fail"))
                    throw new InvalidObjectException("invalid");
            }, 10);
            seen.add("read");
        }
    }

    /**
     * Only read from the bytes built in format2CustomDataIsANestedValue; after its fields it reads
     * an int, a wide string and a null object, then probes past the end of the custom data.
     */
    public static class Format2 implements Serializable
    {
        int a;

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            seen.add(in.readInt());
            seen.add(in.readUTF());
            seen.add(in.readObject());
            try {
                in.readInt();
            } catch (EOFException e) {
                seen.add("EOF");
            }
            seen.add(in.read());
            try {
                in.readObject();
            } catch (OptionalDataException e) {
                seen.add(e.eof);
            }
        }
    }

    /**
     * Writes an int plus extra objects but reads only the int, so the stream must skip the rest
     * after readExternal returns.
     */
    public static class LessExt implements Externalizable
    {
        int n = 1;

        public LessExt()
        {
        }

        /** Sent first in data left unread, then referred to by ReadsLess.then. */
        static final ValueReadTest.Node UNREAD = new ValueReadTest.Node("a");

        static {
            // Links a second node that the test reaches later through ReadsLess.then, although the
            // first node was only sent inside skipped data.
            UNREAD.next = new ValueReadTest.Node("b");
        }

        /** Data the readers below leave unread: a string, values nested two deep, a null, an indirection. */
        static void writeUnread(ObjectOutput out) throws IOException
        {
            out.writeObject("s");
            out.writeObject(UNREAD);
            out.writeObject(null);
            // ReadsLess.then refers to this node once more after all the skipped data, so the
            // reader must keep values it skipped rather than discard them.
            out.writeObject(UNREAD);
        }

        public void writeExternal(ObjectOutput out) throws IOException
        {
            out.writeInt(n);
            writeUnread(out);
        }

        public void readExternal(ObjectInput in) throws IOException
        {
            n = in.readInt();
        }
    }

    /**
     * Sends the same unread data through writeObject after the default fields, with a reader that
     * takes only the fields.
     */
    public static class LessRead implements Serializable
    {
        int n;

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
            LessExt.writeUnread(out);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
        }
    }

    /**
     * Places both unread cases ahead of a string and a node first sent in skipped data; the test
     * checks all four fields.
     */
    public static class ReadsLess implements Serializable
    {
        LessExt ext = new LessExt();
        LessRead obj = new LessRead();
        String tail = "tail";
        ValueReadTest.Node then = LessExt.UNREAD;
    }

    /** Writes v with the writeObject methods in writeMode, reads it with readObject in readMode. */
    private static Object read(String writeMode, String readMode, Serializable v) throws Exception
    {
        // writeObject reads mode during Cdr.write, so mode must be set before writing and switched
        // before reading.
        mode = writeMode;
        byte[] bytes = Cdr.write(v);
        mode = readMode;
        seen.clear();
        return Cdr.read(bytes);
    }

    private static Object read(String m, Serializable v) throws Exception
    {
        return read(m, m, v);
    }

    /**
     * A read that succeeds is itself a test failure; otherwise the MARSHAL's cause is returned so
     * tests can check its type or message.
     */
    private static Throwable failure(String writeMode, String readMode, Serializable v) throws Exception
    {
        try {
            read(writeMode, readMode, v);
        } catch (MARSHAL e) {
            return e.getCause();
        }
        throw new AssertionError("read did not fail");
    }

    @Test
    public void readsCustomDataAfterDefaultFields() throws Exception
    {
        for (String m : new String[] { "", "fields" }) {
            Custom c = (Custom) read(m, new Custom());
            assertEquals(5, c.a);
            assertEquals("x", c.s);
            assertEquals(Arrays.asList("in", "custom"), c.extra);
            // In fields mode seen starts with the defaulted result, true; with defaultReadObject
            // only the int and the string are recorded.
            assertEquals(m.equals("") ? Arrays.asList(99, "utf") : Arrays.asList(true, 99, "utf"), seen);
        }
        ArrayList<Object> list = new ArrayList<Object>(Arrays.asList("a", 1, null));
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("list", list);
        // A map that contains itself checks that a cycle through a library class reads back as the
        // same object.
        map.put("self", map);
        HashMap<?, ?> r = (HashMap<?, ?>) read("", map);
        assertEquals(list, r.get("list"));
        assertSame(r, r.get("self"));
    }

    @Test
    public void customDataLeftUnreadIsSkippedAndItsValuesKept() throws Exception
    {
        ReadsLess v = new ReadsLess();
        v.ext.n = 12;
        v.obj.n = 13;
        ReadsLess r = (ReadsLess) Cdr.roundTrip(v);
        assertEquals(12, r.ext.n);
        assertEquals(13, r.obj.n);
        assertEquals("tail", r.tail);
        assertEquals("b", r.then.next.name);
    }

    @Test
    public void missingDefaultDataIsAnError() throws Exception
    {
        // A reader that expects default fields fails with StreamCorruptedException on data sent
        // without them, whether it uses defaultReadObject or readFields.
        assertTrue(failure("noDefault", "", new Custom()) instanceof StreamCorruptedException);
        assertTrue(failure("noDefault", "fields", new Custom()) instanceof StreamCorruptedException);
        assertEquals("No default data sent", failure("", "", new NoReader()).getMessage());
    }

    @Test
    public void primitivesBeforeDefaultDataNeedTheSuppressFlag() throws Exception
    {
        assertTrue(failure("", "", new Early()) instanceof StreamCorruptedException);
        // The flag is static, so finally resets it for the other tests.
        com.ibm.rmi.corba.ORB.suppressDefaultWriteObjectException = true;
        try {
            // the default field is read as the int it is
            assertEquals(-8, ((Early) read("", new Early())).a);
        } finally {
            com.ibm.rmi.corba.ORB.suppressDefaultWriteObjectException = false;
        }
    }

    @Test
    public void everyReadMethodReadsItsCdrForm() throws Exception
    {
        read("", new Primitives());
        // read() returns 200, a value no signed byte holds; read into an array gives its count 3,
        // and skipBytes gives 2.
        assertEquals(Arrays.asList(200, 3, "[1, 2, 3]", "[4, 5]", true, (byte) -7, '\u0416', (short) -2, 250, 65000,
                                   -3, 1L << 40, 0.5f, -0.25, "end", 2, 6), seen);
    }

    @Test
    public void validationsRunAfterTheReadByPriority() throws Exception
    {
        read("", new Validated());
        // "read" comes first, so the validations run after readObject returns, and priority 10
        // runs before priority 5.
        assertEquals(Arrays.asList("read", 10, 5), seen);
        assertTrue(failure("fail", "fail", new Validated()) instanceof InvalidObjectException);
        try {
            // Outside any readObject there is no active read, so registering throws
            // NotActiveException.
            new IIOPInputStream().registerValidation(() -> { }, 1);
            fail();
        } catch (NotActiveException expected) {
        }
    }

    @Test
    public void format2CustomDataIsANestedValue() throws Exception
    {
        // The nested custom value holds the int 7, the wide string and a null object, which are
        // exactly what Format2.readObject reads before its reads past the end.
        EncoderOutputStream os = new EncoderOutputStream();
        Cdr.writeValueTag(os, 0x7fffff0a, RepositoryId.createForAnyType(Format2.class, false, (short) 0, (short) 0));
        os.write_long(8);
        os.write_octet_array(new byte[] { 2, 1, 0, 0 }, 0, 4); // format 2, default data sent
        os.write_long(41);                                      // field a
        Cdr.writeValueTag(os, 0x7fffff0a, "RMI:org.omg.custom.Format2:0000000000000000");
        os.write_long(15);
        os.write_long(7);
        Cdr.writeWString(os, "two");
        os.write_octet((byte) 0);                               // the object is a value:
        os.write_long(0);                                       // null
        os.write_long(-2);
        os.write_long(-1);
        mode = "";
        seen.clear();
        Format2 f = (Format2) Cdr.read(os.getByteBuffer().toByteArray());
        assertEquals(41, f.a);
        // After the three values, readInt hits EOF, read returns -1, and readObject's
        // OptionalDataException has eof set.
        assertEquals(Arrays.asList(7, "two", null, "EOF", -1, true), seen);
    }
}
