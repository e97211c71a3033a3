/*
 * Feeds hand-built schema-enabled streams to an EncoderInputStream and checks the values read.
 * Helpers write zigzag varints, wide-string values and repository IDs. rec() and custLevel() lay
 * out a Rec and a Cust class level that several tests reuse. read() turns the bytes into a stream
 * with schema mode on and an optional code base. The tests cover superclass levels, arrays with a
 * null, custom readObject data in a nested value, nested custom reads that must stop at their own
 * level, and reading through the sender's description.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.Cdr;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.RepositoryId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Test;

/**
 * Schema-enabled streams, built by hand: ints and longs of values as varints, custom data in a
 * nested value.
 */
public class SchemaStreamTest
{
    public static class Base implements Serializable
    {
        long id;
    }

    /**
     * Its stream holds the Base level's id before Rec's own fields, as rec() writes it.
     */
    public static class Rec extends Base
    {
        int n;
        String name;
        Base other;
    }

    /**
     * a is sent as default data; b and o are transient and come only from the custom data.
     */
    public static class Cust implements Serializable
    {
        int a;
        transient int b;
        transient Object o;

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            b = in.readInt();
            o = in.readObject();
        }
    }

    /**
     * z follows Cust's whole level, custom data included, so Cust's reads must not run into it.
     */
    public static class Sub extends Cust
    {
        int z;
    }

    /**
     * Reads a value field by default, then an int from custom data.
     */
    public static class Linked implements Serializable
    {
        Base base;
        transient int b;

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            b = in.readInt();
        }
    }

    /**
     * Holds both custom classes and a string after them, so any read that overruns its level
     * breaks a later field.
     */
    public static class Holder implements Serializable
    {
        Cust c;
        Linked l;
        String s;
    }

    /**
     * Repository ID for c as computed in this process.
     */
    private static String id(Class c)
    {
        return RepositoryId.createForAnyType(c, false, (short) 0, (short) 0);
    }

    /**
     * Zigzag-encodes v, low 7 bits first, setting the high bit while more bytes follow. 150
     * becomes 300, written as 0xac then 0x02; -5 becomes 9, written as one byte.
     */
    private static void varint(EncoderOutputStream os, long v)
    {
        long z = (v << 1) ^ (v >> 63);
        do {
            os.write_octet((byte) ((z & 0x7f) | (z > 0x7f ? 0x80 : 0)));
            z >>>= 7;
        } while (z != 0);
    }

    /**
     * Writes a string field's value: a value tag with the wide-string repository ID, then the wide
     * string.
     */
    private static void string(EncoderOutputStream os, String s)
    {
        Cdr.writeValueTag(os, 0x7fffff02, RepositoryId.WSTRING_VALUE_ID);
        Cdr.writeWString(os, s);
    }

    private static Object read(EncoderOutputStream os, CodeBase codeBase)
    {
        byte[] bytes = os.getByteBuffer().toByteArray();
        EncoderInputStream in = new EncoderInputStream(null, bytes, bytes.length);
        in.setSchemaEnabled(true);
        in.setFVDCodeBase(codeBase);
        return in.read_value();
    }

    /** A Rec: the Base level (id), then n, name and other, which is a Base. */
    private static EncoderOutputStream rec()
    {
        EncoderOutputStream os = new EncoderOutputStream();
        Cdr.writeValueTag(os, 0x7fffff02, id(Rec.class));
        // -300000000000 is outside int range, so the long id must be read as a full varint.
        varint(os, -300000000000L);
        varint(os, 150);
        string(os, "rec");
        // other is written inline as a Base value, not as a Rec.
        Cdr.writeValueTag(os, 0x7fffff02, id(Base.class));
        varint(os, 2);
        return os;
    }

    private static void checkRec(Rec r)
    {
        assertEquals(-300000000000L, r.id);
        assertEquals(150, r.n);
        assertEquals("rec", r.name);
        assertEquals(2, r.other.id);
    }

    @Test
    public void readsFieldsAndSuperclassLevels()
    {
        checkRec((Rec) read(rec(), null));
    }

    @Test
    public void readsArrays()
    {
        EncoderOutputStream os = new EncoderOutputStream();
        // Length 2 as a varint, then one Base element, then a zero long that reads as the null
        // second element.
        Cdr.writeValueTag(os, 0x7fffff02, id(Base[].class));
        varint(os, 2);
        Cdr.writeValueTag(os, 0x7fffff02, id(Base.class));
        varint(os, 9);
        os.write_long(0);
        Base[] r = (Base[]) read(os, null);
        assertEquals(9, r[0].id);
        assertNull(r[1]);
    }

    /** Cust's class level, nested at level 1: default data, then custom data in a nested value. */
    private static void custLevel(EncoderOutputStream os)
    {
        os.write_long(3);
        os.write_octet((byte) 1);        // format
        os.write_octet((byte) 1);        // default data sent
        varint(os, -5);                  // a
        // The custom data opens a nested value whose int 77 and object, a Base with id 3, are what
        // Cust.readObject reads.
        Cdr.writeValueTag(os, 0x7fffff0a, "RMI:org.omg.custom.Cust:0000000000000000");
        os.write_long(4);
        os.write_long(77);               // readInt
        os.write_long(1);
        os.write_octet((byte) 0);        // readObject: a value
        Cdr.writeValueTag(os, 0x7fffff0a, id(Base.class));
        os.write_long(1);
        varint(os, 3);                   // its id
        os.write_long(-3);
        os.write_long(-2);
    }

    private static void checkCust(Cust c)
    {
        assertEquals(-5, c.a);
        assertEquals(77, c.b);
        assertEquals(3, ((Base) c.o).id);
    }

    @Test
    public void readsCustomDataInANestedValue()
    {
        EncoderOutputStream os = new EncoderOutputStream();
        Cdr.writeValueTag(os, 0x7fffff0a, id(Cust.class));
        custLevel(os);
        os.write_long(-1);
        checkCust((Cust) read(os, null));
    }

    @Test
    public void nestedCustomReadsStopAtTheirOwnLevel()
    {
        EncoderOutputStream os = new EncoderOutputStream();
        Cdr.writeValueTag(os, 0x7fffff0a, id(Sub.class));
        custLevel(os);
        os.write_long(1);
        varint(os, 6);                   // z
        os.write_long(-1);
        Sub sub = (Sub) read(os, null);
        checkCust(sub);
        assertEquals(6, sub.z);

        // Holder: Cust first, then Linked, whose default field base is a nested Base value, then
        // the string, which must land in s.
        os = new EncoderOutputStream();
        Cdr.writeValueTag(os, 0x7fffff02, id(Holder.class));
        Cdr.writeValueTag(os, 0x7fffff0a, id(Cust.class));
        custLevel(os);
        os.write_long(-1);
        Cdr.writeValueTag(os, 0x7fffff0a, id(Linked.class));
        os.write_long(2);
        os.write_octet((byte) 1);
        os.write_octet((byte) 1);
        Cdr.writeValueTag(os, 0x7fffff0a, id(Base.class));
        os.write_long(1);
        varint(os, 4);                   // base
        os.write_long(-2);
        // Linked's custom data holds only the int 8.
        Cdr.writeValueTag(os, 0x7fffff0a, "RMI:org.omg.custom.Linked:0000000000000000");
        os.write_long(4);
        os.write_long(8);                // readInt
        os.write_long(-2);
        os.write_long(-1);
        string(os, "after");
        Holder h = (Holder) read(os, null);
        checkCust(h.c);
        assertEquals(4, h.l.base.id);
        assertEquals(8, h.l.b);
        assertEquals("after", h.s);
    }

    @Test
    public void readsThroughTheSenderDescription()
    {
        // Reading through FVDCodeBaseImpl must give the same Rec as the plain schema read; the
        // static flag is cleared in finally.
        IIOPInputStream.setTestFVDFlag(true);
        try {
            checkRec((Rec) read(rec(), new FVDCodeBaseImpl()));
        } finally {
            IIOPInputStream.setTestFVDFlag(false);
        }
    }
}
