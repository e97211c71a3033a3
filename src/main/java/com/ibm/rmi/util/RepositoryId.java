package com.ibm.rmi.util;

import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ObjectStreamField;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.rmi.CORBA.Util;

/**
 * A parsed repository id. RMI ids read {@code RMI:<class>:<hash>:<SUID>} (hash and SUID as 16 hex
 * digits; non-ASCII characters and '$' in the class name as {@code \Uxxxx}), IDL ids
 * {@code IDL:<prefix>/<module>/<name>:<version>}, whose reversed prefix and modules give the Java
 * package. Parsed ids are cached.
 */
public final class RepositoryId
{
    public static final String WSTRING_VALUE_ID = "IDL:omg.org/CORBA/WStringValue:1.0";

    private static final Map<String, RepositoryId> cache = new ConcurrentHashMap<String, RepositoryId>();
    private static final Map<Class, String> idCache = new ConcurrentHashMap<Class, String>();

    private final String id;
    private final String className;
    private final String hash;
    private final Long suid;

    private RepositoryId(String id)
    {
        this.id = id;
        String[] parts = id.split(":", -1);
        if (id.startsWith("RMI:") && parts.length >= 3) {
            className = unescape(parts[1]);
            hash = parts[2];
            suid = parts.length > 3 ? Long.valueOf(Long.parseUnsignedLong(parts[3], 16)) : Long.valueOf(0);
        } else if (id.startsWith("IDL:") && parts.length >= 2) {
            String[] path = parts[1].split("/");
            StringBuilder sb = new StringBuilder();
            int first = 0;
            if (path.length > 1 && path[0].indexOf('.') >= 0) {
                String[] prefix = path[0].split("\\.");
                for (int i = prefix.length - 1; i >= 0; i--)
                    sb.append(prefix[i]).append('.');
                first = 1;
            }
            for (int i = first; i < path.length; i++)
                sb.append(path[i]).append(i < path.length - 1 ? "." : "");
            className = sb.toString();
            hash = null;
            suid = Long.valueOf(0);
        } else {
            className = id;
            hash = null;
            suid = Long.valueOf(0);
        }
    }

    public static RepositoryId get(String id)
    {
        RepositoryId r = cache.get(id);
        if (r == null) {
            r = new RepositoryId(id);
            cache.put(id, r);
        }
        return r;
    }

    public boolean isSequence()
    {
        return className.startsWith("[");
    }

    public String getClassName()
    {
        return className;
    }

    public Long getSerialVersionUID()
    {
        return suid;
    }

    public Class getClassFromType() throws ClassNotFoundException
    {
        return getClassFromType(null);
    }

    /**
     * Loads the class the id names, through the given loader, else the thread's context loader,
     * else the RMI-IIOP class loading rules. An IDL exception id ending in "Ex" names a Java
     * exception ending in "Exception".
     */
    public Class getClassFromType(ClassLoader loader) throws ClassNotFoundException
    {
        try {
            return load(className, loader);
        } catch (ClassNotFoundException e) {
            if (id.startsWith("IDL:") && className.endsWith("Ex"))
                return load(className + "ception", loader);
            throw e;
        }
    }

    private static Class load(String name, ClassLoader loader) throws ClassNotFoundException
    {
        ClassLoader cl = loader != null ? loader : Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(name, false, cl);
        } catch (ClassNotFoundException e) {
            Class c = Util.loadClass(name, null, loader);
            if (c == null)
                throw e;
            return c;
        }
    }

    @Override
    public String toString()
    {
        return id;
    }

    /**
     * The repository id of any Java type: WStringValue for String, hash 0 and no SUID for
     * interfaces and non-serializable classes, hash 1 for Externalizable classes, else the
     * Java-to-IDL hash and the serialVersionUID. Arrays carry their element's hash and SUID. This ORB computes one SUID form for every partner, so useOldSUID and the
     * partner version do not change the result.
     */
    public static String createForAnyType(Class clz, boolean useOldSUID, short major, short minor)
    {
        String r = idCache.get(clz);
        if (r == null) {
            r = createId(clz);
            idCache.put(clz, r);
        }
        return r;
    }

    private static String createId(Class clz)
    {
        if (clz == String.class)
            return WSTRING_VALUE_ID;
        Class elem = clz;
        while (elem.isArray())
            elem = elem.getComponentType();
        long hash = computeHash(elem);
        String name = clz.isArray() ? clz.getName() : escape(clz.getName());
        if (clz.isArray() && !elem.isPrimitive()) {
            int dims = clz.getName().lastIndexOf('[') + 1;
            name = clz.getName().substring(0, dims) + "L" + escape(elem.getName()) + ";";
        }
        StringBuilder sb = new StringBuilder("RMI:").append(name).append(':').append(hex(hash));
        java.io.ObjectStreamClass osc = java.io.ObjectStreamClass.lookup(elem);
        if (osc != null && hash != 0)
            sb.append(':').append(hex(osc.getSerialVersionUID()));
        return sb.toString();
    }

    /**
     * True when the sender's id differs from the local one only in its hash: the sender's layout
     * of the class differs and its FullValueDescription must drive the read.
     *
     * @exception IOException the serialVersionUIDs differ
     */
    public static boolean useFullValueDescription(Class clz, String id, boolean useOldSUID,
                                                  short major, short minor)
        throws IOException
    {
        String local = createForAnyType(clz, useOldSUID, major, minor);
        if (local.equals(id))
            return false;
        Long localSuid = get(local).getSerialVersionUID();
        Long remoteSuid = get(id).getSerialVersionUID();
        if (!localSuid.equals(remoteSuid))
            throw new IOException("Mismatched serialization UIDs : Source (RepId " + id + ") = "
                                  + remoteSuid + " whereas Target (RepId " + local + ") = " + localSuid);
        return true;
    }

    /**
     * The Java-to-IDL hash: the first 8 bytes (least significant first) of the SHA-1 of the
     * superclass hash, 2 or 1 for a class with or without writeObject, and each serializable
     * field's name and descriptor, sorted by name.
     */
    private static long computeHash(Class clz)
    {
        if (clz.isPrimitive() || clz.isInterface() || !Serializable.class.isAssignableFrom(clz))
            return 0;
        if (Externalizable.class.isAssignableFrom(clz))
            return 1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Class sup = clz.getSuperclass();
            out.writeLong(sup == null ? 0 : computeHash(sup));
            ObjectStreamClass desc = ObjectStreamClass.lookup(clz);
            out.writeInt(desc.hasWriteObject() ? 2 : 1);
            ObjectStreamField[] fields = desc.getFieldsNoCopy().clone();
            Arrays.sort(fields, Comparator.comparing(ObjectStreamField::getName));
            for (ObjectStreamField f : fields) {
                out.writeUTF(f.getName());
                out.writeUTF(f.getType().descriptorString());
            }
            out.flush();
            byte[] sha = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
            long h = 0;
            for (int i = 0; i < 8; i++)
                h |= (long) (sha[i] & 0xff) << (i * 8);
            return h;
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(long v)
    {
        String s = Long.toHexString(v).toUpperCase();
        return "0000000000000000".substring(s.length()) + s;
    }

    private static String escape(String name)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (c > 0x7f || c == '$') {
                String h = Integer.toHexString(c).toUpperCase();
                sb.append("\\U").append("0000".substring(h.length())).append(h);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String unescape(String name)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            if (name.startsWith("\\U", i) && i + 6 <= name.length()) {
                sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(name.charAt(i));
            }
        }
        return sb.toString();
    }
}
