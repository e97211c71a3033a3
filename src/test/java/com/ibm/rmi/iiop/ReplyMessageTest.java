/*
 * Tests that ReplyMessage headers and bodies survive a write and a read on GIOP 1.1 and 1.2. They
 * also check how each reply status decodes its body, which broken or unbuildable exceptions are
 * rejected or replaced, Java serialization of replies, and the message contexts built from written
 * bytes. Nearly every test goes through roundTrip: it writes the header and a test-supplied body
 * into one EncoderOutputStream, skips the 12-byte message header, and reads a fresh ReplyMessage
 * built with the same version. The serial filter from TestFilter is process-wide, so installing it
 * in one test affects any test that runs after it.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;
import static com.ibm.rmi.Cdr.writeString;

import com.ibm.rmi.Cdr;
import com.ibm.rmi.IOR;
import com.ibm.rmi.ServiceContext;
import com.ibm.rmi.TestFilter;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;

public class ReplyMessageTest
{
    /**
     * A user exception the reader can rebuild from its RMI repository id; the String constructor
     * is what its instances are built with here.
     */
    public static class AccountException extends Exception
    {
        public AccountException(String message)
        {
            super(message);
        }
    }

    /**
     * Its simple name starts with "Rejected", so the filter installed by TestFilter refuses it,
     * and the reply must fall back to UnknownUserException.
     */
    public static class RejectedException extends Exception
    {
    }

    /**
     * Service context id 5 with three data bytes, looked up again by that id after the read.
     */
    private static final ServiceContext CTX = new ServiceContext(5, new byte[] { 1, 2, 3 });

    /**
     * Writes a minimal IOR: the type id, a profile count of 1, one profile with tag 0, then its
     * data as a length of 3 and the bytes 9, 8, 7 that the forward tests compare.
     */
    static void writeIOR(EncoderOutputStream os, String typeId)
    {
        writeString(os, typeId);
        os.write_long(1);
        os.write_long(0);
        os.write_long(3);
        os.write_octet_array(new byte[] { 9, 8, 7 }, 0, 3);
    }

    /** Writes a reply and its body, then reads the header back into a new ReplyMessage. */
    static ReplyMessage roundTrip(int minor, ServiceContext[] scs, int status, Consumer<EncoderOutputStream> body)
    {
        EncoderOutputStream os = new EncoderOutputStream();
        ReplyMessage reply = new ReplyMessage(scs, 42, status, (byte) 1, (byte) minor);
        // The header is written with mode 0; the assertion below checks that write leaves the
        // caller's mode as it found it.
        os.setMode((byte) 0);
        reply.write(os);
        assertEquals("caller's byte order kept", 0, os.getMode());
        // The body is written with mode 1, whatever mode the header used.
        os.setMode((byte) 1);
        body.accept(os);
        byte[] bytes = os.getByteBuffer().toByteArray();
        EncoderInputStream in = new EncoderInputStream(null, bytes, bytes.length);
        // Skips the 12-byte GIOP message header ("GIOP", version, flags, size), because
        // ReplyMessage.read starts at the reply header.
        in.read_octet_array(new byte[12], 0, 12);
        ReplyMessage read = new ReplyMessage((byte) 1, (byte) minor);
        read.read(in);
        return read;
    }

    @Test
    public void headerRoundTripsOnEveryVersion()
    {
        // Covers both GIOP 1.1 and 1.2, with no contexts and with one.
        for (int minor = 1; minor <= 2; minor++) {
            for (ServiceContext[] scs : new ServiceContext[][] { null, { CTX } }) {
                ReplyMessage read = roundTrip(minor, scs, ReplyMessage.NO_EXCEPTION, os -> os.write_long(99));
                assertEquals(42, read.getRequestId());
                assertEquals(ReplyMessage.NO_EXCEPTION, read.getReplyStatus());
                // Whatever the header length, the body must start on an 8-byte boundary.
                assertEquals("body on 8, GIOP 1." + minor, 0, read.getBodyOffset() % 8);
                ServiceContext got = (ServiceContext) read.getServiceContext(5);
                if (scs == null) {
                    assertNull(got);
                } else {
                    assertArrayEquals(CTX.getContextData(), got.getContextData());
                    // pre-1.2 headers with contexts need a padding context to start the body on 8
                    assertEquals(minor < 2 ? 2 : 1, read.getServiceContextList().length);
                }
            }
        }
    }

    @Test
    public void eachStatusReadsItsData()
    {
        for (int minor = 1; minor <= 2; minor++) {
            ReplyMessage sys = roundTrip(minor, null, ReplyMessage.SYSTEM_EXCEPTION, os -> {
                writeString(os, "IDL:omg.org/CORBA/BAD_PARAM:1.0");
                os.write_long(17);
                os.write_long(CompletionStatus._COMPLETED_MAYBE);
            });
            SystemException ex = sys.getSystemException();
            assertEquals(BAD_PARAM.class, ex.getClass());
            assertEquals(17, ex.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, ex.completed);

            String id = RepositoryId.createForAnyType(AccountException.class, false, (short) 0, (short) 0);
            ReplyMessage usr = roundTrip(minor, null, ReplyMessage.USER_EXCEPTION, os -> writeString(os, id));
            assertEquals(id, usr.getExceptionId());
            assertEquals(AccountException.class, usr.getUserException().getClass());

            // Status 4 exists only from GIOP 1.2 on; it must read back as LOCATION_FORWARD, like
            // status 3.
            int[] forwards = minor < 2 ? new int[] { 3 } : new int[] { 3, 4 };
            for (int status : forwards) {
                ReplyMessage fwd = roundTrip(minor, null, status, os -> writeIOR(os, "IDL:Bank:1.0"));
                assertEquals(ReplyMessage.LOCATION_FORWARD, fwd.getReplyStatus());
                assertEquals("IDL:Bank:1.0", fwd.getIOR().getTypeId());
                assertArrayEquals(new byte[] { 9, 8, 7 }, fwd.getIOR().getProfiles()[0].profile_data);
            }

            ReplyMessage addr = roundTrip(minor, null, ReplyMessage.NEEDS_ADDRESSING_MODE,
                                          os -> os.write_octet_array(new byte[] { 0, 2 }, 0, 2));
            assertTrue(addr.needsReAddressing());
            assertEquals(2, addr.getAddressingDisposition());
        }
    }

    @Test
    public void malformedHeadersAreRejected()
    {
        // The bytes after the 12-byte header are all zero apart from 0x7f at index 12.
        byte[] bytes = new byte[32];
        bytes[12] = 0x7f; // a context count far beyond the stream
        EncoderInputStream in = new EncoderInputStream(null, bytes, bytes.length);
        in.read_octet_array(new byte[12], 0, 12);
        try {
            new ReplyMessage((byte) 1, (byte) 0).read(in);
            fail();
        } catch (MARSHAL expected) {
        }
        // Completion status 3 is outside the 0..2 that CompletionStatus defines, so building the
        // system exception must fail with INTERNAL.
        try {
            roundTrip(2, null, ReplyMessage.SYSTEM_EXCEPTION, os -> {
                writeString(os, "IDL:omg.org/CORBA/BAD_PARAM:1.0");
                os.write_long(1);
                os.write_long(3);
            });
            fail();
        } catch (INTERNAL expected) {
        }
    }

    @Test
    public void systemExceptionTakesTheMessageOfContext14()
    {
        EncoderOutputStream enc = new EncoderOutputStream();
        // Context 14 (the ExceptionDetailMessage) holds an encapsulation: a leading octet 0, then
        // the message as a wstring.
        enc.write_octet((byte) 0);
        Cdr.writeWString(enc, "no access");
        ServiceContext[] scs = { new ServiceContext(14, enc.getByteBuffer().toByteArray()) };
        ReplyMessage reply = roundTrip(2, scs, ReplyMessage.SYSTEM_EXCEPTION, os -> {
            writeString(os, "IDL:omg.org/CORBA/NO_PERMISSION:1.0");
            os.write_long(3);
            os.write_long(CompletionStatus._COMPLETED_YES);
        });
        assertEquals("no access", reply.getSystemException().getMessage());
        // The system exception is built once and cached, so each call returns the same instance.
        assertSame(reply.getSystemException(), reply.getSystemException());

        // An unknown CORBA exception name and a class that is no SystemException both become
        // UNKNOWN, keeping minor code 8.
        for (String id : new String[] { "IDL:omg.org/CORBA/NoSuchThing:1.0", "IDL:java/util/ArrayList:1.0" }) {
            SystemException ex = roundTrip(1, null, ReplyMessage.SYSTEM_EXCEPTION, os -> {
                writeString(os, id);
                os.write_long(8);
                os.write_long(CompletionStatus._COMPLETED_NO);
            }).getSystemException();
            assertEquals(UNKNOWN.class, ex.getClass());
            assertEquals(8, ex.minor);
        }
    }

    @Test
    public void userExceptionsThatCannotBeBuiltAreUnknown()
    {
        // Sets the process-wide filter that refuses RejectedException.
        TestFilter.install();
        // ArrayList is not an exception at all, so it cannot be built as a user exception.
        for (Class c : new Class[] { RejectedException.class, java.util.ArrayList.class }) {
            String id = RepositoryId.createForAnyType(c, false, (short) 0, (short) 0);
            ReplyMessage reply = roundTrip(2, null, ReplyMessage.USER_EXCEPTION, os -> writeString(os, id));
            assertEquals(UnknownUserException.class, reply.getUserException().getClass());
        }
        // RepositoryId turns this id into no.SuchEx; when that fails to load it retries
        // no.SuchException, and when both are missing the reply gives UnknownUserException.
        ReplyMessage reply = roundTrip(2, null, ReplyMessage.USER_EXCEPTION, os -> writeString(os, "IDL:no/SuchEx:1.0"));
        assertEquals(UnknownUserException.class, reply.getUserException().getClass());
    }

    @Test
    public void externalizedRepliesRestoreEveryStatus() throws Exception
    {
        String userId = RepositoryId.createForAnyType(AccountException.class, false, (short) 0, (short) 0);
        // One reply per status 0, 1, 2, 3 and 5, each with the body that status needs, so every
        // status's fields go through Java serialization.
        ReplyMessage[] replies = {
            roundTrip(2, new ServiceContext[] { CTX }, 0, os -> { }),
            roundTrip(2, null, 1, os -> writeString(os, userId)),
            roundTrip(2, null, 2, os -> {
                writeString(os, "IDL:omg.org/CORBA/BAD_PARAM:1.0");
                os.write_long(4);
                os.write_long(1);
            }),
            roundTrip(2, null, 3, os -> writeIOR(os, "IDL:Bank:1.0")),
            roundTrip(2, null, 5, os -> os.write_octet_array(new byte[] { 0, 1 }, 0, 2)),
        };
        for (ReplyMessage r : replies) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(r);
            }
            ReplyMessage back = (ReplyMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            assertEquals(r.getRequestId(), back.getRequestId());
            assertEquals(r.getReplyStatus(), back.getReplyStatus());
            assertEquals(r.getExceptionId(), back.getExceptionId());
            assertEquals(r.getAddressingDisposition(), back.getAddressingDisposition());
            assertEquals(r.needsReAddressing(), back.needsReAddressing());
            // The service context lists are compared only for being present or absent.
            assertEquals(r.getServiceContextList() == null, back.getServiceContextList() == null);
            // Status 2 is a system exception: its class and minor code must be rebuilt after
            // deserialization.
            if (r.getReplyStatus() == 2) {
                assertEquals(BAD_PARAM.class, back.getSystemException().getClass());
                assertEquals(4, back.getSystemException().minor);
            }
            if (r.getReplyStatus() == 1)
                assertEquals(AccountException.class, back.getUserException().getClass());
            IOR ior = r.getIOR();
            if (ior != null) {
                assertEquals(ior.getTypeId(), back.getIOR().getTypeId());
                assertArrayEquals(ior.getProfiles()[0].profile_data, back.getIOR().getProfiles()[0].profile_data);
            }
        }
    }

    @Test
    public void messageContextsHoldTheMessageAndItsBytes() throws Exception
    {
        // Request id 3, status 0, GIOP 1.2, with no service contexts.
        ReplyMessage reply = new ReplyMessage(null, 3, 0, (byte) 1, (byte) 2);
        EncoderOutputStream os = new EncoderOutputStream();
        reply.write(os);
        // A 4-byte body, so the whole message stays small.
        os.write_long(5);
        GIOPReplyContext ctx = (GIOPReplyContext) reply.flushToMessageContext(os.getByteBuffer());
        assertSame(reply, ctx.getMessage());
        byte[] bytes = ctx.getBytes();
        assertEquals("GIOP", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
        // The size field counts everything after the 12-byte header; the message is small enough
        // that the size fits in byte 11.
        assertEquals(bytes.length - 12, bytes[11]);

        // The body offset set here must be carried into the context built from the buffers.
        reply.setBodyOffset(24);
        // The same bytes split over two buffers at index 10; createMessageContext must join them
        // back into one identical array.
        WsByteBuffer first = () -> java.nio.ByteBuffer.wrap(bytes, 0, 10);
        WsByteBuffer rest = () -> java.nio.ByteBuffer.wrap(bytes, 10, bytes.length - 10);
        GIOPReplyContext zero = (GIOPReplyContext) reply.createMessageContext(new WsByteBuffer[] { first, rest });
        assertSame(reply, zero.getMessage());
        assertArrayEquals(bytes, zero.getBytes());
        assertEquals(24, zero.getBodyOffset());
    }
}
