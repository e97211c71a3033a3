package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.IOR;
import com.ibm.rmi.io.IIOPInputStream;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.RepositoryId;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.IndirectionException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueInputStream;

/**
 * Reads CDR (GIOP 1.2 forms) from a byte array. Offsets count from the first byte given, and CDR
 * alignment is relative to it. Mode 1 is big-endian, 0 little-endian.
 * <p>
 * Values (CORBA 3.0 15.3.4): tag 0 is null; 0xffffffff and an offset is an indirection to an
 * earlier value; 0x7fffff00 to 0x7fffffff starts a value, with a codebase URL (bit 0x01), one
 * repository id or a list of them (bits 0x06) and chunking (bit 0x08). Chunked state comes in
 * chunks, each a positive length then its bytes; a nested value starts between chunks; an end tag
 * -n closes nesting level n and every deeper one. WStringValue boxes come back as Strings; for an
 * RMI value, {@link #fast_read_value(Class)} reads the header only and answers
 * {@link DataValueReader#PENDING_READ}, and the caller reads the body and ends the value with
 * {@link #post_fast_read_value(boolean)}.
 * <p>
 * On a collocated stream, the tag 0xfffffffe followed by a long n stands for the object at index
 * n of the caller's cross-reference map, handed back as a
 * {@link DataValueReader.COLLOCATED_REF_VALUE}.
 * <p>
 * On a schema-enabled stream, ints and longs of value fields and array lengths are varints
 * (zigzag, then seven bits an octet, low group first, high bit set on all but the last), custom
 * data always stands in a nested value, and before an object in custom data the current chunk is
 * ended. Everything else is encoded as on a plain stream.
 */
public class EncoderInputStream extends org.omg.CORBA_2_3.portable.InputStream
    implements ValueInputStream, PartnerVersion, EncoderInputHandler
{
    private static final int INDIRECTION_TAG = 0xffffffff;
    private static final int COLLOCATED_TAG = 0xfffffffe;
    /** The MARSHAL minor code for a read past the end of custom data. */
    public static final int NO_CUSTOM_DATA = 0x4f4d0008;

    private final org.omg.CORBA.ORB orb;
    private final byte[] buf;
    private final int size;
    private int pos;
    private int origin;
    private byte mode = 1;

    private final Map<Integer, Object> valueCache = new HashMap<Integer, Object>();
    private final Map<Integer, Object> headerCache = new HashMap<Integer, Object>();
    private final Map<Integer, TypeCode> typeCodeCache = new HashMap<Integer, TypeCode>();
    private int blockEnd = -1;
    private int chunkLevel;
    private int closedTo;
    private final ArrayDeque<Integer> customLevels = new ArrayDeque<Integer>();

    private String repositoryIDString;
    private Class valueClass;
    private int valueIndirection;
    private boolean prevIsChunked;

    private short partnerMajor;
    private short partnerMinor;
    private short partnerExtended;
    private Interop interop = Interop.NO_IBM_ORB;
    private boolean schemaEnabled;
    private CodeBase fvdCodeBase;
    private ClassLoader classLoader;
    private boolean oldSUID;
    private boolean isCollocated;
    private Map deepCopyMap;
    private HashMap serializedFieldsInfo;
    private ObjectStreamClass osc;
    private final CDRInputStream reader = new CDRInputStream();
    private IIOPInputStream ioInputStream;

    public EncoderInputStream(org.omg.CORBA.ORB orb, byte[] data, int length)
    {
        this.orb = orb;
        this.buf = data;
        this.size = length;
    }

    @Override
    public org.omg.CORBA.ORB orb()
    {
        return orb;
    }

    /** The ORB as the IIOP layer knows it, or null when the stream has another ORB. */
    public ORB getOrb()
    {
        return orb instanceof ORB ? (ORB) orb : null;
    }

    private org.omg.CORBA.ORB typeCodeOrb()
    {
        return orb != null ? orb : org.omg.CORBA.ORB.init();
    }

    public byte getMode()
    {
        return mode;
    }

    public void setMode(byte mode)
    {
        this.mode = mode;
    }

    /** Reads an encapsulation's byte-order octet (0 big-endian, 1 little-endian) and takes it. */
    public void consumeEndian()
    {
        mode = (byte) ((read_octet() & 1) == 0 ? 1 : 0);
    }

    public int getSize()
    {
        return size;
    }

    public int get_offset()
    {
        return pos;
    }

    public boolean isAtEnd()
    {
        return pos >= size;
    }

    @Override
    public int available() throws IOException
    {
        return size - pos;
    }

    public Object getReader()
    {
        return reader;
    }

    /** The ObjectInputStream over this stream, made when first asked for. */
    public IIOPInputStream getIOInputStream()
    {
        if (ioInputStream == null) {
            try {
                ioInputStream = new IIOPInputStream();
            } catch (IOException e) {
                MARSHAL m = new MARSHAL(e.getMessage());
                m.initCause(e);
                throw m;
            }
        }
        return ioInputStream;
    }

    /** Makes reader the ObjectInputStream over this stream and returns the one it replaces. */
    public IIOPInputStream setIOInputStream(IIOPInputStream reader)
    {
        IIOPInputStream previous = ioInputStream;
        ioInputStream = reader;
        return previous;
    }

    public short getPartnerMajor()
    {
        return partnerMajor;
    }

    public short getPartnerMinor()
    {
        return partnerMinor;
    }

    public short getPartnerExtended()
    {
        return partnerExtended;
    }

    public Interop getInterop()
    {
        return interop;
    }

    public boolean isSchemaEnabledForStream()
    {
        return schemaEnabled;
    }

    public void setSchemaEnabled(boolean schemaEnabled)
    {
        this.schemaEnabled = schemaEnabled;
    }

    /** The sender's CodeBase, which describes its classes. */
    public CodeBase getFVDCodeBase()
    {
        return fvdCodeBase;
    }

    public void setFVDCodeBase(CodeBase codeBase)
    {
        fvdCodeBase = codeBase;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public boolean getOldSUID()
    {
        return oldSUID;
    }

    public boolean getIsCollocated()
    {
        return isCollocated;
    }

    public void setIsCollocated(boolean collocated)
    {
        isCollocated = collocated;
    }

    public void setDeepCopyMap(Map map)
    {
        deepCopyMap = map;
    }

    public void setSerializedFieldsInfo(HashMap info)
    {
        serializedFieldsInfo = info;
    }

    /** The descriptor of the class the next value is expected to be of. */
    public ObjectStreamClass getOSC()
    {
        return osc;
    }

    public void setOSC(ObjectStreamClass osc)
    {
        this.osc = osc;
    }

    private int alignUp(int p, int align)
    {
        return origin + ((p - origin + align - 1) / align) * align;
    }

    /**
     * Aligns for n bytes and returns where they start. Inside a chunked value whose chunk is used
     * up, the next chunk is opened first; when none follows (an end tag or a value comes next),
     * the read fails with the minor code for the end of custom data, and nothing is consumed.
     */
    private int prepare(int align, int n)
    {
        if (blockEnd >= 0 && alignUp(pos, align) >= blockEnd) {
            int at = alignUp(pos, 4);
            int len = at + 4 <= size ? getInt(at) : 0;
            if (len <= 0 || len >= 0x7fffff00)
                throw new MARSHAL("No custom marshaled data present", NO_CUSTOM_DATA,
                                  CompletionStatus.COMPLETED_MAYBE);
            pos = at + 4;
            blockEnd = pos + len;
        }
        pos = alignUp(pos, align);
        if (pos + n > size)
            throw new MARSHAL("Read beyond end of stream at " + pos, 0x4942F89A, CompletionStatus.COMPLETED_MAYBE);
        int at = pos;
        pos += n;
        return at;
    }

    /** Aligns to the boundary, counted from origin, and opens the next chunk if one is due. */
    public void alignAndCheck(Aligner aligner, int n, int origin)
    {
        prepare(1, 0);
        pos = aligner.align(pos, origin);
    }

    private int getInt(int at)
    {
        int v = 0;
        for (int i = 0; i < 4; i++)
            v |= (buf[at + (mode == 1 ? i : 3 - i)] & 0xff) << (24 - 8 * i);
        return v;
    }

    private long getLong(int at)
    {
        long hi = getInt(at + (mode == 1 ? 0 : 4)) & 0xffffffffL;
        long lo = getInt(at + (mode == 1 ? 4 : 0)) & 0xffffffffL;
        return hi << 32 | lo;
    }

    public boolean read_boolean()
    {
        return buf[prepare(1, 1)] != 0;
    }

    public char read_char()
    {
        return (char) (buf[prepare(1, 1)] & 0xff);
    }

    /** A GIOP 1.2 wchar: its octet length, then UTF-16 in the stream's byte order. */
    public char read_wchar()
    {
        int len = read_octet();
        int at = prepare(1, len);
        if (len != 2)
            throw new MARSHAL("Bad wchar length " + len, 0x4942F8A4, CompletionStatus.COMPLETED_MAYBE);
        return mode == 1 ? (char) ((buf[at] & 0xff) << 8 | buf[at + 1] & 0xff)
                         : (char) ((buf[at + 1] & 0xff) << 8 | buf[at] & 0xff);
    }

    public byte read_octet()
    {
        return buf[prepare(1, 1)];
    }

    public short read_short()
    {
        int at = prepare(2, 2);
        return mode == 1 ? (short) ((buf[at] & 0xff) << 8 | buf[at + 1] & 0xff)
                         : (short) ((buf[at + 1] & 0xff) << 8 | buf[at] & 0xff);
    }

    public short read_ushort()
    {
        return read_short();
    }

    public int read_long()
    {
        return getInt(prepare(4, 4));
    }

    public int read_ulong()
    {
        return read_long();
    }

    public long read_longlong()
    {
        return getLong(prepare(8, 8));
    }

    public long read_ulonglong()
    {
        return read_longlong();
    }

    public float read_float()
    {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double()
    {
        return Double.longBitsToDouble(read_longlong());
    }

    public int read_longInVarint()
    {
        return (int) read_longlongInVarint();
    }

    public long read_longlongInVarint()
    {
        long r = 0;
        int shift = 0;
        byte b;
        do {
            b = read_octet();
            r |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return (r >>> 1) ^ -(r & 1);
    }

    public String read_string()
    {
        int len = read_long();
        if (len == 0)
            return "";
        int at = prepare(1, len);
        return new String(buf, at, len - 1, StandardCharsets.ISO_8859_1);
    }

    /** A GIOP 1.2 wstring: its length in octets, then UTF-16, by its byte order mark if any. */
    public String read_wstring()
    {
        int len = read_long();
        int at = prepare(1, len);
        if (len >= 2 && (buf[at] & 0xff) == 0xfe && (buf[at + 1] & 0xff) == 0xff)
            return new String(buf, at + 2, len - 2, StandardCharsets.UTF_16BE);
        if (len >= 2 && (buf[at] & 0xff) == 0xff && (buf[at + 1] & 0xff) == 0xfe)
            return new String(buf, at + 2, len - 2, StandardCharsets.UTF_16LE);
        return new String(buf, at, len, mode == 1 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_16LE);
    }

    /** The repository id at the head of a user exception body, left unread. */
    public String peekUserExceptionId()
    {
        int save = pos;
        String id = read_string();
        pos = save;
        return id;
    }

    public void read_boolean_array(boolean[] v, int off, int len)
    {
        for (int i = 0; i < len; i++)
            v[off + i] = read_boolean();
    }

    public void read_char_array(char[] v, int off, int len)
    {
        for (int i = 0; i < len; i++)
            v[off + i] = read_char();
    }

    public void read_wchar_array(char[] v, int off, int len)
    {
        for (int i = 0; i < len; i++)
            v[off + i] = read_wchar();
    }

    public void read_octet_array(byte[] v, int off, int len)
    {
        while (len > 0) {
            int at = prepare(1, 1);
            int n = blockEnd >= 0 ? Math.min(len, blockEnd - at) : len;
            if (at + n > size)
                throw new MARSHAL("Read beyond end of stream at " + at, 0x4942F89A, CompletionStatus.COMPLETED_MAYBE);
            System.arraycopy(buf, at, v, off, n);
            pos = at + n;
            off += n;
            len -= n;
        }
    }

    public void read_short_array(short[] v, int off, int len)
    {
        for (int i = 0; i < len; i++)
            v[off + i] = read_short();
    }

    public void read_ushort_array(short[] v, int off, int len)
    {
        read_short_array(v, off, len);
    }

    public void read_long_array(int[] v, int off, int len)
    {
        for (int i = 0; i < len; i++)
            v[off + i] = read_long();
    }

    public void read_ulong_array(int[] v, int off, int len)
    {
        read_long_array(v, off, len);
    }

    public void read_longlong_array(long[] v, int off, int len)
    {
        for (int i = 0; i < len; i++)
            v[off + i] = read_longlong();
    }

    public void read_ulonglong_array(long[] v, int off, int len)
    {
        read_longlong_array(v, off, len);
    }

    public void read_float_array(float[] v, int off, int len)
    {
        for (int i = 0; i < len; i++)
            v[off + i] = read_float();
    }

    public void read_double_array(double[] v, int off, int len)
    {
        for (int i = 0; i < len; i++)
            v[off + i] = read_double();
    }

    private IOR readIOR()
    {
        IOR ior = new IOR(orb);
        ior.read(this);
        return ior.isNull() ? null : ior;
    }

    /** An object reference over the IOR read; the null IOR gives null. */
    public org.omg.CORBA.Object read_Object()
    {
        final IOR ior = readIOR();
        if (ior == null)
            return null;
        ObjectImpl ref = new ObjectImpl()
        {
            public String[] _ids()
            {
                return new String[] { ior.getTypeId() };
            }
        };
        ref._set_delegate(ior.createDelegate());
        return ref;
    }

    /** A stub of the given class over the IOR read; the null IOR gives null. */
    @Override
    public org.omg.CORBA.Object read_Object(Class clz)
    {
        if (clz == null || clz.isInterface())
            return read_Object();
        IOR ior = readIOR();
        if (ior == null)
            return null;
        try {
            ObjectImpl stub = (ObjectImpl) clz.getDeclaredConstructor().newInstance();
            stub._set_delegate(ior.createDelegate());
            return stub;
        } catch (ReflectiveOperationException | ClassCastException e) {
            MARSHAL m = new MARSHAL("Cannot make a stub of " + clz.getName(), 0x4942F8A7, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    /**
     * Reads a TypeCode and builds it with the ORB's TypeCode factory (the ORB singleton when the
     * stream has none). An indirection resolves to a TypeCode read earlier in the stream, or to a
     * recursive TypeCode when it points at one still being read.
     */
    public TypeCode read_TypeCode()
    {
        int start = alignUp(pos, 4);
        int kind = read_long();
        int saveEnd = blockEnd;
        blockEnd = -1;
        try {
            if (kind == INDIRECTION_TAG) {
                int at = pos;
                int target = at + read_long();
                TypeCode tc = typeCodeCache.get(target);
                if (tc == null)
                    throw new MARSHAL("Bad TypeCode indirection to " + target, 0x4942F8A8, CompletionStatus.COMPLETED_NO);
                return tc;
            }
            TypeCode tc = readTypeCodeBody(start, kind);
            typeCodeCache.put(start, tc);
            return tc;
        } finally {
            blockEnd = saveEnd;
        }
    }

    private TypeCode readTypeCodeBody(int start, int kind)
    {
        org.omg.CORBA.ORB f = typeCodeOrb();
        switch (kind) {
        case TCKind._tk_string:
            return f.create_string_tc(read_long());
        case TCKind._tk_wstring:
            return f.create_wstring_tc(read_long());
        case TCKind._tk_fixed:
            return f.create_fixed_tc(read_short(), read_short());
        case TCKind._tk_objref:
        case TCKind._tk_abstract_interface:
        case TCKind._tk_native:
        case TCKind._tk_struct:
        case TCKind._tk_except:
        case TCKind._tk_enum:
        case TCKind._tk_sequence:
        case TCKind._tk_array:
        case TCKind._tk_alias:
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            break;
        default:
            if (kind >= 0 && kind <= TCKind._tk_wchar && kind != TCKind._tk_union)
                return f.get_primitive_tc(TCKind.from_int(kind));
            throw new MARSHAL("Unsupported TypeCode kind " + kind, 0x4942F8A9, CompletionStatus.COMPLETED_NO);
        }
        int len = read_long();
        int end = pos + len;
        int saveOrigin = origin;
        byte saveMode = mode;
        origin = pos;
        consumeEndian();
        try {
            if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
                TypeCode content = read_TypeCode();
                int bound = read_long();
                return kind == TCKind._tk_sequence ? f.create_sequence_tc(bound, content)
                                                   : f.create_array_tc(bound, content);
            }
            String id = read_string();
            String name = read_string();
            typeCodeCache.put(start, f.create_recursive_tc(id));
            switch (kind) {
            case TCKind._tk_objref:
                return f.create_interface_tc(id, name);
            case TCKind._tk_abstract_interface:
                return f.create_abstract_interface_tc(id, name);
            case TCKind._tk_native:
                return f.create_native_tc(id, name);
            case TCKind._tk_alias:
                return f.create_alias_tc(id, name, read_TypeCode());
            case TCKind._tk_value_box:
                return f.create_value_box_tc(id, name, read_TypeCode());
            case TCKind._tk_enum: {
                String[] names = new String[read_long()];
                for (int i = 0; i < names.length; i++)
                    names[i] = read_string();
                return f.create_enum_tc(id, name, names);
            }
            case TCKind._tk_value: {
                short modifier = read_short();
                TypeCode base = read_TypeCode();
                if (base.kind().value() == TCKind._tk_null)
                    base = null;
                ValueMember[] members = new ValueMember[read_long()];
                for (int i = 0; i < members.length; i++) {
                    String mname = read_string();
                    TypeCode mtype = read_TypeCode();
                    short access = read_short();
                    members[i] = new ValueMember(mname, memberId(mtype), id, "", mtype, null, access);
                }
                return f.create_value_tc(id, name, modifier, base, members);
            }
            default: {
                StructMember[] members = new StructMember[read_long()];
                for (int i = 0; i < members.length; i++)
                    members[i] = new StructMember(read_string(), read_TypeCode(), null);
                return kind == TCKind._tk_struct ? f.create_struct_tc(id, name, members)
                                                 : f.create_exception_tc(id, name, members);
            }
            }
        } finally {
            origin = saveOrigin;
            mode = saveMode;
            pos = end;
        }
    }

    private static String memberId(TypeCode tc)
    {
        try {
            return tc.id();
        } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            return "";
        }
    }

    /** An any: its TypeCode, then its value, in an Any of the stream's ORB. */
    public Any read_any()
    {
        TypeCode tc = read_TypeCode();
        Any any = typeCodeOrb().create_any();
        any.read_value(this, tc);
        return any;
    }

    /**
     * An RMI-IIOP Object field: values (PENDING_READ for an RMI value), object references,
     * abstract interfaces, or null.
     */
    public Object fast_readAnyOpt()
    {
        TypeCode tc = read_TypeCode();
        switch (tc.kind().value()) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            return null;
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            return readValue(null, memberId(tc));
        case TCKind._tk_objref:
            return read_Object();
        case TCKind._tk_abstract_interface:
            return fast_read_abstract_interface();
        default:
            throw new MARSHAL("Unsupported any type " + tc.kind().value(), 0x4942F8AA, CompletionStatus.COMPLETED_NO);
        }
    }

    /** A boolean (true: an object reference follows; false: a value), then the item. */
    public Object fast_read_abstract_interface()
    {
        return read_boolean() ? read_Object() : fast_read_value(null);
    }

    @Override
    public Object read_abstract_interface()
    {
        return read_boolean() ? read_Object() : read_value();
    }

    @Override
    public Serializable read_value()
    {
        return read_value((Class) null);
    }

    /**
     * Reads a whole value: its header here, its body through an IIOPInputStream. An indirection
     * to a value not yet finished throws IndirectionException.
     */
    @Override
    public Serializable read_value(Class clz)
    {
        Serializable v = fast_read_value(clz);
        return v == DataValueReader.PENDING_READ ? readPendingValue() : v;
    }

    /** Reads the body of the value whose header was read last, ends it and caches it. */
    private Serializable readPendingValue()
    {
        boolean chunked = prevIsChunked;
        int offset = valueIndirection;
        Serializable result = (Serializable) ValueHandlerImpl.readValue(this, offset, valueClass,
                                                                        repositoryIDString, fvdCodeBase);
        post_fast_read_value(chunked);
        valueCache.put(offset, result);
        return result;
    }

    /**
     * Reads a value's header. Null, indirections and Strings come back as themselves; an RMI
     * value comes back as PENDING_READ with its repository id, class (null when not loadable),
     * offset and chunking recorded.
     */
    public Serializable fast_read_value(Class clz)
    {
        return readValue(clz, null);
    }

    private Serializable readValue(Class clz, String expectedId)
    {
        int tag = readTag();
        int tagOffset = pos - 4;
        int saveEnd = blockEnd;
        blockEnd = -1;
        if (tag == 0) {
            blockEnd = saveEnd;
            return null;
        }
        if (tag == INDIRECTION_TAG) {
            int target = pos + read_long();
            blockEnd = saveEnd;
            Object v = valueCache.get(target);
            if (v == null)
                throw new IndirectionException(target);
            return (Serializable) v;
        }
        if (tag == COLLOCATED_TAG && isCollocated) {
            int index = read_long();
            blockEnd = saveEnd;
            return new DataValueReader.COLLOCATED_REF_VALUE(index);
        }
        if (tag < 0x7fffff00)
            throw new MARSHAL("Bad value tag " + Integer.toHexString(tag), 0x4942F8AB, CompletionStatus.COMPLETED_NO);
        if ((tag & 1) != 0)
            readHeaderString();
        String id;
        if ((tag & 6) == 2) {
            id = readHeaderString();
        } else if ((tag & 6) == 6) {
            id = readIdList()[0];
        } else if (expectedId != null && expectedId.length() > 0) {
            id = expectedId;
        } else if (clz != null) {
            id = RepositoryId.createForAnyType(clz, oldSUID, partnerMajor, partnerMinor);
        } else {
            throw new MARSHAL("Value without type information", 0x4942F8AC, CompletionStatus.COMPLETED_NO);
        }
        boolean chunked = (tag & 8) != 0;
        if (chunked) {
            chunkLevel++;
            blockEnd = pos;
        }
        valueIndirection = tagOffset;
        if (RepositoryId.WSTRING_VALUE_ID.equals(id)) {
            String s = read_wstring();
            valueCache.put(tagOffset, s);
            post_fast_read_value(chunked);
            return s;
        }
        repositoryIDString = id;
        valueClass = resolveClass(clz, id);
        prevIsChunked = chunked;
        return DataValueReader.PENDING_READ;
    }

    private Class resolveClass(Class clz, String id)
    {
        RepositoryId rid = RepositoryId.get(id);
        if (clz != null && clz.getName().equals(rid.getClassName()))
            return clz;
        try {
            return rid.getClassFromType(classLoader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A value tag. Between chunks, a chunk length means the tag is the first thing in a new
     * chunk (a null or an indirection written inside chunked data).
     */
    private int readTag()
    {
        if (blockEnd >= 0 && pos < blockEnd)
            return read_long();
        int save = blockEnd;
        blockEnd = -1;
        int tag = read_long();
        blockEnd = save;
        if (blockEnd >= 0 && tag > 0 && tag < 0x7fffff00) {
            blockEnd = pos + tag;
            return read_long();
        }
        return tag;
    }

    /** A repository id or codebase string in a value header, which may be an indirection. */
    private String readHeaderString()
    {
        int at = alignUp(pos, 4);
        int len = read_long();
        if (len == INDIRECTION_TAG) {
            int target = pos + read_long();
            Object s = headerCache.get(target);
            if (!(s instanceof String))
                throw new MARSHAL("Bad repository id indirection to " + target, 0x4942F8AD, CompletionStatus.COMPLETED_NO);
            return (String) s;
        }
        pos = at;
        String s = read_string();
        headerCache.put(at, s);
        return s;
    }

    private String[] readIdList()
    {
        int at = alignUp(pos, 4);
        int n = read_long();
        if (n == INDIRECTION_TAG) {
            int target = pos + read_long();
            Object list = headerCache.get(target);
            if (!(list instanceof String[]))
                throw new MARSHAL("Bad repository id list indirection to " + target, 0x4942F8AD, CompletionStatus.COMPLETED_NO);
            return (String[]) list;
        }
        String[] ids = new String[n];
        for (int i = 0; i < n; i++)
            ids[i] = readHeaderString();
        headerCache.put(at, ids);
        return ids;
    }

    /**
     * Ends the value whose header was read last. For a chunked value: what is left of its data
     * is passed over, and its end tag read; a nested value there (chunked, as all values inside
     * chunked data are) is read and cached when its class is here, so later indirections find
     * it, and passed over with its end tags otherwise; an end tag that closed this level already,
     * for an enclosing level, is not read again.
     */
    public void post_fast_read_value(boolean chunked)
    {
        if (chunked) {
            if (closedTo > 0 && closedTo <= chunkLevel) {
                chunkLevel--;
                if (chunkLevel < closedTo)
                    closedTo = 0;
            } else {
                int level = chunkLevel;
                int tag;
                do {
                    if (blockEnd > pos)
                        pos = blockEnd;
                    blockEnd = -1;
                    tag = read_long();
                    if (tag > 0 && tag < 0x7fffff00) {
                        blockEnd = pos + tag;
                    } else if (tag > 0) {
                        pos -= 4;
                        if (fast_read_value(null) == DataValueReader.PENDING_READ && valueClass != null)
                            readPendingValue();
                        if (closedTo > 0) {
                            tag = -closedTo;
                            closedTo = 0;
                        }
                    }
                    if (tag < 0 && -tag > level)
                        chunkLevel = -tag - 1;
                } while (tag > 0 || -tag > level);
                chunkLevel = level;
                if (tag >= 0)
                    throw new MARSHAL("End tag expected, found " + Integer.toHexString(tag), 0x4942F8AE,
                                      CompletionStatus.COMPLETED_NO);
                if (-tag < chunkLevel)
                    closedTo = -tag;
                chunkLevel--;
            }
        }
        blockEnd = chunkLevel > 0 ? pos : -1;
    }

    /**
     * After a member's value could not be read (cause), passes over the rest of the value whose
     * header was read last, by the member's TypeCode: an unchunked value's members are skipped
     * here; a chunked value's data is passed over when it is ended by post_fast_read_value2.
     */
    public void skipFieldsUsingTypeCode(MARSHAL cause, TypeCode tc)
    {
        if (!prevIsChunked)
            skipMembers(tc);
    }

    private void skipMembers(TypeCode tc)
    {
        try {
            if (tc.kind().value() == TCKind._tk_value_box) {
                skip(tc.content_type());
                return;
            }
            if (tc.kind().value() != TCKind._tk_value)
                return;
            if (tc.concrete_base_type() != null)
                skipMembers(tc.concrete_base_type());
            for (int i = 0; i < tc.member_count(); i++)
                skip(tc.member_type(i));
        } catch (org.omg.CORBA.TypeCodePackage.BadKind | org.omg.CORBA.TypeCodePackage.Bounds e) {
            MARSHAL m = new MARSHAL("Bad TypeCode: " + e, 0x4942F8A9, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    private void skip(TypeCode tc) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds
    {
        switch (tc.kind().value()) {
        case TCKind._tk_boolean:
        case TCKind._tk_octet:
        case TCKind._tk_char:
            read_octet();
            break;
        case TCKind._tk_wchar:
            read_wchar();
            break;
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            read_short();
            break;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
            if (schemaEnabled)
                read_longInVarint();
            else
                read_long();
            break;
        case TCKind._tk_float:
            read_float();
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            if (schemaEnabled)
                read_longlongInVarint();
            else
                read_longlong();
            break;
        case TCKind._tk_double:
            read_double();
            break;
        case TCKind._tk_string:
            read_string();
            break;
        case TCKind._tk_wstring:
            read_wstring();
            break;
        case TCKind._tk_objref:
            read_Object();
            break;
        case TCKind._tk_any:
            skip(read_TypeCode());
            break;
        case TCKind._tk_alias:
            skip(tc.content_type());
            break;
        case TCKind._tk_sequence:
        case TCKind._tk_array: {
            int n = tc.kind().value() == TCKind._tk_sequence ? read_long() : tc.length();
            for (int i = 0; i < n; i++)
                skip(tc.content_type());
            break;
        }
        case TCKind._tk_struct:
        case TCKind._tk_except:
            for (int i = 0; i < tc.member_count(); i++)
                skip(tc.member_type(i));
            break;
        case TCKind._tk_abstract_interface:
            if (read_boolean()) {
                read_Object();
                break;
            }
            // a value follows
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            if (readValue(null, memberId(tc)) == DataValueReader.PENDING_READ) {
                boolean chunked = prevIsChunked;
                if (!chunked)
                    skipMembers(tc);
                post_fast_read_value(chunked);
            }
            break;
        default:
            break;
        }
    }

    /** Ends a value skipped by its TypeCode on a schema-enabled stream. */
    public void post_fast_read_value2(boolean chunked)
    {
        post_fast_read_value(chunked);
    }

    public String getRepositoryIDString()
    {
        return repositoryIDString;
    }

    public Class getValueClass()
    {
        return valueClass;
    }

    public int getValueIndirection()
    {
        return valueIndirection;
    }

    public void setValueIndirection(int offset)
    {
        valueIndirection = offset;
    }

    public boolean getPrevIsChunked()
    {
        return prevIsChunked;
    }

    /** Caches obj as the value at the offset of the last value header read. */
    public void addToValueCache(Object obj)
    {
        valueCache.put(valueIndirection, obj);
    }

    public void addToValueCache(int offset, Object obj)
    {
        valueCache.put(offset, obj);
    }

    /**
     * Opens a nested value holding custom data: its header, then its chunks. On a schema-enabled
     * stream, a start_value while that custom data is open does nothing.
     */
    public void start_value()
    {
        if (schemaEnabled && !customLevels.isEmpty() && customLevels.peek() == chunkLevel)
            return;
        int savePos = pos;
        int saveEnd = blockEnd;
        int tag = readTag();
        if (tag < 0x7fffff00) {
            pos = savePos;
            blockEnd = saveEnd;
            throw new MARSHAL("No custom marshaled data present", NO_CUSTOM_DATA, CompletionStatus.COMPLETED_MAYBE);
        }
        blockEnd = -1;
        readHeaderStrings(tag);
        chunkLevel++;
        customLevels.push(chunkLevel);
        blockEnd = pos;
    }

    /** Reads the codebase and repository ids that the value tag says follow it. */
    private void readHeaderStrings(int tag)
    {
        if ((tag & 1) != 0)
            readHeaderString();
        if ((tag & 6) == 2)
            readHeaderString();
        else if ((tag & 6) == 6)
            readIdList();
    }

    public void end_value()
    {
        customLevels.poll();
        post_fast_read_value(true);
    }

    /** Passes over what is left of the current chunk, so a value can follow. */
    public void end_block()
    {
        if (blockEnd > pos)
            pos = blockEnd;
    }
}
