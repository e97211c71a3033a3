/*
 * Tests reading values whose class differs between sender and receiver. SENDER is source for the
 * sender's versions; it is compiled once into a temporary directory and loaded by an isolated
 * URLClassLoader. SENDER_CODEBASE describes a sender class by running FVDCodeBaseImpl with that
 * loader as context loader. The tests serialize sender objects with Cdr.write and read them
 * through an EncoderInputStream given a code base. They check that unknown fields are skipped,
 * local-only fields keep their defaults, sender-only classes need truncatable descriptions, and
 * mismatched descriptions fail.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.Cdr;
import com.ibm.rmi.iiop.EncoderInputStream;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ValueMember;

public class EvolvedClassTest
{
    /** The sender's versions of the classes below, and classes only the sender has. */
    private static final String SENDER = "package com.ibm.rmi.io;\n"
        + "public class EvolvedClassTest {\n"
        + "  public static class Evolving implements java.io.Serializable {\n"
        + "    private static final long serialVersionUID = 1L;\n"
        + "    int kept = 7; double senderOnly = 2; Object senderObj = 3; String text = \"t\";\n"
        + "    java.util.List<String> senderList = new java.util.ArrayList<>(java.util.List.of(\"x\")); }\n"
        + "  public static class OtherSuid implements java.io.Serializable {\n"
        + "    private static final long serialVersionUID = 2L; int kept; }\n"
        + "  public static class Same implements java.io.Serializable { int n = 4; }\n"
        + "  public static class SenderOnly extends Same { long m = 5; }\n"
        + "  public static class SenderCustom extends Same {\n"
        + "    private void writeObject(java.io.ObjectOutputStream o) throws java.io.IOException { o.defaultWriteObject(); } }\n"
        + "  public static class Box implements java.io.Serializable {\n"
        + "    private static final long serialVersionUID = 1L; public Object item; int after = 9; }\n"
        + "}\n";

    /**
     * Receiver's version, with the same serialVersionUID as the sender's. It keeps kept and text,
     * lacks senderOnly, senderObj and senderList, and adds localOnly.
     */
    public static class Evolving implements Serializable
    {
        private static final long serialVersionUID = 1L;
        int kept;
        long localOnly;
        String text;
    }

    /**
     * Differs from the sender's class only in serialVersionUID (1 here, 2 there), which the read
     * rejects as mismatched.
     */
    public static class OtherSuid implements Serializable
    {
        private static final long serialVersionUID = 1L;
        int kept;
    }

    public static class Same implements Serializable
    {
        int n = 4;
    }

    /**
     * Exists only on the receiving side; it is read with a description of its own class to compare
     * against the plain path.
     */
    public static class Plain extends Same
    {
        int[] arr = { 1, 2 };
        String s = "s";
        Object o = 6L;
        Same same = new Same();
    }

    /**
     * The sender's Box sets after to 9 and holds an object of a sender-only class in item.
     */
    public static class Box implements Serializable
    {
        private static final long serialVersionUID = 1L;
        Object item;
        int after;
    }

    /**
     * Set once by compileSender and read by SENDER_CODEBASE on each call.
     */
    private static ClassLoader sender;

    /** The sender's own description of its classes. */
    private static final CodeBase SENDER_CODEBASE = id -> {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        // Swaps in the sender's loader only around the meta call, and restores the old one even if
        // meta throws.
        t.setContextClassLoader(sender);
        try {
            return new FVDCodeBaseImpl().meta(id);
        } finally {
            t.setContextClassLoader(old);
        }
    };

    @BeforeClass
    public static void compileSender() throws Exception
    {
        // The file is named EvolvedClassTest.java because the source declares a public class of
        // that name; -proc:none turns off annotation processing, and a return of 0 means it
        // compiled.
        Path dir = Files.createTempDirectory("sender");
        Path src = dir.resolve("EvolvedClassTest.java");
        Files.writeString(src, SENDER);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", dir.toString(), src.toString()));
        // A null parent delegates only to the bootstrap loader, so the sender's same-named classes
        // load instead of the receiver's.
        sender = new URLClassLoader(new URL[] { dir.toUri().toURL() }, null);
        org.omg.CORBA.ORB.init(); // the TypeCode factory, made before the sender's loader is in use
    }

    private static Serializable senderObject(String name) throws Exception
    {
        // The classes are nested, so their binary names join with $.
        return (Serializable) sender.loadClass("com.ibm.rmi.io.EvolvedClassTest$" + name).getDeclaredConstructor().newInstance();
    }

    private static Object read(byte[] bytes, CodeBase codeBase)
    {
        EncoderInputStream in = new EncoderInputStream(null, bytes, bytes.length);
        // The code base is set before reading so that a value can be read against the sender's
        // description.
        in.setFVDCodeBase(codeBase);
        return in.read_value();
    }

    /** A box holding the sender-only object name; its description marked truncatable or not. */
    private static Object readBoxed(String name, boolean truncatable) throws Exception
    {
        Serializable box = senderObject("Box");
        box.getClass().getDeclaredField("item").set(box, senderObject(name));
        // Wraps the sender's description and overrides only is_truncatable, so the same class can
        // be tried both ways.
        CodeBase marked = id -> {
            FullValueDescription fvd = SENDER_CODEBASE.meta(id);
            fvd.is_truncatable = truncatable;
            return fvd;
        };
        return read(Cdr.write(box), marked);
    }

    private static Throwable failure(byte[] bytes, CodeBase codeBase)
    {
        try {
            read(bytes, codeBase);
        } catch (MARSHAL e) {
            // The reader wraps its exception in MARSHAL, and the cause carries the message the
            // tests check.
            return e.getCause();
        }
        throw new AssertionError("read did not fail");
    }

    @Test
    public void senderDescriptionReadsLikeThePlainPath() throws Exception
    {
        // The flag is static state, so finally clears it whatever the outcome.
        IIOPInputStream.setTestFVDFlag(true);
        try {
            Plain p = (Plain) read(Cdr.write(new Plain()), new FVDCodeBaseImpl());
            assertArrayEquals(new int[] { 1, 2 }, p.arr);
            assertEquals("s", p.s);
            assertEquals(6L, p.o);
            assertEquals(4, p.n);
            assertEquals(4, p.same.n);
        } finally {
            IIOPInputStream.setTestFVDFlag(false);
        }
    }

    @Test
    public void evolvedClassSkipsUnknownFieldsAndKeepsMissingOnes() throws Exception
    {
        for (boolean portable : new boolean[] { false, true }) {
            // Runs the default path and then the portable path; usePortableInterface is static, so
            // it is reset after each pass.
            IIOPInputStream.usePortableInterface = portable;
            try {
                Evolving e = (Evolving) read(Cdr.write(senderObject("Evolving")), SENDER_CODEBASE);
                assertEquals(7, e.kept);
                assertEquals("t", e.text);
                // localOnly is absent from the sender's data, so it keeps its default of 0.
                assertEquals(0, e.localOnly);
            } finally {
                IIOPInputStream.usePortableInterface = false;
            }
        }
    }

    @Test
    public void senderOnlyClassesNeedTruncatableDescriptions() throws Exception
    {
        // Truncatable: the unknown item is dropped to null, and reading continues on to after.
        Box box = (Box) readBoxed("SenderOnly", true);
        assertNull(box.item);
        assertEquals(9, box.after);
        // A description that is not truncatable, or a class with its own writeObject, makes the
        // read fail with NO_IMPLEMENT rather than MARSHAL.
        try {
            readBoxed("SenderOnly", false);
            fail();
        } catch (NO_IMPLEMENT expected) {
        }
        try {
            readBoxed("SenderCustom", true);
            fail();
        } catch (NO_IMPLEMENT expected) {
        }
    }

    @Test
    public void incompatibleDescriptionsFail() throws Exception
    {
        assertTrue(failure(Cdr.write(senderObject("OtherSuid")), SENDER_CODEBASE).getMessage().contains("Mismatched"));
        // With no code base the evolved class has no description, and the read fails with "No
        // sending context".
        assertEquals("No sending context", failure(Cdr.write(senderObject("Evolving")), null).getMessage());
        IIOPInputStream.setTestFVDFlag(true);
        try {
            // Builds a description with one segment of the repository ID replaced and no members,
            // for an Externalizable value; the read must fail as incompatible.
            CodeBase notExternalizable = id -> new FullValueDescription(id.replace(":0000000000000001:", ":1234567812345678:"), "",
                                                                        new ValueMember[0], false, false);
            Throwable t = failure(Cdr.write(new ValueReadTest.Ext()), notExternalizable);
            assertTrue(t instanceof IOException && t.getMessage().contains("incompatible"));
        } finally {
            IIOPInputStream.setTestFVDFlag(false);
        }
    }
}
