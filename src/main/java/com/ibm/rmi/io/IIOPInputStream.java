package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.IOInputStream;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.JVMVersionCheck;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Version;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.Vector;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.IndirectionException;
import org.omg.CORBA_2_3.portable.InputStream;

import java.io.ObjectInputFilter;

/**
 * Instances are reused: clearStream resets the per-message state and setOrbStream prepares the
 * stream for the next message.
 */
public class IIOPInputStream extends InputStreamHook implements IOInputStream {
	  private static final String CLASS = IIOPInputStream.class.getName();
	  
	  /**
	   * The four ENCLOSE_ values are the states of currentEnclose for custom-marshalled data. NONE
	   * means raw reads go straight to the stream. START means a format-2 enclosure exists but has
	   * not been opened. END means startEnclosure has called start_value and endEnclosure must
	   * call end_value. EMPTY means the sender wrote no custom data for this class level.
	   */
	  private static final int ENCLOSE_NONE = 0;
	  
	  private static final int ENCLOSE_START = 1;
	  
	  private static final int ENCLOSE_END = 2;
	  
	  /**
	   * invokeObjectReader sets ENCLOSE_EMPTY for non-custom levels; startEnclosure then throws
	   * MARSHAL with minor NO_CUSTOM_DATA, which read returns as -1, the typed reads turn into
	   * EOFException, and readObjectDelegate turns into an OptionalDataException.
	   */
	  private static final int ENCLOSE_EMPTY = 3;
	  
	  /**
	   * Indirection recorded by addToCache when the cached object is an Enum; simpleReadObjectLoop
	   * re-caches the normalized constant under this position after valueConverter has run.
	   */
	  private int enumValueIndirection;
	  
	  private static final SunSerializableFactory SERIALIZABLE_FACTORY = SunSerializableFactory.INSTANCE;
	  
	  private static final SunOptionalDataExceptionFactory optionalDataExceptionFactory = SunOptionalDataExceptionFactory.INSTANCE;
	  
	  /**
	   * Partner version of the sending ORB: taken from orbStream when it implements
	   * PartnerVersion, otherwise UNKNOWN. Its major and minor numbers steer descriptor lookup,
	   * repository-id building and the char and string encodings chosen below.
	   */
	  private PartnerVersion pv = PartnerVersion.UNKNOWN;
	  
	  /**
	   * When true and isWriteFieldsInvoked is false, readObjectOverride and redirectedReadObject
	   * take values from the markers map instead of decoding bytes; defaultReadObject and
	   * readClassFields also require usingORB to be false before they copy fields in memory.
	   */
	  private boolean isCollocated;
	  
	  /**
	   * Map passed to every FastPathForCollocated call in this class and, through setDeepCopyMap,
	   * to orbStream2.
	   */
	  private Map deepCopyMap;
	  
	  /**
	   * Collocated values keyed by Integer position starting at 1. readObjectOverride
	   * pre-increments currPointer, so with three entries the first three reads get keys 1, 2 and
	   * 3, and the fourth throws MARSHAL because size 3 is less than 4.
	   */
	  private HashMap markers;
	  
	  private int currPointer = 0;
	  
	  private byte[] customByteArray;
	  
	  /**
	   * Set by setFieldsAreDeepCopied; when true, the collocated defaultReadObject and
	   * readClassFields paths skip the field copy from srcObject into currentObject.
	   */
	  private boolean areFieldsDeepCopied = false;
	  
	  /**
	   * Source object and descriptor for that collocated field copy, set together by
	   * setSrcObjectAndClassDesc.
	   */
	  private Object srcObject = null;
	  
	  private ObjectStreamClass srcClzDesc = null;
	  
	  /**
	   * When true, the collocated shortcuts are bypassed and values are decoded from the stream as
	   * usual.
	   */
	  private boolean isWriteFieldsInvoked;
	  
	  /**
	   * Decided once when the class loads. It gates the native frame marking around readObject and
	   * readExternal, and the class-loader push in reComputeAndCacheLUDCL.
	   */
	  private static boolean isJ9VM = JVMVersionCheck.isIBMJ9VM;
	  
	  /**
	   * Integer-keyed objects that DataValueReader.COLLOCATED_REF_VALUE pointers refer to;
	   * setCrossReferenceMap replaces a null map with emptyMap.
	   */
	  private HashMap crossReferenceMap;
	  
	  /**
	   * Set by setUsingORB; when true, defaultReadObject and readClassFields decode fields from
	   * the stream even in collocated mode.
	   */
	  private boolean usingORB;
	  
	  /**
	   * True while the sender's default field data for the current class level has been announced
	   * but not yet consumed. Raw reads check it through handleDefaultWriteObjectWarning.
	   * defaultReadObject and readClassFields require it and clear it. The readObject entry points
	   * clear it in their finally blocks.
	   */
	  private boolean defaultWriteObject = false;
	  
	  /**
	   * Shared empty map used in place of a null markers or cross-reference map, so size, get and
	   * containsValue calls need no null checks.
	   */
	  private static HashMap emptyMap = new HashMap(0, 1.0F);

/**
 * Hook applied to each value that simpleReadObjectLoop completes; the implementation is chosen
 * once from the running SDK version.
 */
private static abstract class ValueConverter
	{
		abstract Object process(Object o);
	}

	/**
	 * Identity conversion for SDKs older than 1.5, where Enum does not exist.
	 */
	private static final class PreJava5ValueConverter extends ValueConverter
	{
		static final ValueConverter instance = new PreJava5ValueConverter();

		@Override
		Object process(Object o)
		{
			return o;
		}
	}

	/**
	 * Replaces an enum instance with the constant of the same name from its class via
	 * Enum.valueOf, so a separately allocated instance becomes the canonical constant. Values
	 * whose getClass is not an enum, including constants with their own class bodies, pass through
	 * unchanged.
	 */
	private static final class Java5ValueConverter extends ValueConverter
	{
		static final ValueConverter instance = new Java5ValueConverter();

		@Override
		Object process(Object o)
		{
			Object v = o;
			if (o != null && o.getClass().isEnum())
			{
				String enumStr = ((Enum) o).name();
				v = Enum.valueOf((Class) o.getClass(), enumStr);
			}
			return v;
		}
	}

	private static final ValueConverter valueConverter = Version.sdkVersionLowerThan(1, 5, 0) ? PreJava5ValueConverter.instance
	                : Java5ValueConverter.instance;

	/**
	 * Global switch: when true, setOrbStream drops the EncoderInputStream view and the partner
	 * version, so every branch below that tests orbStream2 takes the portable org.omg path.
	 */
	public static boolean usePortableInterface = false;

/**
 * Test switch read by useFullValueDescription; when true, every Serializable read follows the
 * sender's FullValueDescription, and the Externalizable compatibility check always runs.
 */
private static boolean useFVDOnly = false;

public static void setTestFVDFlag(boolean bFlag)
	{
		useFVDOnly = bFlag;
	}

	/**
	 * Argument array for the reflective readObject call, built once so that each invocation passes
	 * this stream as the ObjectInputStream parameter.
	 */
	private final Object[] readObjectArglist = { this };

	/**
	 * Created lazily by setOrbStream and nulled by clearStream, so setOrbStream must run before
	 * any read that pushes frames.
	 */
	private PendingReadStack pendingReadStack = null;

	/**
	 * Holds the sender's ValueMember for the field being read or skipped, so readObjectField and
	 * the skip methods can use it as the ClassDescription when the member's class is not loadable
	 * locally.
	 */
	private ValueMemberWrapper wrapper = null;

	/**
	 * Portable CORBA stream that every read ultimately uses; orbStream2 below is the same object
	 * seen as an EncoderInputStream.
	 */
	private InputStream orbStream;

	/**
	 * Non-null only when orbStream is an EncoderInputStream and usePortableInterface is false. A
	 * non-null value enables PENDING_READ frames, the value cache, schema-enabled reads and
	 * collocated support; null selects marshalledObjectTable and IndirectionException handling.
	 */
	private EncoderInputStream orbStream2;

	/**
	 * Supplies start_value and end_value for format-2 enclosures; setFormatVersion rejects format
	 * 2 when this is null.
	 */
	private org.omg.CORBA.portable.ValueInputStream vStream;

	/**
	 * Stream format octet of the last custom-marshalled class level; 2 means the custom data sits
	 * in an enclosure.
	 */
	private byte formatVersion;

	/**
	 * Used only on the portable path: maps the currentOffset at which each object was read to that
	 * object, so an IndirectionException offset can be answered with the earlier instance.
	 */
	protected Hashtable marshalledObjectTable = null;

/**
 * CodeBase queried for the sender's FullValueDescriptions; when it is unset, inputObjectFVD takes
 * it from orbStream2.getFVDCodeBase.
 */
private CodeBase cbSender;

	/**
	 * Object whose readObject, readExternal or default field read is in progress;
	 * defaultReadObject and registerValidation need it to be set.
	 */
	private Object currentObject = null;

	/**
	 * Read only as the fallback class in reComputeAndCacheLUDCL and popCachedLUDCL when
	 * currentObject is null.
	 */
	private Class currentClass = null;

	private ObjectStreamClass currentClassDesc = null;

	/**
	 * Descriptor whose readResolve applies to the value just finished. Readers set it when an
	 * object completes, array readers clear it, and simpleReadObject and doPostReadProcessing
	 * apply it.
	 */
	private ObjectStreamClass readResolveClassDesc = null;

	/**
	 * Key for marshalledObjectTable on the portable path, and the offset stored in pending frames
	 * on the encoder path.
	 */
	private int currentOffset;

	/**
	 * Non-null when the current class level is read against the sender's FullValueDescription, so
	 * defaultReadObject and readClassFields walk the sender's member list instead of the local
	 * fields.
	 */
	private FullValueDescription currentFVD = null;

	private int currentEnclose = ENCLOSE_NONE;

	/**
	 * ObjectValidation entries added by registerValidation and run by doValidation.
	 */
	private Vector callbacks = null;

	/**
	 * Set by the first simpleReadObject after construction or clearStream; only that call runs
	 * doValidation.
	 */
	private boolean inUse = false;

/**
 * Decides readChar's encoding; setOrbStream replaces it with the EncoderInputStream's value.
 */
private Interop interop = Interop.NO_IBM_ORB;

	/**
	 * Descriptor of the class whose readObject or readExternal is currently running; saved and
	 * restored around those calls and checked by the class-loader push and pop helpers.
	 */
	private ObjectStreamClass readObjectOSC;


	/**
	 * Creates an idle stream; pendingReadStack and wrapper do not exist until setOrbStream is
	 * called.
	 */
	public IIOPInputStream() throws IOException
	{
		
	}

	public void setDefaultWriteObject(boolean flag)
	{
		defaultWriteObject = flag;
	}

	/**
	 * Binds this stream to a new ORB input stream and derives the views and settings that the
	 * readers branch on; it must run before reading and again after clearStream.
	 */
	public final void setOrbStream(InputStream orbStream)
	{
		this.orbStream = orbStream;
		try
		{
			// Snapshot of the available bytes at bind time. It is the streamBytes value that every
			// later filter check reports, because nothing else updates it before clearStream.
			streamBytes = this.orbStream.available();
		}
		catch (IOException e)
		{
			throw new MARSHAL("Unexpected I/O error while querying the total available bytes on the ORB stream");
		}
		// The stack and wrapper survive between messages; only clearStream discards them.
		if (pendingReadStack == null)
		{
			pendingReadStack = new PendingReadStack();
		}
		if (null == wrapper)
		{
			wrapper = new ValueMemberWrapper();
		}

		pv = orbStream instanceof PartnerVersion ? (PartnerVersion) orbStream : PartnerVersion.UNKNOWN;

		if (orbStream instanceof EncoderInputStream)
		{
			orbStream2 = (EncoderInputStream) orbStream;
			vStream = (org.omg.CORBA.portable.ValueInputStream) orbStream;
			interop = orbStream2.getInterop();
			// The encoder's class loader becomes the preferred loader for resolving classes named
			// by the sender's ValueMembers.
			wrapper.setPreferredCL(orbStream2.getClassLoader());
		}
		else if (orbStream instanceof org.omg.CORBA.portable.ValueInputStream)
		{
			vStream = (org.omg.CORBA.portable.ValueInputStream) orbStream;
		}

		// Applied after the casts, so vStream and interop keep the EncoderInputStream values while
		// orbStream2 and the partner version are dropped.
		if (usePortableInterface)
		{
			orbStream2 = null;
			pv = PartnerVersion.UNKNOWN;
		}
	}

	public final void setSender(CodeBase cb)
	{
		this.cbSender = cb;
	}

	/**
	 * Records and validates the stream format octet that precedes custom data. The value is stored
	 * before the checks, so a rejected version stays in formatVersion. 1 passes; 2 passes only
	 * when vStream exists; 3 or more raises MARSHAL. Values below 1 are not rejected here.
	 */
	private void setFormatVersion(byte streamFormatVersion)
	{
		if ((Trc.enabled(Trc.FINER)) && (1 == streamFormatVersion))
		{
			Trc.info(Trc.FINER, "This GIOP message has a custom format version 1", CLASS, "setFormatVersion:368");
		}

		formatVersion = streamFormatVersion;

		if (streamFormatVersion > 2)
		{
			throw new MARSHAL("Requested stream format not supported", 0x4f4d0007,
			                CompletionStatus.COMPLETED_MAYBE);
		}

		if (streamFormatVersion > 1 && vStream == null)
		{
			throw new BAD_PARAM("ORB stream does not support format version", 0x4f4d0029,
			                CompletionStatus.COMPLETED_MAYBE);
		}
	}

	/**
	 * Reads the current class level's default fields into a name-to-value map and marks the
	 * default data consumed. The sender's member list is used when currentFVD is set; otherwise
	 * the local field list is used. currentEnclose is cleared during the read and restored
	 * afterwards.
	 */
	protected HashMap readClassFields() throws IOException, ClassNotFoundException
	{
		if (!defaultWriteObject)
		{
			throw new StreamCorruptedException("defaultWriteObject or writeFields not called on the sender's side");
		}

		int savePosition = currentEnclose;
		currentEnclose = ENCLOSE_NONE;
		
		HashMap values = null;

		if (currentFVD != null)
			values = readClassFields(currentFVD.members);
		else
			values = readClassFields(currentClassDesc.getFieldsNoCopy());

		currentEnclose = savePosition;

		// Clearing the flag lets the running readObject go on to read its custom data without a
		// handleDefaultWriteObjectWarning failure.
		defaultWriteObject = false;

		return values;
	}

	/**
	 * Reads one object from the custom data of the running readObject as a CORBA abstract
	 * interface, so both object references and values are accepted. Back-references, collocated
	 * pointers and pending nested values are resolved before returning.
	 */
	public final Object readObjectDelegate() throws IOException, ClassNotFoundException
	{
		int saveEnclose = currentEnclose;
		Object v = null;

		try
		{
			if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
				orbStream2.end_block();

			// Opens a pending format-2 enclosure, or throws NO_CUSTOM_DATA when the class level
			// wrote no custom data; that case is turned into an OptionalDataException below.
			startEnclosure();

			saveEnclose = currentEnclose;
			// The nested read runs with no enclosure state of its own; the saved state is restored
			// after the read and in the NO_CUSTOM_DATA handler.
			currentEnclose = ENCLOSE_NONE;

			if (orbStream2 == null)
			{
				try
				{
					v = orbStream.read_abstract_interface();
				}
				catch (IndirectionException e)
				{
					Integer id = e.offset;
					v = marshalledObjectTable.get(id);
				}
			}
			else
			{
				if (isCollocated)
					orbStream2.setIsCollocated(isCollocated);
				v = orbStream2.fast_read_abstract_interface(); 
				// Collocated back-references arrive as pointers into crossReferenceMap.
				if (v instanceof DataValueReader.COLLOCATED_REF_VALUE)
				{
					v = readValueFromCrossReferenceMap(v); 
				}

				// The encoder has stopped at a nested value header. The chunk flag and indirection
				// are captured first because reading the nested value overwrites them. A recursion
				// break is pushed only if frames are already stacked, so simpleReadObjectLoop
				// stops before resuming work that belongs to outer callers.
				if (v == DataValueReader.PENDING_READ)
				{
					
					boolean chunked = orbStream2.getPrevIsChunked();
					currentOffset = orbStream2.getValueIndirection();
					int readOffset = currentOffset;
					incrementDepth();
					incrementObjectReferences();
					if (!pendingReadStack.isEmpty())
					{
						pendingReadStack.addRecursionBreak();
					}
					v = simpleReadObjectLoop(v);
					// Ends the value's chunk and applies readResolve, re-caching any replacement
					// at the captured offset.
					v = doPostReadProcessing(v, chunked, readOffset);
					decrementDepth();
				}
			}
		}
		catch (MARSHAL e)
		{
			// NO_CUSTOM_DATA means no custom data remains for this level; it is reported as an
			// OptionalDataException created with its eof flag true.
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{ 
				currentEnclose = saveEnclose;
				OptionalDataException ee = optionalDataExceptionFactory.createException(true);
				ee.initCause(e);
				throw ee;
			}
			else
			{
				throw e;
			}
		}

		currentEnclose = saveEnclose;

		return v;
	}

	
	/**
	 * Chooses the reader for one value from its local class. A null class means the sender's type
	 * is not loadable here: sequences are skipped element by element, and anything else goes
	 * through inputObjectFVD, which succeeds only for truncatable types. Strings and enums have
	 * their own paths on the encoder. Externalizable is tested before Serializable, so a class
	 * implementing both is read with readExternal.
	 */
	private Object simpleReadObjectInternal(Class clz, String id) throws ClassNotFoundException, IOException
	{
		if (Trc.enabled(Trc.FINER))
			Trc.begin(Trc.FINER, CLASS, "simpleReadObjectInternal");

		if (clz == null)
		{
			
			if (RepositoryId.get(id).isSequence())
				return readArray(clz);
			else
				return inputObjectFVD(null, id, null);
		}

		if (clz.isArray())
		{
			
			
			
			return readArray(clz);
		}

		ObjectStreamClass clzDesc = null;

		// A descriptor that the schema-enabled encoder already resolved is reused only when it
		// describes exactly this class; otherwise the descriptor is looked up for the partner
		// version.
		if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
		{
			clzDesc = orbStream2.getOSC(); 
			
			
			if (clzDesc != null && clzDesc.getType() != clz)
				clzDesc = null;
		}

		if (null == clzDesc)
			clzDesc = ObjectStreamClass.lookup(clz, pv.getPartnerMajor(), pv.getPartnerMinor());

		
		
		
		if (orbStream2 != null && clz.getName().equals("java.lang.String"))
			return readUTF();

		if (orbStream2 != null && Enum.class.isAssignableFrom(clz))
		{
			readResolveClassDesc = clzDesc;
			return readEnum(clz, id);
		}

		
		if (clzDesc.isExternalizable())
		{
			
			// Externalizable data carries no default fields, so the flag is cleared before
			// readExternal starts issuing primitive reads.
			defaultWriteObject = false; 
			return readExternalizable(clz, clzDesc, id);
		}

		if (clzDesc.isSerializable())
		{
			return readSerializable(clz, clzDesc, id);
		}

		throw new MARSHAL(clz.getName() + " is not Serializable and not Externalizable", 0x4942f8f2,
		                CompletionStatus.COMPLETED_NO);
	}

	
	/**
	 * Public entry for reading one value of the given class at the given stream offset. It
	 * filter-checks the class, pushes a recursion break if frames from an outer read are pending,
	 * reads the value, drains the frames it created and applies readResolve. For the first call on
	 * this stream, it also runs the registered validations. Checked exceptions are reported as
	 * MARSHAL with COMPLETED_NO.
	 */
	public final Object simpleReadObject(Class clz, String id, int offset)
	{
		if (Trc.enabled(Trc.FINER))
			Trc.begin1(Trc.FINER, clz, CLASS, "simpleReadObject:658");

		
		// Set before any read so addToCache keys the new object by this offset on the portable
		// path.
		currentOffset = offset;

		boolean callValidation = false;

		
		
		if (!inUse)
		{
			callValidation = true;
			inUse = true;
		}

		Object result = null;
		try
		{
			incrementDepth();
			incrementObjectReferences();
			filterCheck(clz, -1);
			if (!pendingReadStack.isEmpty())
			{
				pendingReadStack.addRecursionBreak();
			}

			result = simpleReadObjectInternal(clz, id);
			result = simpleReadObjectLoop(result);

			if (readResolveClassDesc != null)
			{
				result = readResolveClassDesc.readResolve(result);
			}

			// Arrays are filter-checked again with their actual length once they are built.
			if (null != result && result.getClass().isArray())
			{
				filterCheck(result.getClass(), Array.getLength(result));
			}

			if (callValidation)
			{
				
				doValidation();
			}

		}
		catch (java.lang.ClassNotFoundException e)
		{
			Trc.ffdc(e, CLASS, "simpleReadObject:695");
			throw new MARSHAL(e.getMessage(), 0x4942f8b0, CompletionStatus.COMPLETED_NO);
		}
		catch (IOException e)
		{
			// An InvalidClassException, which filter rejections raise, skips the decrementDepth at
			// the end, so the depth and reference counters are zeroed instead of being left
			// raised.
			if (e instanceof InvalidClassException)
			{
				depth = 0;
				totalObjectRefs = 0;
			}
			Trc.ffdc(e, CLASS, "simpleReadObject:704");
			MARSHAL m = new MARSHAL(e.getMessage(), 0x4942f8b1, CompletionStatus.COMPLETED_NO);
			m.initCause(e);
			throw m;
		}

		if (Trc.enabled(Trc.FINER))
			Trc.complete(Trc.FINER, result == null ? null : result.getClass(), CLASS,
			                "simpleReadObject:714");

		decrementDepth();
		return result;
	}

	/**
	 * Drives pending work in a loop instead of nested calls. A PENDING_READ result means the
	 * encoder sits at a nested value, which is read next. Any other result goes to the newest
	 * frame, which resumes its object or array. The loop returns at an empty stack or a recursion
	 * break. Example: for an A whose field 2 holds a B, inputClassFields pushes RESUME_FIELDS for
	 * A at index 2 and returns PENDING_READ; the loop reads B, pops the frame, stores B in field
	 * 2, finishes A from index 3 and returns A.
	 */
	Object simpleReadObjectLoop(Object previousResult) throws java.lang.ClassNotFoundException,
	                java.io.IOException
	{
		Object result = previousResult;
		while (true)
		{
			if (result == DataValueReader.PENDING_READ)
			{
				
				String id = orbStream2.getRepositoryIDString();
				Class clz = orbStream2.getValueClass();
				filterCheck(clz, -1);
				result = simpleReadObjectInternal(clz, id);
			}
			else
			{
				PendingRead pread = pendingReadStack.getNextPendingRead();
				if (pread == null || pread.isRecursionBreak())
					return result;

				result = continueSimpleReadObject(result, pread);
				// Completed values are normalized by valueConverter; a resulting enum constant
				// replaces the instance cached at enumValueIndirection.
				result = valueConverter.process(result);
				if (result != null && result.getClass().isEnum() && orbStream2 != null)
				{
					orbStream2.addToValueCache(enumValueIndirection, result);
				}
			}
		}
	}

	/**
	 * Resumes one popped frame; previousResult is the value just completed. SUBCLASS frames read
	 * the next class level down, BEGIN_FIELDS frames start reading fields at index 0, and RESUME
	 * frames first post-process previousResult, store it at the saved index and continue after it.
	 * Any path may return PENDING_READ again after pushing a fresh frame.
	 */
	private final Object continueSimpleReadObject(Object previousResult, PendingRead pendingRead)
	                throws java.io.IOException, java.lang.ClassNotFoundException
	{
		Object obj = pendingRead.obj;
		ObjectStreamClass clzDesc = pendingRead.classDesc;
		FullValueDescription fvd = pendingRead.fvd;

		// SUBCLASS frames ignore previousResult. They come from processClassHierarchy or
		// inputObjectFVD and are popped after the levels above them, so class levels are read from
		// the topmost serializable ancestor down to the leaf.
		if (pendingRead.isSubclass())
		{
			if (fvd == null)
			{
				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
				{
					ObjectSerializer serializer = clzDesc.getSerializer();
					if (serializer != null)
					{
						return serializer.readFn(orbStream2, obj, clzDesc);
					}
					else
					{
						
						return inputObjectUsingClassDesc(obj, clzDesc);
					}
				}
				else
				{
					
					return inputObjectUsingClassDesc(obj, clzDesc);
				}
			}
			else
			{
				
				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
				{
					return inputObjectUsingFVDWithSerializer(obj, fvd, clzDesc);
				}
				else
				{
					return inputObjectUsingFVD(obj, fvd, clzDesc);
				}
			}
		}

		if (pendingRead.isBeginFields())
		{
			
			Class objClz = clzDesc.forClass();
			filterCheck(objClz, -1);
			if (fvd == null)
			{
				return inputClassFields(obj, clzDesc, 0);
			}
			else
			{
				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
				{
					return inputClassFieldsWithSerializerAndFVD(obj, clzDesc, fvd, 0);
				}
				else
				{
					return inputClassFields(obj, clzDesc, fvd, 0);
				}
			}
		}

		// Ends the chunk of the nested value and applies its readResolve before the value is
		// stored, using the chunk flag and offset captured when the frame was pushed.
		Object previous = doPostReadProcessing(previousResult, pendingRead.isChunked, pendingRead.offset);
		
		int index = pendingRead.index;

		if (pendingRead.isResumeFields())
		{
			
			// index is the local field position saved in the frame; for frames built from a
			// FullValueDescription, fvdIndex separately records where to continue in the sender's
			// member list.
			inputObjectField(obj, previous, clzDesc.getFieldsNoCopy()[index]);

			if (fvd == null)
			{
				
				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
				{
					ObjectSerializer serializer = clzDesc.getSerializer();

					if (serializer != null)
					{
						// The serializer continues with the reference fields after the one just
						// stored, and readResolve is armed for this class.
						Object retVal = serializer.readReferenceFields(orbStream2, obj, clzDesc, ++index);

						
						readResolveClassDesc = clzDesc;

						return retVal;
					}
					else
					{
						++index;
						return inputClassFields(obj, clzDesc, index);
					}
				}
				else
				{
					
					++index;
					return inputClassFields(obj, clzDesc, index);
				}
			}
			else
			{
				int fvdIndex = pendingRead.fvdIndex;
				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
				{
					fvdIndex++;
					return inputClassFieldsWithSerializerAndFVD(obj, clzDesc, fvd, fvdIndex);
				}
				else
				{
					fvdIndex++;
					return inputClassFields(obj, clzDesc, fvd, fvdIndex);
				}
			}
		}

		if (pendingRead.isResumeArray())
		{
			
			// For a skipped (null) array, the saved index counts the remaining elements downward,
			// so the resume passes one less. Skipping five elements with the third one pending
			// saves 3 and resumes with 2, which reads the fourth and fifth.
			Object[] array = (Object[]) obj;

			if (array != null)
			{
				// For a real array, the completed value goes into the pending slot and reading
				// continues at the next slot.
				array[index] = previous;
				
				++index;
				return inputArray(array, clzDesc, index);
			}
			else
			{
				--index;
				return inputArray(array, clzDesc, index);
			}
		}

		// Recursion breaks never reach this point, because simpleReadObjectLoop returns on them.
		throw new MARSHAL("Unknown PendingRead type", 0x4942f8c2, CompletionStatus.COMPLETED_NO);
	}

	


	/**
	 * Replaces the registered callbacks with the given vector and runs them; the vector's first
	 * element must be an ObjectValidation, since it becomes the sort comparator.
	 */
	public void doValidation(java.util.Vector<Object> parms) throws java.io.InvalidObjectException
	{
		callbacks = parms;
		doValidation();
	}

	public java.util.Vector<Object> getCallbacks()
	{
		return callbacks;
	}

	/**
	 * Runs the registered validations in priority order. The first entry doubles as the
	 * comparator, which puts higher priorities first: priorities 5, 10 and 1 run as 10, 5, 1.
	 * Equal priorities keep registration order because Collections.sort is stable. The first
	 * failure stops the run, and failures other than InvalidObjectException are wrapped in one.
	 */
	private void doValidation() throws java.io.InvalidObjectException
	{
		if (callbacks != null && callbacks.size() > 0)
		{
			Comparator comp = (Comparator) callbacks.firstElement();
			Collections.sort(callbacks, comp); 

			for (Iterator i = callbacks.iterator(); i.hasNext();)
			{
				ObjectValidation cb_obj = (ObjectValidation) i.next();
				try
				{
					cb_obj.obj.validateObject(); 
				}
				catch (java.io.InvalidObjectException e)
				{
					throw e;
				}
				catch (Throwable e)
				{
					InvalidObjectException ioe = new InvalidObjectException(e.toString());
					ioe.initCause(e);
					throw ioe;
				}
			}
		}
	}

	
	

	/**
	 * Serves readObject calls made inside a class's own readObject. In collocated mode, the next
	 * marker is taken: remote references are still read from the stream, and everything else is
	 * deep-copied with the encoder's class loader and ORB. Otherwise the class-loader cache is
	 * pushed and the object is read through readObjectDelegate; the finally block restores
	 * currentObject, pops the cache and clears defaultWriteObject.
	 */
	@Override
	protected final Object readObjectOverride() throws OptionalDataException, ClassNotFoundException, IOException
	{
		Object previousObject = currentObject;
		// With default data still unread this throws, unless
		// ORB.suppressDefaultWriteObjectException allows the read with a warning.
		handleDefaultWriteObjectWarning("readObjectOverride");

		if (isCollocated && !isWriteFieldsInvoked)
		{
			currPointer++;
			// Bounds check against the marker count; keys are 1-based, so the first read to fail
			// is read number size + 1.
			if (markers.size() < currPointer)
			{
				throw new MARSHAL("No available data: Read beyond end of input stream ", 0x4942f89a,
				                CompletionStatus.COMPLETED_NO);
			}

			Object objValue = markers.get(currPointer);
			if (objValue != null
			                && (objValue instanceof Remote || (objValue.getClass().isArray() && objValue instanceof Remote[])))
			{
				return readObjectDelegate();
			}
			else
			{
				Class objClz = (objValue != null) ? objValue.getClass() : null;
				Object copiedObject = FastPathForCollocated.deepCopy(objValue,
				                orbStream2.getClassLoader(), orbStream.orb(), deepCopyMap, objClz,
				                false);
				return copiedObject;
			}

		}

		try
		{
			reComputeAndCacheLUDCL();

			return readObjectDelegate();
		}
		finally
		{
			currentObject = previousObject;
			// The pop evaluates the restored object, the same one the push looked at, so both take
			// their decision from the same class.
			popCachedLUDCL(currentObject);
			defaultWriteObject = false;
		}
	}

	/**
	 * Static counterpart of readObjectOverride that also receives the caller's class. A stream
	 * that is not an IIOPInputStream is read with stream.readObject, and a null caller falls back
	 * to readObjectOverride. Unlike readObjectOverride, pending default data always throws here.
	 * On the wire path, the caller's class loader, when not null, is pushed for the duration of
	 * the read and popped in the finally block.
	 */
	private static Object redirectedReadObject(ObjectInputStream stream, Class caller)
	                throws OptionalDataException, ClassNotFoundException, IOException
	{
		if (stream instanceof IIOPInputStream)
		{
			IIOPInputStream iiopStream = (IIOPInputStream) stream;

			if (Trc.enabled(5))
				Trc.begin1(Trc.FINER, "Context object: " + (caller != null ? caller.getName() : "null"), CLASS,
				                "redirectedReadObject");

			if (caller == null)
			{
				if (Trc.enabled())
					Trc.warn("Caller class is null", CLASS, "redirectedReadObject");
				return iiopStream.readObjectOverride();
			}

			Object previousObject = iiopStream.currentObject;
			if (iiopStream.defaultWriteObject)
			{
				throw new StreamCorruptedException("Default data must be read first");
			}

			if (iiopStream.isCollocated && !iiopStream.isWriteFieldsInvoked)
			{
				iiopStream.currPointer++;
				if (iiopStream.markers.size() < iiopStream.currPointer)
				{
					throw new MARSHAL("No available data: Read beyond end of input stream ", 0x4942f89a,
					                CompletionStatus.COMPLETED_NO);
				}

				Object objValue = iiopStream.markers.get(iiopStream.currPointer);
				if (objValue instanceof Remote || (objValue instanceof Remote[]))
				{
					return iiopStream.readObjectDelegate();
				}
				else
				{
					Class objClz = (objValue != null) ? objValue.getClass() : null;
					return FastPathForCollocated.deepCopy(objValue, iiopStream.orbStream2.getClassLoader(),
					                iiopStream.orbStream.orb(), iiopStream.deepCopyMap, objClz, false);
				}
			}
			else
			{
				boolean pushed = false;
				try
				{
					ClassLoader loader = caller.getClassLoader();
					if (Trc.enabled(4))
						Trc.info(Trc.FINER, "Classloader: " + (loader != null ? loader : "null"), CLASS,
						                "redirectedReadObject");
					if (loader != null)
					{
						DataValueReader.pushLUDCL(loader, true);
						pushed = true;
					}

					return iiopStream.readObjectDelegate(); 

				}
				finally
				{
					iiopStream.currentObject = previousObject;
					if (pushed)
					{
						DataValueReader.popLUDCL();
					}
					iiopStream.defaultWriteObject = false;
				}
			}
		}
		if (Trc.enabled(4))
		{
			Trc.info(Trc.FINER, "Not an ORB stream", CLASS, "redirectedReadObject");
		}

		
		return stream.readObject();
	}

	/**
	 * Reads the current class level's default fields into currentObject; the sender must have
	 * announced default data. In collocated mode without ORB use, the fields are copied from
	 * srcObject instead. On the portable path they are read inline. On the encoder path they are
	 * read through the class serializer or a BEGIN_FIELDS frame and drained before returning, so
	 * the custom data that follows starts at the right position.
	 */
	@Override
	public final void defaultReadObject() throws IOException, ClassNotFoundException, NotActiveException
	{
		if (!defaultWriteObject)
		{
			throw new StreamCorruptedException("defaultWriteObject or writeFields not called on the sender's side");
		}

		
		currentObject.getClass();

		if ((isCollocated) && ((!usingORB) && (!isWriteFieldsInvoked)))
		{

			defaultWriteObject = false;

			if (!areFieldsDeepCopied)
			{
				FastPathForCollocated.writeNonStaticNonTransientFields(srcObject, currentObject, orbStream2
				                .getClassLoader(), orbStream2.orb(), deepCopyMap, currentObject.getClass(), srcClzDesc,
				                currentClassDesc);
			}
			return;
		}

		if (currentObject == null || currentClassDesc == null)
		{
			throw new NotActiveException("defaultReadObject");
		}

		Object previousObject = currentObject;

		try
		{
			int prevEnclose = currentEnclose;
			// Field reads run outside any enclosure; the previous state is restored once the
			// fields are in.
			currentEnclose = ENCLOSE_NONE;

			if (orbStream2 == null)
			{
				if (currentFVD == null)
				{
					inputClassFields(currentObject, currentClassDesc, 0);
				}
				else
				{
					inputClassFields(currentObject, currentClassDesc, currentFVD, 0);
				}
			}
			else
			{
				
				reComputeAndCacheLUDCL();

				// The break keeps simpleReadObjectLoop from resuming outer frames that are still
				// stacked.
				if (!pendingReadStack.isEmpty())
				{
					pendingReadStack.addRecursionBreak();
				}
				// Only a local-descriptor read on a schema-enabled stream uses the class
				// serializer; the class is filter-checked and counted one depth level and one
				// reference around the call.
				if (currentFVD == null && orbStream2.isSchemaEnabledForStream())
				{
					ObjectSerializer serializer = currentClassDesc.getSerializer();

					if (serializer != null)
					{
						incrementDepth();
						incrementObjectReferences();
						filterCheck(currentClassDesc.forClass(), -1);
						Object retVal = serializer.readFields(orbStream2, currentObject, currentClassDesc);
						decrementDepth();

						retVal = simpleReadObjectLoop(retVal);
						
						
						
						currentEnclose = prevEnclose;
						return;

					}

				}

				// The frame makes simpleReadObjectLoop read the fields, and any nested values they
				// need, before control returns here.
				pendingReadStack.addBeginFields(currentObject, currentClassDesc, currentFVD);

				simpleReadObjectLoop(currentObject);

			}

			currentEnclose = prevEnclose;
		}
		finally
		{
			// Only the encoder path pushed the class-loader cache, so only that path restores and
			// pops it.
			if (null != orbStream2)
			{
				currentObject = previousObject;
				popCachedLUDCL(currentObject);
			}

			defaultWriteObject = false;
		}
	}

	/**
	 * Always reports 0, whatever data remains on the ORB stream.
	 */
	@Override
	
	public final int available() throws IOException
	{
		return 0;
	}

	/**
	 * Does nothing; the underlying ORB stream stays open.
	 */
	@Override
	
	public final void close() throws IOException
	{
		return;
	}

	/**
	 * Pattern shared by the raw readers: reject or warn about unread default data, open any
	 * pending enclosure, then read from the ORB stream. A NO_CUSTOM_DATA MARSHAL means the custom
	 * data is exhausted and is reported here as -1. Other MARSHALs pass through, and Errors become
	 * IOExceptions.
	 */
	@Override
	
	public final int read() throws IOException
	{
		handleDefaultWriteObjectWarning("read");
		try
		{
			startEnclosure();
			// Masking turns the signed octet into 0 to 255, so the byte 0xFF returns 255 rather
			// than -1, which stays free as the end-of-data result.
			return orbStream.read_octet() & 0x00FF;

		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				return -1;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "read:1158");
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Unlike the other readers, pending default data always throws here, whatever
	 * ORB.suppressDefaultWriteObjectException says. On success the full length is returned, never
	 * a partial count; -1 means no custom data remains.
	 */
	@Override
	
	public final int read(byte[] buffer, int start, int length) throws IOException
	{
		if (defaultWriteObject)
		{
			throw new StreamCorruptedException("Default data must be read first");
		}
		
		try
		{
			startEnclosure();
			orbStream.read_octet_array(buffer, start, length);
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				return -1;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "read:1177");
			throw new IOException(e.getMessage());
		}
		return length;
	}

	/**
	 * Exhausted custom data is reported as an EOFException with the MARSHAL as its cause, as in
	 * each typed reader below.
	 */
	@Override
	
	public final boolean readBoolean() throws IOException
	{
		handleDefaultWriteObjectWarning("readBoolean");
		try
		{
			startEnclosure();
			return orbStream.read_boolean();
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readBoolean:1197");
			throw new IOException(e.getMessage());
		}
	}

	@Override
	
	public final byte readByte() throws IOException
	{
		handleDefaultWriteObjectWarning("readByte");
		try
		{
			startEnclosure();
			return orbStream.read_octet();
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readByte:1216");
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Reads a Java char. When interop.omg4591 is in use, the char arrives as two octets, high
	 * octet first: 0x12 then 0x34 gives 0x1234. Otherwise the ORB's wchar encoding is used.
	 */
	@Override
	
	public final char readChar() throws IOException
	{
		handleDefaultWriteObjectWarning("readChar");
		try
		{
			startEnclosure();

			if (interop.omg4591.inUse())
			{
				// The mask binds to the second octet only; a high octet of 0xC3 sign-extends to
				// 0xFFFFC300, and the char cast then keeps 0xC334 when the low octet is 0x34.
				return (char) ((orbStream.read_octet() << 8) | orbStream.read_octet() & 0xff);
			}
			return orbStream.read_wchar();
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readChar:1242");
			throw new IOException(e.getMessage());
		}
	}

	@Override
	
	public final double readDouble() throws IOException
	{
		handleDefaultWriteObjectWarning("readDouble");
		try
		{
			startEnclosure();
			return orbStream.read_double();
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readDouble:1261");
			throw new IOException(e.getMessage());
		}
	}

	@Override
	
	public final float readFloat() throws IOException
	{
		handleDefaultWriteObjectWarning("readFloat");
		try
		{
			startEnclosure();
			return orbStream.read_float();
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readFloat:1280");
			throw new IOException(e.getMessage());
		}
	}

	@Override
	
	public final void readFully(byte[] buffer) throws IOException
	{
		readFully(buffer, 0, buffer.length);
	}

	/**
	 * Reads length bytes into buffer from offset; exhausted custom data becomes EOFException.
	 */
	@Override
	
	public final void readFully(byte[] buffer, int offset, int length) throws IOException
	{
		handleDefaultWriteObjectWarning("readFully");
		try
		{
			startEnclosure();
			orbStream.read_octet_array(buffer, offset, length);
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readFully:1305");
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * A Java int travels as an IDL long of 32 bits.
	 */
	@Override
	
	public final int readInt() throws IOException
	{
		handleDefaultWriteObjectWarning("readInt");
		try
		{
			startEnclosure();
			return orbStream.read_long();
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readInt:1324");
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Unsupported: always throws IOException.
	 */
	@Override
	
	public final String readLine() throws IOException
	{
		throw new IOException("Method readLine not supported");
	}

	/**
	 * A Java long travels as an IDL long long of 64 bits.
	 */
	@Override
	
	public final long readLong() throws IOException
	{
		handleDefaultWriteObjectWarning("readLong");
		try
		{
			startEnclosure();
			return orbStream.read_longlong();
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readLong:1347");
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Guards raw reads made while the current level's default fields are still unread. With
	 * ORB.suppressDefaultWriteObjectException off, it logs and throws StreamCorruptedException.
	 * With it on, it only warns, and the read proceeds with defaultWriteObject still true.
	 */
	private void handleDefaultWriteObjectWarning(String methodName) throws StreamCorruptedException
	{
		if (defaultWriteObject)
		{
			if (!ORB.suppressDefaultWriteObjectException)
			{
				Trc.ffdc(CLASS, methodName + ":1360",
				                "suppressDefaultWriteObjectException flag is disabled ");
				throw new StreamCorruptedException("Default data must be read first");
			}
			else
			{
				if (Trc.enabled())
					Trc
					                .warn(
					                                "Default data must be read first, but exception suppressed since the suppressDefaultWriteObjectException flag is enabled.",
					                                CLASS, methodName);
			}

		}
	}

	@Override
	
	public final short readShort() throws IOException
	{
		handleDefaultWriteObjectWarning("readShort");
		try
		{
			startEnclosure();
			return orbStream.read_short();
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readShort:1380");
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * IIOP custom data has no stream header, so nothing is read.
	 */
	@Override
	
	protected final void readStreamHeader() throws IOException, StreamCorruptedException
	{
	}

	/**
	 * Masking maps -1 to 255, so results range from 0 to 255.
	 */
	@Override
	
	public final int readUnsignedByte() throws IOException
	{
		handleDefaultWriteObjectWarning("readUnsignedByte");
		try
		{
			startEnclosure();
			return orbStream.read_octet() & 0x00FF;
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readUnsignedByte:1404");
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * read_ushort yields a Java short; the mask restores the unsigned value, so -2 becomes 65534.
	 */
	@Override
	
	public final int readUnsignedShort() throws IOException
	{
		handleDefaultWriteObjectWarning("readUnsignedShort");
		try
		{
			startEnclosure();
			return orbStream.read_ushort() & 0xFFFF;
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readUnsignedShort:1423");
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Partners that send Java chars as IDL chars get a narrow string read; all other partners get
	 * a wide string read.
	 */
	@Override
	
	public final String readUTF() throws IOException
	{
		handleDefaultWriteObjectWarning("readUTF");
		try
		{
			startEnclosure();
			if (PartnerVersionUtil.sendJavaCharAsIDLChar(pv.getPartnerMajor(), pv
			                .getPartnerMinor()))
			{
				return orbStream.read_string();
			}
			return orbStream.read_wstring();
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "readUTF:1446");
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Queues a validation callback to run after the first top-level read completes. It is legal
	 * only while an object is being read; a null callback is rejected, and the Vector is created
	 * on first use.
	 */
	@Override
	
	public final void registerValidation(ObjectInputValidation obj, int prio) throws NotActiveException,
	                InvalidObjectException
	{
		if (currentObject == null || currentClassDesc == null)
		{
			throw new NotActiveException("registerValidation");
		}
		if (obj == null)
		{
			throw new InvalidObjectException("object is null");
		}
		if (callbacks == null)
		{
			callbacks = new Vector();
		}
		ObjectValidation newobj = new ObjectValidation(obj, prio);
		callbacks.add(newobj);
	}

	/**
	 * Its parameter is this package's ObjectStreamClass, so this overloads rather than overrides
	 * ObjectInputStream.resolveClass; it always throws.
	 */
	protected final Class resolveClass(ObjectStreamClass clzDesc) throws IOException,
	                ClassNotFoundException
	{
		throw new IOException("Method resolveClass not supported");
	}

	/**
	 * Always throws, so no object can be replaced on read through this hook.
	 */
	@Override
	
	protected final Object resolveObject(Object obj) throws IOException
	{
		throw new IOException("Method resolveObject not supported");
	}

	/**
	 * Reads and discards exactly len bytes through a temporary buffer and returns len; a negative
	 * len fails with NegativeArraySizeException at the array allocation.
	 */
	@Override
	
	public final int skipBytes(int len) throws IOException
	{
		try
		{
			startEnclosure();
			byte[] temp = new byte[len];
			orbStream.read_octet_array(temp, 0, len);
			return len;
		}
		catch (MARSHAL e)
		{
			if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
			{
				EOFException eof = new EOFException();
				eof.initCause(e);
				throw eof;
			}
			else
			{
				throw e;
			}
		}
		catch (Error e)
		{
			Trc.ffdc(e, CLASS, "skipBytes:1490");
			throw new IOException(e.getMessage());
		}
	}

		/**
		 * Creates an Externalizable instance through its public no-arg constructor, caches it,
		 * then lets readExternal consume the data through this stream. The instance is cached
		 * before readExternal, so back-references inside its data resolve to it. A format octet of
		 * 1 or 2 precedes the data; 0 or 3 is rejected with IOException.
		 */
		Object readExternalizable(Class clz, ObjectStreamClass clzDesc, String id)
	                throws IOException, ClassNotFoundException
	{
		Object result = null;
		Object currentObjectPrev = null;

		ObjectStreamClass readObjectOSCPrev = null;

		boolean shouldUnmarkDLCL = false;

		try
		{
			// When isJ9VM is true, a native frame mark is pushed onto this thread's stack and
			// unmarked in the finally block, matching the same step in invokeObjectReader.
			if (isJ9VM)
			{
				if (Trc.enabled(Trc.FINER))
					Trc.info(Trc.FINER, CLASS, "readExternalizable:1510");
				pushMarkedValue(LUDCLStackWalkOptimizer.LUDCLMarkFrame());
				shouldUnmarkDLCL = true;
			}

			if (Trc.enabled(Trc.FINER))
				Trc.begin1(Trc.FINER, clz, CLASS, "readExternalizable:1519");

			result = allocateNewExternalizableObject(clz, clzDesc);
			addToCache(result);

			int prevEnclose = currentEnclose;
			currentEnclose = ENCLOSE_NONE;

			currentObjectPrev = result;
			currentObject = result;
			readObjectOSCPrev = readObjectOSC;
			readObjectOSC = clzDesc;

			reComputeAndCacheLUDCL();

			// When the repository ids differ, the sender's class must also be Externalizable,
			// otherwise IOException is thrown.
			if (useFullValueDescription(clzDesc, id))
			{
				if (Trc.enabled(Trc.FINER))
					Trc.info(Trc.FINER, "RepositoryID mismatch between sender and receiver", CLASS,
					                "readExternalizable");
				if (!((orbStream2.getFVDCodeBase()).meta(id).isExternalizable()))
					throw new IOException(clz.getName() + " is incompatible between sender and receiver");
			}

			int eVersion = 1;

			byte bVersion;
			if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
			{
				bVersion = orbStream2.read_octet();
			}
			else
			{
				// currentEnclose was just set to ENCLOSE_NONE, so readByte opens no enclosure
				// here.
				bVersion = readByte();

			}

			if ((bVersion < eVersion) || (bVersion > 2))
				throw new IOException("Invalid stream format version - " + bVersion);

			((Externalizable) result).readExternal(this);

			// On schema-enabled streams, startEnclosure opens an enclosure on every raw read, so
			// one left open by readExternal is closed here.
			if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
			{
				if (currentEnclose != ENCLOSE_NONE)
					endEnclosure();
			}

			currentEnclose = prevEnclose;
			readResolveClassDesc = clzDesc;

			if (Trc.enabled(Trc.FINER))
				Trc.complete(Trc.FINER, result == null ? null : result.getClass(), CLASS,
				                "readExternalizable:1577");
		}
		finally
		{
			currentObject = currentObjectPrev;
			popCachedLUDCL(currentObject);
			readObjectOSC = readObjectOSCPrev;

			if (isJ9VM && shouldUnmarkDLCL)
			{
				try
				{
					Long mark = popMarkedValue();
					if (Trc.enabled(Trc.FINER))
						Trc.info(Trc.FINER, CLASS, "readExternalizable:1587");
					LUDCLStackWalkOptimizer.LUDCLUnmarkFrame(mark);
				}
				catch (IllegalStateException isex)
				{
					Trc.ffdc(isex, CLASS, "readExternalizable:1591");
				}
			}
		}

		return result;
	}

	/**
	 * Allocates the Serializable instance through SERIALIZABLE_FACTORY and caches it before any
	 * field is read, so cyclic references resolve to it. The data is then read by the class
	 * serializer on schema-enabled streams, against the sender's FullValueDescription when
	 * repository ids differ, or through the local descriptor hierarchy.
	 */
	private Object readSerializable(final Class clz, ObjectStreamClass clzDesc, String id)
	                throws IOException, ClassNotFoundException
	{
		if (Trc.enabled(Trc.FINER))
			Trc.begin(Trc.FINER, CLASS, "readSerializable");

		Object result = null;
		Serializable obj = SERIALIZABLE_FACTORY.createSerializable(clz, clzDesc);

		addToCache(obj);

		
		if (orbStream2 != null && orbStream2.isSchemaEnabledForStream() && clzDesc.getSerializer() != null)
		{
			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, "clz = " + clz, CLASS, "readSerializable:1616");
			result = readSerializableForSchema(clz, obj, clzDesc, id);
		}
		else if (useFullValueDescription(clzDesc, id))
		{
			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, "clz = " + clz, CLASS, "readSerializable:1625");
			result = inputObjectFVD(obj, id, clzDesc);
		}
		else
		{
			result = inputObjectClassDesc(obj, clzDesc);
		}

		return result;
	}

	
	private Object readSerializableForSchema(Class clz, Object result, ObjectStreamClass clzDesc, String id)
	                throws IOException, ClassNotFoundException
	{

		if (Trc.enabled(Trc.FINER))
			Trc.begin(Trc.FINER, CLASS, "readSerializableForSchema");

		if (useFullValueDescription(clzDesc, id))
		{
			return inputObjectFVD(result, id, clzDesc);
		}
		else
		{
			// Serializer-based read when the repository ids match; readResolve is then armed for
			// this class.
			result = clzDesc.getSerializer().read(orbStream2, result, clzDesc);

			readResolveClassDesc = clzDesc;

			return result;
		}

	}

	/**
	 * Reads an enum value sent as its constant name. The serialVersionUID in the received
	 * repository id must match the one computed for the local class under the partner version.
	 * Partners without useNewEnumDesign put a 32-bit value before the name and field data after
	 * it, and both are consumed here.
	 */
	private Object readEnum(Class clz, String id) throws java.lang.ClassNotFoundException,
	                java.io.IOException, IllegalArgumentException
	{
		Object result = null;

		
		final short major = orbStream2.getPartnerMajor();
		final short minor = orbStream2.getPartnerMinor();
		final String enumRepoId = RepositoryId.createForAnyType(clz, false, major, minor);

		RepositoryId localRepId = RepositoryId.get(id);
		RepositoryId remoteRepId = RepositoryId.get(enumRepoId);

		if (!localRepId.getSerialVersionUID().equals(remoteRepId.getSerialVersionUID()))
		{
			throw new IOException("Mismatched serialization UIDs : Source (RepId " + remoteRepId + ") = "
			                + remoteRepId.getSerialVersionUID() + " whereas Target (RepId " + id + ") = "
			                + localRepId.getSerialVersionUID());
		}
		
		final boolean useNewEnumDesign = PartnerVersionUtil.isCompliantWithIssue10336(major, minor);
		
		if (!useNewEnumDesign)
		{
			
			// Read and discarded; only the name is used.
			orbStream2.read_long();
		}
		// The indirection is saved before the name string is read and restored afterwards, so the
		// enum is added to the value cache with the indirection it had before the string read.
		int indirection = orbStream2.getValueIndirection();

		
		Serializable stringResult = orbStream2.fast_read_value(null);
		
		orbStream2.setValueIndirection(indirection);

		
		// A name that is not a constant of clz raises IllegalArgumentException.
		result = Enum.valueOf(clz, (String) stringResult);
		

		orbStream2.addToValueCache(result);

		if (!useNewEnumDesign)
		{
			
			
			// The remaining data of the enum's class hierarchy is consumed against a null object:
			// a break bounds the loop, processClassHierarchy pushes a SUBCLASS frame per level
			// below the top serializable ancestor, and the loop drains those frames.
			ObjectStreamClass enumClzDesc = ObjectStreamClass.lookup(clz, pv.getPartnerMajor(), pv
			                .getPartnerMinor());
			pendingReadStack.addRecursionBreak();
			processClassHierarchy(null, enumClzDesc);
			simpleReadObjectLoop(null);
		}

		return result;
	}

	/**
	 * Reads an array's length and elements. The length is filter-checked before allocation, so a
	 * rejected length reserves no memory. A null class skips the elements. Primitive arrays are
	 * read in bulk and cached afterwards, while reference arrays are cached before their elements,
	 * so an element can refer back to its array.
	 */
	private Object readArray(Class clz) throws InvalidClassException
	{
		int length;
		if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
			length = orbStream2.read_longInVarint();
		else
			length = orbStream.read_ulong();

		filterCheck(clz, length);

		if (clz == null)
		{
			return inputArray(null, null, length);
		}

		Class component = clz.getComponentType();

		if (component.isPrimitive())
		{
			Object array = readPrimArray(component, length);
			addToCache(array);
			// No readResolve applies to arrays.
			readResolveClassDesc = null;
			return array;
		}

		Object[] array = (Object[]) Array.newInstance(component, length);
		addToCache(array);

		ObjectStreamClass clzDesc = ObjectStreamClass.lookup(component, pv.getPartnerMajor(), pv
		                .getPartnerMinor());

		return inputArray(array, clzDesc, 0);
	}

	/**
	 * Fills array from index start, choosing the element reader in this order: value type, any,
	 * remote interface, abstract interface. It is also the resume point for RESUME_ARRAY frames; a
	 * null array means the elements are skipped, and start is then the count still to skip.
	 */
	private Object inputArray(Object[] array, ObjectStreamClass clzDesc, int start)
	                throws InvalidClassException
	{
		if (null != orbStream2)
		{
			
			// Tells the encoder the element descriptor for the reads that follow.
			orbStream2.setOSC(clzDesc);
		}
		if (array == null)
		{
			return skipArray(start);
		}
		if (clzDesc.isValueType(orbStream2))
		{
			return readValueArray(array, clzDesc, start);
		}
		if (clzDesc.isAny())
		{
			return readObjectArray(array, clzDesc, start);
		}
		if (clzDesc.isRemoteInterface())
		{
			return readRemoteInterfaceArray(array, clzDesc, start);
		}
		if (clzDesc.isAbstractInterface(orbStream2))
		{
			return readAbstractInterfaceArray(array, clzDesc, start);
		}
		throw new MARSHAL("Unknown array type " + clzDesc.forClass().getName(), 0x4942f88b,
		                CompletionStatus.COMPLETED_NO);
	}

	/**
	 * Registers a newly created object before its contents are read. On the portable path it is
	 * keyed by currentOffset in marshalledObjectTable. On the encoder path it goes into the value
	 * cache, and an enum also records its indirection in enumValueIndirection.
	 */
	private void addToCache(Object obj)
	{
		if (orbStream2 == null)
		{
			if (marshalledObjectTable == null)
			{
				marshalledObjectTable = new Hashtable();
			}
			Integer id = currentOffset;
			marshalledObjectTable.put(id, obj);
		}
		else
		{
			orbStream2.addToValueCache(obj);

			if (obj instanceof Enum)
				enumValueIndirection = orbStream2.getValueIndirection();
		}
	}

	/**
	 * Reads and discards start elements, counting i down to 1. A pending element leaves a
	 * RESUME_ARRAY frame holding a null array and i, and an IndirectionException for an element is
	 * ignored. The result is null once all elements are consumed.
	 */
	private Object skipArray(int start) throws InvalidClassException
	{
		Object obj = null;
		for (int i = start; i > 0; i--)
		{
			
			if (orbStream2 != null)
			{
				try
				{
					if (isCollocated)
						orbStream2.setIsCollocated(isCollocated);
					obj = readValueFromCrossReferenceMap(orbStream2.fast_read_value(null));

					if (obj == DataValueReader.PENDING_READ)
					{
						boolean chunked = orbStream2.getPrevIsChunked();
						pendingReadStack.addResumeArray(null, null, i, chunked, -1);
						return obj;
					}
				}
				catch (IndirectionException e)
				{
				}
			}
			else
			{
				try
				{
					orbStream.read_value((Class) null);
				}
				catch (IndirectionException e)
				{
				}
			}
		}
		readResolveClassDesc = null;
		return null;
	}

	/**
	 * Reads value-type elements; a pending element leaves a frame with its slot index i, which
	 * continueSimpleReadObject fills before continuing at i + 1.
	 */
	private Object readValueArray(Object[] array, ObjectStreamClass clzDesc, int start)
	                throws InvalidClassException
	{
		Object obj = null;
		for (int i = start; i < array.length; i++)
		{
			obj = readObjectField(clzDesc);
			if (obj == DataValueReader.PENDING_READ)
			{
				boolean chunked = orbStream2.getPrevIsChunked();
				currentOffset = orbStream2.getValueIndirection();
				pendingReadStack.addResumeArray(array, clzDesc, i, chunked, currentOffset);
				return obj;
			}
			else
			{
				array[i] = obj;
			}
		}
		readResolveClassDesc = null;
		return array;
	}

	/**
	 * Each non-null element adds one object reference and filter-checks the array's declared
	 * component class, not the element's runtime class.
	 */
	private Object readObjectArray(Object[] array, ObjectStreamClass clzDesc, int start)
	                throws InvalidClassException
	{
		Object obj = null;
		for (int i = start; i < array.length; i++)
		{
			if (isCollocated)
				orbStream2.setIsCollocated(isCollocated);
			obj = readValueFromCrossReferenceMap(readAny());
			if (obj == DataValueReader.PENDING_READ)
			{
				boolean chunked = orbStream2.getPrevIsChunked();
				currentOffset = orbStream2.getValueIndirection();

				pendingReadStack.addResumeArray(array, clzDesc, i, chunked, currentOffset);
				return obj;

			}
			else
			{
				if (obj != null)
				{
					
					totalObjectRefs++;
					filterCheck(clzDesc.forClass(), -1);
				}
				array[i] = obj;
			}
		}
		readResolveClassDesc = null;
		return array;
	}

	/**
	 * Abstract-interface elements may be pending values; collocation is flagged once before the
	 * loop.
	 */
	private Object readAbstractInterfaceArray(Object[] array, ObjectStreamClass clzDesc,
	                int start) throws InvalidClassException
	{
		Object obj = null;
		Class clz = clzDesc.forClass();
		if (isCollocated)
			orbStream2.setIsCollocated(isCollocated);
		for (int i = start; i < array.length; i++)
		{

			obj = readAbstractInterface(clz);
			if (obj == DataValueReader.PENDING_READ)
			{
				boolean chunked = orbStream2.getPrevIsChunked();
				currentOffset = orbStream2.getValueIndirection();
				pendingReadStack.addResumeArray(array, clzDesc, i, chunked, currentOffset);
				return obj;

			}
			else
				array[i] = obj;
		}
		readResolveClassDesc = null;
		return array;
	}

	/**
	 * The stub class is looked up once for the component type; remote references are not checked
	 * for PENDING_READ, so no frame is pushed.
	 */
	private Object readRemoteInterfaceArray(Object[] array, ObjectStreamClass clzDesc, int start)
	{
		Class clz = clzDesc.forClass();
		Class stubClz = getStubClass(clz);
		for (int i = start; i < array.length; i++)
		{
			array[i] = readRemoteInterface(clz, stubClz);
		}
		readResolveClassDesc = null;
		return array;
	}

	/**
	 * Bulk-reads a primitive array with the matching IDL element type: int as long, long as long
	 * long, char as char or wchar depending on the partner version, and the other types by their
	 * namesakes.
	 */
	private Object readPrimArray(Class component, int size)
	{
		if (component == Integer.TYPE)
		{
			int[] array = new int[size];
			orbStream.read_long_array(array, 0, size);
			return array;
		}

		if (component == Byte.TYPE)
		{
			byte[] array = new byte[size];
			orbStream.read_octet_array(array, 0, size);
			return array;
		}

		if (component == Boolean.TYPE)
		{
			boolean[] array = new boolean[size];
			orbStream.read_boolean_array(array, 0, size);
			return array;
		}

		if (component == Long.TYPE)
		{
			long[] array = new long[size];
			orbStream.read_longlong_array(array, 0, size);
			return array;
		}

		if (component == Float.TYPE)
		{
			float[] array = new float[size];
			orbStream.read_float_array(array, 0, size);
			return array;
		}

		if (component == Double.TYPE)
		{
			double[] array = new double[size];
			orbStream.read_double_array(array, 0, size);
			return array;
		}

		if (component == Short.TYPE)
		{
			short[] array = new short[size];
			orbStream.read_short_array(array, 0, size);
			return array;
		}

		if (component == Character.TYPE)
		{
			char[] array = new char[size];
			if (PartnerVersionUtil.useOldChar(pv.getPartnerMajor(), pv.getPartnerMinor()))
			{
				orbStream.read_char_array(array, 0, size);
			}
			else
			{
				orbStream.read_wchar_array(array, 0, size);
			}
			return array;
		}
		throw new Error("Invalid primitive type: " + component.getName());
	}

	/**
	 * Decides whether to read against the sender's FullValueDescription. The test flag forces it.
	 * Otherwise an exact match between the received id and the local repository id, built with the
	 * encoder's old-UID setting and the partner version, selects the local descriptor, and
	 * RepositoryId.useFullValueDescription decides any mismatch.
	 */
	private boolean useFullValueDescription(ObjectStreamClass clzDesc, String id) throws IOException
	{
		
		if (useFVDOnly)
			return true;

		boolean useOldSUID = false; 
		if (orbStream2 != null)
			useOldSUID = orbStream2.getOldSUID();

		
		
		if (clzDesc.getRepositoryId(useOldSUID, pv.getPartnerMajor(), pv.getPartnerMinor()).equals(
		                id))
		{
			return false;
		}
		if (RepositoryId.useFullValueDescription(clzDesc.getType(), id, useOldSUID,
		                pv.getPartnerMajor(), pv.getPartnerMinor()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Pushes a SUBCLASS frame for each class level below the topmost serializable ancestor and
	 * returns that ancestor's descriptor for immediate reading. For C extends B extends A, all
	 * serializable above Object, frames for C then B are pushed and A is returned; the loop later
	 * pops B, then C, so the data is read A, B, C.
	 */
	private ObjectStreamClass processClassHierarchy(Object obj, ObjectStreamClass clzDesc)
	                throws InvalidClassException
	{
		ObjectStreamClass osc = clzDesc;
		ObjectStreamClass osc_parent = clzDesc.getSuperclass();
		while (osc_parent != null && osc_parent.isSerializable())
		{
			pendingReadStack.addSubclass(obj, osc, null);
			osc = osc_parent;
			osc_parent = osc_parent.getSuperclass();
		}
		return osc;
	}

	private Object inputObjectClassDesc(Object obj, ObjectStreamClass clzDesc) throws IOException,
	                ClassNotFoundException
	{
		clzDesc = processClassHierarchy(obj, clzDesc);

		return inputObjectUsingClassDesc(obj, clzDesc);
	}

	
	/**
	 * Reads one class level with the local descriptor. A class with writeObject is preceded by a
	 * format octet and a flag saying whether default fields were written, and its readObject is
	 * invoked when present. Otherwise default fields are read when the path is portable, the flag
	 * is set, or the partner version requires consuming them. Format-2 data is enclosed, and the
	 * enclosure is closed at the end.
	 */
	Object inputObjectUsingClassDesc(Object obj, ObjectStreamClass clzDesc) throws IOException,
	                ClassNotFoundException
	{
		defaultWriteObject = true;
		currentEnclose = ENCLOSE_NONE;
		if (clzDesc.hasWriteObject())
		{
			if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
			{
				currentEnclose = ENCLOSE_START;
				setFormatVersion(orbStream2.read_octet());
				defaultWriteObject = orbStream2.read_boolean();
			}
			else
			{
				// Cleared first so the two header reads are not rejected as custom data read
				// before default data.
				defaultWriteObject = false;
				setFormatVersion(readByte());
				defaultWriteObject = readBoolean();
			}
			if (formatVersion >= 2)
				currentEnclose = ENCLOSE_START;
			// A sender that wrote no default fields must be met by a local readObject to consume
			// its custom data.
			if (!defaultWriteObject && (clzDesc.readObjectMethod == null))
			{
				throw new StreamCorruptedException("No default data sent");
			}
		}
		currentFVD = null;
		currentObject = obj;
		currentClassDesc = clzDesc;
		Object retObj = obj;
		if (invokeObjectReader(clzDesc, obj, clzDesc.hasWriteObject()))
		{
			readResolveClassDesc = clzDesc;
		}
		else if (orbStream2 == null
		                || defaultWriteObject
		                || PartnerVersionUtil.consumeDefaultFields(pv.getPartnerMajor(), pv
		                                .getPartnerMinor()))
		{
			// Inside an enclosure, the fields and any nested values are drained here through a
			// BEGIN_FIELDS frame, so endEnclosure runs only after all of them are consumed.
			if (currentEnclose != ENCLOSE_NONE)
			{
				int prevEnclose = currentEnclose;

				if (!pendingReadStack.isEmpty())
					pendingReadStack.addRecursionBreak();

				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
				{
					ObjectSerializer serializer = clzDesc.getSerializer();
					if (serializer != null)
					{
						Object retVal = serializer.readFields(orbStream2, obj, clzDesc);
						retVal = simpleReadObjectLoop(retVal);
						
						currentEnclose = prevEnclose;

						if (currentEnclose != ENCLOSE_NONE)
							endEnclosure();

						readResolveClassDesc = clzDesc;

						return retVal;
					}
				}

				pendingReadStack.addBeginFields(obj, clzDesc, null);
				simpleReadObjectLoop(obj);

				currentEnclose = prevEnclose;
				retObj = obj;
			}
			else
			{
				int prevEnclose = currentEnclose;

				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
				{
					ObjectSerializer serializer = clzDesc.getSerializer();
					if (serializer != null)
					{
						Object retVal = serializer.readFields(orbStream2, obj, clzDesc);

						retVal = simpleReadObjectLoop(retVal);

						currentEnclose = prevEnclose;

						readResolveClassDesc = clzDesc;

						return retVal;
					}
				}

				// Outside an enclosure, inputClassFields may return PENDING_READ with a frame
				// pushed; the caller's loop then finishes this level.
				retObj = inputClassFields(obj, clzDesc, 0);
				currentEnclose = prevEnclose;
			}
		}
		else
		{
			// No fields were read on this path, yet readResolve is still armed for the class.
			readResolveClassDesc = clzDesc;
		}
		if (currentEnclose != ENCLOSE_NONE)
			endEnclosure();

		return retObj;
	}

	/**
	 * Reads an object against the sender's class hierarchy obtained from cbSender. Starting at the
	 * sender's leaf, each level is matched by class name against the local descriptors from
	 * leafClzDesc upward. A level without a local match has its fields skipped, unless it is
	 * custom-marshalled, which raises NO_IMPLEMENT. Each level that has a base gets a SUBCLASS
	 * frame, and the base-most level is read immediately.
	 */
	private Object inputObjectFVD(Object obj, String id, ObjectStreamClass leafClzDesc)
	                throws IOException, ClassNotFoundException
	{
		if (Trc.enabled(Trc.FINER))
			Trc.begin(Trc.FINER, CLASS, "inputObjectFVD");

		if (cbSender == null)
		{
			if (orbStream2 != null)
			{
				cbSender = orbStream2.getFVDCodeBase();
			}

			if (cbSender == null)
			{
				IOException ioe = new IOException("No sending context");
				if (Trc.enabled())
					Trc.warn(ioe.toString() + " " + id + " " + leafClzDesc.getName(), ioe, CLASS,
					                "inputObjectFVD:2141");
				throw ioe;
			}
		}

		
		
		
		
		if (orbStream2 != null && orbStream2.getIsCollocated() && cbSender instanceof FVDCodeBaseImpl)
		{
			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, "Set PartnerVersion for FVDCodeBaseImpl", CLASS,
				                "inputObjectFVD:2149");
			((FVDCodeBaseImpl) cbSender).setPartnerVersion(orbStream2.getPartnerMajor(), orbStream2
			                .getPartnerMinor(), orbStream2.getPartnerExtended());
		}

		FullValueDescription start_fvd = cbSender.meta(id);
		FullValueDescription fvd = start_fvd;
		FullValueDescription this_fvd = null;
		Object retObj = null;
		ObjectStreamClass clzDesc = null;

		
		// With no local class at all, only a truncatable sender type can be read, by skipping down
		// to a known base.
		if (leafClzDesc == null && !start_fvd.is_truncatable)
		{
			String errStr = "The sender's class "
			                + id
			                + " is not present on the local classpath, and the class is not marked as truncatable, so it cannot be unmarshaled.";
			throw new NO_IMPLEMENT(errStr, 0x4f4d0001,
			                CompletionStatus.COMPLETED_NO);
		}

		while (true)
		{

			
			
			

			this_fvd = fvd;

			RepositoryId fvdid = RepositoryId.get(fvd.id);
			clzDesc = leafClzDesc;

			
			
			

			// A non-serializable local class ends the search without a match.
			while (clzDesc != null)
			{
				if (!clzDesc.isSerializable())
				{
					
					clzDesc = null;
					break;
				}

				if (clzDesc.forClass().getName().equals(fvdid.getClassName()))
				{
					// base classes of the sender are searched from the matched local class upward
					leafClzDesc = clzDesc;
					break;
				}

				clzDesc = clzDesc.getSuperclass();
			}

			if (clzDesc == null && fvd.is_custom)
			{
				String errStr = "The sender's class "
				                + id
				                + " is not present on the local classpath, and the class is marked as custom marshalled, so it cannot be unmarshaled.";
				throw new NO_IMPLEMENT(errStr, 0x4f4d0001,
				                CompletionStatus.COMPLETED_NO);
			}

			// Example: sender D extends C extends B, with only C and B local and D not custom. D
			// is unmatched and framed with a null descriptor, C matches and is framed, and B
			// matches and has no base, so B is read now, then C, and D's members are skipped.
			if (fvd.base_value == null || fvd.base_value.length() == 0)
				break;

			fvd = cbSender.meta(fvd.base_value);
			if (fvd == null)
				break;

			// The frame pairs the sender level just examined with its local match, which may be
			// null.
			pendingReadStack.addSubclass(obj, clzDesc, this_fvd);
		}

		
		
		
		
		

		if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
		{

			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, CLASS, "inputObjectFVD:2215");
			retObj = inputObjectUsingFVDWithSerializer(obj, this_fvd, clzDesc);
		}
		else
		{
			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, CLASS, "inputObjectFVD:2220");
			retObj = inputObjectUsingFVD(obj, this_fvd, clzDesc);
		}

		return retObj;
	}

	/**
	 * Reads one class level against the sender's FullValueDescription; with no local class, the
	 * members are skipped. A custom sender level carries the same format header as in
	 * inputObjectUsingClassDesc and is handed to the local readObject; if the local class has
	 * none, default data must have been sent. Default fields are read in the sender's member
	 * order.
	 */
	private Object inputObjectUsingFVD(Object obj, FullValueDescription fvd,
	                ObjectStreamClass clzDesc) throws IOException, ClassNotFoundException
	{
		if (clzDesc == null)
		{
			
			skipFields(fvd.members);
			return obj;
		}

		defaultWriteObject = true;
		currentEnclose = ENCLOSE_NONE;

		// An Externalizable sender description cannot feed a local class read this way.
		if (fvd.is_custom)
		{
			if (fvd.isExternalizable())
				throw new StreamCorruptedException(clzDesc.getType().getName()
				                + " is incompatible between sender and receiver");

			if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
			{
				
				setFormatVersion(orbStream2.read_octet());
				defaultWriteObject = orbStream2.read_boolean();
			}
			else
			{

				
				
				defaultWriteObject = false;
				setFormatVersion(readByte());
				defaultWriteObject = readBoolean();
			}

			if (formatVersion >= 2)
				currentEnclose = ENCLOSE_START;

			if (!defaultWriteObject && (clzDesc.readObjectMethod == null))
			{
				throw new StreamCorruptedException("No default data sent");
			}
		}

		currentFVD = fvd;

		currentObject = obj;
		currentClassDesc = clzDesc;

		Object retObj = obj;
		// Passing is_custom as the isCustom flag makes a local readObject see ENCLOSE_EMPTY when
		// the sender wrote no custom data.
		if (invokeObjectReader(clzDesc, obj, fvd.is_custom))
		{
			readResolveClassDesc = clzDesc;
		}
		else
		{
			if (fvd.is_custom)
			{
				if (Trc.enabled(Trc.FINER))
					Trc.info(Trc.FINER, "Local class for " + RepositoryId.get(fvd.id)
					                + " not custom marshal capable whereas remote class is.", CLASS,
					                "inputObjectUsingFVD:2287");

				if (!defaultWriteObject)
				{
					throw new StreamCorruptedException(
					                "defaultWriteObject or writeFields not called on the sender's side");
				}
			}
			if (currentEnclose != ENCLOSE_NONE)
			{
				int prevEnclose = currentEnclose;

				if (!pendingReadStack.isEmpty())
					pendingReadStack.addRecursionBreak();

				pendingReadStack.addBeginFields(obj, clzDesc, fvd);
				simpleReadObjectLoop(obj);

				currentEnclose = prevEnclose;
				retObj = obj;
			}
			else
			{
				retObj = inputClassFields(obj, clzDesc, fvd, 0);
			}
		}

		if (currentEnclose != ENCLOSE_NONE)
			endEnclosure();

		return retObj;
	}

	/**
	 * Same flow as inputObjectUsingFVD, except that unmatched levels are skipped and fields are
	 * read through the class serializer.
	 */
	private Object inputObjectUsingFVDWithSerializer(Object obj, FullValueDescription fvd,
	                ObjectStreamClass clzDesc) throws IOException, ClassNotFoundException
	{

		if (Trc.enabled(Trc.FINER))
			Trc.begin(Trc.FINER, CLASS, "inputObjectUsingFVDWithSerializer");

		if (clzDesc == null)
		{
			
			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, CLASS, "inputObjectUsingFVDWithSerializer:2325");
			skipFieldsWithSerializer(fvd.members);
			return obj;
		}

		defaultWriteObject = true;
		currentEnclose = ENCLOSE_NONE;

		if (fvd.is_custom)
		{
			if (fvd.isExternalizable())
				throw new StreamCorruptedException(clzDesc.getType().getName()
				                + " is incompatible between sender and receiver");

			
			if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
			{
				
				setFormatVersion(orbStream2.read_octet());
				defaultWriteObject = orbStream2.read_boolean();
			}
			else
			{

				
				
				defaultWriteObject = false;
				setFormatVersion(readByte());
				defaultWriteObject = readBoolean();
			}

			if (formatVersion >= 2)
				currentEnclose = ENCLOSE_START;

			if (!defaultWriteObject && (clzDesc.readObjectMethod == null))
			{
				throw new StreamCorruptedException("No default data sent");
			}
		}

		currentFVD = fvd;

		currentObject = obj;
		currentClassDesc = clzDesc;

		Object retObj = obj;
		if (invokeObjectReader(clzDesc, obj, fvd.is_custom))
		{
			readResolveClassDesc = clzDesc;
		}
		else
		{
			if (fvd.is_custom)
			{
				if (Trc.enabled(Trc.FINER))
					Trc.info(Trc.FINER, "Local class for " + RepositoryId.get(fvd.id)
					                + " not custom marshal capable whereas remote class is.", CLASS,
					                "inputObjectUsingFVDWithSerializer:2379");

				if (!defaultWriteObject)
				{
					throw new StreamCorruptedException(
					                "defaultWriteObject or writeFields not called on the sender's side");
				}
			}
			if (currentEnclose != ENCLOSE_NONE)
			{
				if (Trc.enabled(Trc.FINER))
					Trc.info(Trc.FINER, CLASS, "inputObjectUsingFVDWithSerializer:2391");
				int prevEnclose = currentEnclose;

				if (!pendingReadStack.isEmpty())
					pendingReadStack.addRecursionBreak();

				pendingReadStack.addBeginFields(obj, clzDesc, fvd);
				simpleReadObjectLoop(obj);

				currentEnclose = prevEnclose;
				retObj = obj;
			}
			else
			{
				if (Trc.enabled(Trc.FINER))
					Trc.info(Trc.FINER, CLASS, "inputObjectUsingFVDWithSerializer:2402");
				
				retObj = inputClassFieldsWithSerializerAndFVD(obj, clzDesc, fvd, 0);
			}
		}

		if (currentEnclose != ENCLOSE_NONE)
			endEnclosure();

		return retObj;
	}

	/**
	 * Per-thread stack of native frame marks, so nested readObject and readExternal calls unmark
	 * in the reverse order of marking.
	 */
	private static java.lang.ThreadLocal<java.util.Stack<Long>> threadLocalMarkReturnValues = new java.lang.ThreadLocal<java.util.Stack<Long>>()
	{
		@Override
		protected java.util.Stack<Long> initialValue()
		{
			return new java.util.Stack<Long>();
		}
	};

	private void pushMarkedValue(Long markReturnValue)
	{
		threadLocalMarkReturnValues.get().push(markReturnValue);
	}

	/**
	 * Returns null when the stack is empty.
	 */
	private Long popMarkedValue()
	{
		Stack<Long> stack = threadLocalMarkReturnValues.get();
		Long val = null;
		if (!stack.empty())
			val = stack.pop();

		return val;

	}

	/**
	 * Invokes the class's private readObject with this stream and reports whether it ran. A class
	 * without one, or with an inaccessible one, returns false so the caller reads default fields
	 * instead. Exceptions from readObject are rethrown unwrapped when they are
	 * ClassNotFoundException, IOException, RuntimeException or Error.
	 */
	boolean invokeObjectReader(ObjectStreamClass clzDesc, Object obj, boolean isCustom)
	                throws ClassNotFoundException, IOException
	{
		if (Trc.enabled(Trc.FINER))
			Trc.begin(Trc.FINER, CLASS, "invokeObjectReader");

		boolean shouldUnmarkDLCL = false;

		if (clzDesc.readObjectMethod == null)
		{
			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, CLASS, "invokeObjectReader:2453");
			return false;
		}

		try
		{
			// When the sender wrote no custom data, ENCLOSE_EMPTY makes readObject's raw reads
			// report end of data instead of consuming bytes that belong to what follows.
			if (!isCustom)
			{
				currentEnclose = ENCLOSE_EMPTY;
			}

			// For partners that need an old Calendar, java.util.Calendar gets only its default
			// fields read, and its readObject is not invoked.
			if (clzDesc.getName().equals("java.util.Calendar") && orbStream != null)
			{
				short major = pv.getPartnerMajor();
				short minor = pv.getPartnerMinor();
				if (PartnerVersionUtil.needAnOldCalendar(major, minor))
				{
					if (Trc.enabled(Trc.FINER))
						Trc
						                .info(
						                                Trc.FINER,
						                                "WARNING: IBM partner version major="
						                                                + major
						                                                + " and minor="
						                                                + minor
						                                                + ": Only default fields of java.util.Calendar were read",
						                                CLASS, "invokeObjectReader:2485");
					defaultReadObject();
					return true;
				}
			}

			if (isJ9VM)
			{
				pushMarkedValue(LUDCLStackWalkOptimizer.LUDCLMarkFrame());
				shouldUnmarkDLCL = true;
			}

			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, CLASS, "invokeObjectReader:2498");

			// readObjectOSC names the running reader for the class-loader helpers during the call.
			ObjectStreamClass readObjectOSCPrev = readObjectOSC;
			readObjectOSC = clzDesc;
			clzDesc.readObjectMethod.invoke(obj, readObjectArglist);
			readObjectOSC = readObjectOSCPrev;

			return true;

		}
		catch (InvocationTargetException e)
		{
			if (Trc.enabled())
				Trc.warn(e, CLASS, "invokeObjectReader:2507");

			Throwable targetException = e.getTargetException();

			if (targetException instanceof ClassNotFoundException)
			{
				throw (ClassNotFoundException) targetException;
			}

			if (targetException instanceof IOException)
			{
				throw (IOException) targetException;
			}
			if (targetException instanceof RuntimeException)
			{
				throw (RuntimeException) targetException;
			}
			if (targetException instanceof Error)
			{
				throw (Error) targetException;
			}
			throw new Error("internal error");

		}
		catch (IllegalAccessException e)
		{
			Trc.ffdc(e, CLASS, "invokeObjectReader:2521");
			return false;
		}
		finally
		{
			if (isJ9VM && shouldUnmarkDLCL)
			{
				try
				{
					Long mark = popMarkedValue();
					LUDCLStackWalkOptimizer.LUDCLUnmarkFrame(mark);
				}
				catch (IllegalStateException isex)
				{
					Trc.ffdc(isex, CLASS, "invokeObjectReader:2529");
				}
			}
		}
	}

	/**
	 * Resets the per-message state so the instance can be reused; setOrbStream must then be called
	 * again, since the frame stack and wrapper are discarded. It also removes this thread's
	 * ValueHandlerImpl.THREAD_LOCAL_PV value.
	 */
	protected void clearStream()
	{
		depth = 0;
		totalObjectRefs = 0;
		streamBytes = 0;

		pendingReadStack = null;
		wrapper = null;

		orbStream = null;
		orbStream2 = null;
		pv = PartnerVersion.UNKNOWN;
		ValueHandlerImpl.THREAD_LOCAL_PV.remove();
		vStream = null;
		formatVersion = 0;
		marshalledObjectTable = null;
		cbSender = null;
		currentObject = null;
		currentClass = null;
		currentClassDesc = null;
		readObjectOSC = null;
		readResolveClassDesc = null;
		currentOffset = 0;
		currentFVD = null;
		currentEnclose = ENCLOSE_NONE;
		callbacks = null;
		inUse = false;
		interop = Interop.NO_IBM_ORB;
		deepCopyMap = null;
		srcObject = null;
		srcClzDesc = null;
		crossReferenceMap = null;
		customByteArray = null;
		currPointer = 0;
		enumValueIndirection = 0;

		isCollocated = false;
		areFieldsDeepCopied = false;
		isWriteFieldsInvoked = false;
		usingORB = false;
		defaultWriteObject = false;
	}

	Object readPrimGetField(ObjectStreamField field) throws IOException
	{
		switch (field.getTypeCode())
		{
			case 'Z':
				return orbStream.read_boolean();

			case 'B':
				return orbStream.read_octet();

			case 'C':
				return orbStream.read_wchar();

			case 'S':
				return orbStream.read_short();

			case 'I':
			{
				int val = 0;
				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
					val = orbStream2.read_longInVarint();
				else
					val = orbStream.read_long();

				return val;
			}

			case 'J':
			{
				long val = 0;
				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
					val = orbStream2.read_longlongInVarint();
				else
					val = orbStream.read_longlong();

				return val;
			}

			case 'F':
				return orbStream.read_float();

			case 'D':
				return orbStream.read_double();

			default:
				throw new InvalidClassException(field.getObjectStreamClass().getName());
		}
	}

	/**
	 * Collects a class level's default fields by name. In collocated mode without ORB use, fields
	 * are first copied from srcObject if needed; then each non-static, non-transient field of
	 * currentObject is captured and reset to its default. Otherwise the fields are decoded in the
	 * given local order, and a pending object field is drained immediately because the map must
	 * hold its final value.
	 */
	private HashMap readClassFields(final ObjectStreamField[] fields) throws IOException,
	                ClassNotFoundException
	{
		HashMap values = new HashMap(fields.length, 1.0f);
		Object obj = null;

		if ((isCollocated) && ((!usingORB) && (!isWriteFieldsInvoked)))
		{
			if (!areFieldsDeepCopied)
			{
				FastPathForCollocated.writeNonStaticNonTransientFields(srcObject, currentObject, orbStream2
				                .getClassLoader(), orbStream2.orb(), deepCopyMap, currentObject.getClass(),
				                srcClzDesc, currentClassDesc);
			}

			for (int i = 0; i < fields.length; i++)
			{
				Field field = fields[i].getField();
				if (field != null)
				{
					int mode = field.getModifiers();
					if (!Modifier.isStatic(mode) && !Modifier.isTransient(mode))
					{
						if (!Modifier.isPublic(mode))
							setAccessible(field);
						try
						{
							obj = field.get(currentObject);
							values.put(field.getName(), obj);
							setDefaultValues(currentObject, field);
						}
						catch (IllegalAccessException e)
						{
							IOException io = new IOException("Illegal Access of field " + field.getName());
							io.initCause(e);
							throw io;
						}
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < fields.length; i++)
			{
				ObjectStreamField field = fields[i];
				if (field.isPrimitive())
				{
					obj = readPrimGetField(field);
				}
				else
				{
					obj = readObjectField(field.getObjectStreamClass());
					if (obj == DataValueReader.PENDING_READ)
					{
						incrementDepth();
						incrementObjectReferences();
						boolean chunked = orbStream2.getPrevIsChunked();
						currentOffset = orbStream2.getValueIndirection();
						int readOffset = currentOffset;
						if (!pendingReadStack.isEmpty())
							pendingReadStack.addRecursionBreak();
						obj = simpleReadObjectLoop(obj);
						obj = doPostReadProcessing(obj, chunked, readOffset);
						decrementDepth();
					}
				}
				values.put(field.getName(), obj);
			}
		}
		return values;
	}

	/**
	 * Same as above, but in the sender's member order; members without a local field are read and
	 * discarded.
	 */
	private HashMap readClassFields(final ValueMember[] fields) throws IOException,
	                ClassNotFoundException
	{
		HashMap values = new HashMap(fields.length, 1.0f);
		Object obj = null;

		ObjectStreamClass clzDesc = currentClassDesc;
		for (int i = 0; i < fields.length; i++)
		{
			ValueMember vmember = fields[i];
			ObjectStreamField field = clzDesc.getField(vmember);
			if (field == null)
			{
				
				skipField(vmember);
				continue;
			}

			if (field.isPrimitive())
			{
				obj = readPrimGetField(field);
			}
			else
			{
				wrapper.setValueMember(vmember);
				obj = readObjectField(field.getObjectStreamClass());
				if (obj == DataValueReader.PENDING_READ)
				{
					boolean chunked = orbStream2.getPrevIsChunked();
					currentOffset = orbStream2.getValueIndirection();
					int readOffset = currentOffset;
					if (!pendingReadStack.isEmpty())
						pendingReadStack.addRecursionBreak();
					obj = simpleReadObjectLoop(obj);
					obj = doPostReadProcessing(obj, chunked, readOffset);
				}
			}
			values.put(field.getName(), obj);
		}

		return values;
	}

	/**
	 * Reads local fields from index start into obj. A pending object field pushes RESUME_FIELDS
	 * with its index and returns PENDING_READ; when the frame is resumed, the field at that index
	 * is stored and reading continues with the next one. On completion, readResolve is armed for
	 * this class.
	 */
	private Object inputClassFields(Object obj, ObjectStreamClass clzDesc, int start)
	                throws InvalidClassException, StreamCorruptedException, ClassNotFoundException,
	                IOException
	{
		final ObjectStreamField[] fields = clzDesc.getFieldsNoCopy();

		for (int i = start; i < fields.length; ++i)
		{
			final ObjectStreamField field = fields[i];
			if (field.isPrimitive())
			{
				inputPrimitiveField(obj, field);
			}
			else
			{
				
				final ObjectStreamClass fieldDescClzDesc = field.getObjectStreamClass();
				Object readObj = readObjectField(fieldDescClzDesc);

				if (readObj == DataValueReader.PENDING_READ)
				{
					boolean chunked = orbStream2.getPrevIsChunked();
					currentOffset = orbStream2.getValueIndirection();
					pendingReadStack.addResumeFields(obj, clzDesc, i, chunked, currentOffset);
					return readObj;
				}
				else
				{
					inputObjectField(obj, readObj, field);
				}
			}
		}
		readResolveClassDesc = clzDesc;
		return obj;
	}

	/**
	 * Stores an object value by reflection. Nothing happens when obj, the local field or the value
	 * is null, so such fields keep their current value. Failures become InvalidClassException
	 * naming the value's class.
	 */
	private void inputObjectField(Object obj, Object readObj, ObjectStreamField field)
	                throws InvalidClassException
	{
		ReflectField rfield = field.getReflectField();

		if (obj != null && rfield != null && readObj != null)
		{
			try
			{
				rfield.set(obj, readObj);
			}
			catch (Exception e)
			{
				Trc.ffdc(e, CLASS, "inputObjectField:2816");
				InvalidClassException ee = new InvalidClassException(readObj.getClass().getName(),
				                "Assigning instance to field " + field.getField().getName() + " of type "
				                                + field.getType().getName());
				ee.initCause(e);
				throw ee;
			}
		}
	}

	/**
	 * Reads fields in the sender's member order from index start. Members with no local field are
	 * skipped, and object values whose type does not fit the local field are dropped, leaving the
	 * field untouched. A pending field saves both the local field offset, used for storing, and
	 * the member index, used for resuming.
	 */
	private Object inputClassFields(Object obj, ObjectStreamClass clzDesc, FullValueDescription fvd,
	                int start) throws InvalidClassException, StreamCorruptedException,
	                ClassNotFoundException, IOException
	{
		Object readObj = null;
		final ValueMember[] fvd_fields = fvd.members;

		for (int i = start; i < fvd_fields.length; ++i)
		{
			final ValueMember fvd_field = fvd_fields[i];
			final ObjectStreamField clz_field = clzDesc.getField(fvd_field);

			if (clz_field == null)
			{
				skipField(fvd_field);
			}
			else if (clz_field.isPrimitive())
			{
				inputPrimitiveField(obj, clz_field);
			}
			else
			{
				
				wrapper.setValueMember(fvd_field);

				final ObjectStreamClass fieldDescClzDesc = clz_field.getObjectStreamClass();
				readObj = readObjectField(fieldDescClzDesc);

				if (readObj == DataValueReader.PENDING_READ)
				{
					boolean chunked = orbStream2.getPrevIsChunked();
					int offset = getFieldOffset(clzDesc, clz_field);
					currentOffset = orbStream2.getValueIndirection();
					pendingReadStack.addResumeFields(obj, clzDesc, offset, fvd, i, chunked, currentOffset);
					return readObj;
				}
				else if (readObj != null)
				{
					if (!clz_field.getType().isAssignableFrom(readObj.getClass()))
					{
						readObj = null;
						
					}
					else
					{
						inputObjectField(obj, readObj, clz_field);
					}
				}
			}
		}
		readResolveClassDesc = clzDesc;
		return obj;
	}

	/**
	 * Serializer variant of the previous method. A MARSHAL while reading a member is recovered by
	 * skipping that member by its TypeCode and closing its value. One particular minor code raised
	 * while skipping is ignored; any other propagates.
	 */
	private Object inputClassFieldsWithSerializerAndFVD(Object obj, ObjectStreamClass clzDesc,
	                FullValueDescription fvd, int start) throws InvalidClassException,
	                StreamCorruptedException, ClassNotFoundException, IOException
	{

		if (Trc.enabled(Trc.FINER))
			Trc.begin(Trc.FINER, CLASS, "inputClassFieldsWithSerializerAndFVD");

		Object readObj = null;
		final ValueMember[] fvd_fields = fvd.members;

		for (int i = start; i < fvd_fields.length; ++i)
		{
			final ValueMember fvd_field = fvd_fields[i];
			final ObjectStreamField clz_field = clzDesc.getField(fvd_field);

			if (clz_field == null)
			{
				if (Trc.enabled(Trc.FINER))
					Trc.info(Trc.FINER, CLASS, "inputClassFieldsWithSerializerAndFVD:2900");
				try
				{
					skipFieldWithSerializer(fvd_field);
				}
				catch (MARSHAL e)
				{
					if (e.minor == 0x4942f8f5)
					{
						
					}
					else
					{
						throw e;
					}
				}
			}
			else if (clz_field.isPrimitive())
			{
				inputPrimitiveField(obj, clz_field);
			}
			else
			{
				try
				{
					
					wrapper.setValueMember(fvd_field);

					final ObjectStreamClass fieldDescClzDesc = clz_field.getObjectStreamClass();
					

					ObjectSerializer serializer = clzDesc.getSerializer();
					readObj = serializer.readFieldForMeta(orbStream2, fieldDescClzDesc);

					if (readObj == DataValueReader.PENDING_READ)
					{
						boolean chunked = orbStream2.getPrevIsChunked();
						int offset = getFieldOffset(clzDesc, clz_field);
						currentOffset = orbStream2.getValueIndirection();
						pendingReadStack.addResumeFields(obj, clzDesc, offset, fvd, i, chunked, currentOffset);
						return readObj;
					}
					else if (readObj != null)
					{
						if (!clz_field.getType().isAssignableFrom(readObj.getClass()))
						{
							readObj = null; 
						}
						else
						{
							inputObjectField(obj, readObj, clz_field);
						}
					}

				}
				catch (MARSHAL e)
				{

					boolean chunked = orbStream2.getPrevIsChunked();

					int prevEnclose = currentEnclose;
					currentEnclose = ENCLOSE_NONE;

					if (Trc.enabled(Trc.FINER))
						Trc.info(Trc.FINER, "About to skip field " + fvd_field.type, CLASS,
						                "inputClassFieldsWithSerializerAndFVD");
					try
					{
						orbStream2.skipFieldsUsingTypeCode(e, fvd_field.type);
					}
					catch (MARSHAL e2)
					{
						if (e2.minor == 0x4942f8f5)
						{
							
						}
						else
						{
							throw e2;
						}
					}

					currentEnclose = prevEnclose;

					orbStream2.post_fast_read_value2(chunked);

				}

			}
		}

		readResolveClassDesc = clzDesc;
		return obj;
	}

	/**
	 * Position of field in the local field list, found by identity; -1 if it is absent.
	 */
	private int getFieldOffset(ObjectStreamClass clzDesc, ObjectStreamField field)
	{
		final ObjectStreamField[] clz_fields = clzDesc.getFieldsNoCopy();

		for (int j = 0; j < clz_fields.length; ++j)
		{
			if (clz_fields[j] == field)
				return j;
		}

		return -1;
	}

	/**
	 * Finishes a nested value: ends its chunk, then applies readResolve. A replacement is
	 * re-cached at idValue so later back-references get it; for example, an object read at offset
	 * 40 that resolves to a singleton S is re-registered as S at 40.
	 */
	Object doPostReadProcessing(Object obj, boolean chunked, int idValue)
	{
		orbStream2.post_fast_read_value(chunked);

		if (readResolveClassDesc != null)
		{
			Object replaceObj = obj;
			obj = readResolveClassDesc.readResolve(obj);

			if (obj != replaceObj)
			{
				orbStream2.addToValueCache(idValue, obj);
			}
		}
		return obj;
	}

	private void skipFields(ValueMember[] fields) throws InvalidClassException,
	                StreamCorruptedException, ClassNotFoundException, IOException
	{
		for (int i = 0; i < fields.length; ++i)
			skipField(fields[i]);
	}

	/**
	 * Reads and discards one sender member on schema-enabled streams. Locally known classes go
	 * through their serializer and others through the wrapper. A pending value is drained at once
	 * with no enclosure, and a MARSHAL is recovered by skipping by TypeCode.
	 */
	private void skipFieldWithSerializer(ValueMember member) throws IOException,
	                ClassNotFoundException
	{

		
		wrapper.setValueMember(member);

		
		Object obj = null;
		if (wrapper.isPrimitive())
		{
			skipPrimField(member);
		}

		else
		{
			try
			{
				final Class clz = wrapper.getType();
				if (clz != null)
				{
					ObjectStreamClass clzOSC = ObjectStreamClass.lookup(clz, true);
					obj = clzOSC.getSerializer().readFieldForMeta(orbStream2, clzOSC);
				}
				else
				{
					obj = readObjectField(wrapper);
				}
				if (obj == DataValueReader.PENDING_READ)
				{
					boolean chunked = orbStream2.getPrevIsChunked();
					currentOffset = orbStream2.getValueIndirection();
					int readOffset = currentOffset;
					if (!pendingReadStack.isEmpty())
						pendingReadStack.addRecursionBreak();

					int prevEnclose = currentEnclose;
					currentEnclose = ENCLOSE_NONE;
					obj = simpleReadObjectLoop(obj);
					obj = doPostReadProcessing(obj, chunked, readOffset);
					currentEnclose = prevEnclose;

				}
			}
			catch (MARSHAL e)
			{
				boolean chunked = orbStream2.getPrevIsChunked();

				int prevEnclose = currentEnclose;
				currentEnclose = ENCLOSE_NONE;

				if (Trc.enabled(Trc.FINER))
					Trc.info(Trc.FINER, "About to skip field " + member.type, CLASS,
					                "skipFieldWithSerializer");

				orbStream2.skipFieldsUsingTypeCode(e, member.type);

				currentEnclose = prevEnclose;

				orbStream2.post_fast_read_value2(chunked);

			}

		}
	}

	/**
	 * Reads and discards one sender member so the stream stays aligned. Primitives are skipped by
	 * kind. Object members are read with the local descriptor when the class loads and otherwise
	 * with the wrapper, and a pending value is drained at once with the enclosure cleared.
	 */
	private void skipField(ValueMember member) throws IOException, ClassNotFoundException
	{
		
		wrapper.setValueMember(member);

		
		if (wrapper.isPrimitive())
		{
			skipPrimField(member);
		}

		else
		{
			final Class clz = wrapper.getType();
			Object obj = null;
			if (clz != null)
			{
				obj = readObjectField(ObjectStreamClass.lookup(clz, false));
			}
			else
			{
				obj = readObjectField(wrapper);
			}
			if (obj == DataValueReader.PENDING_READ)
			{
				boolean chunked = orbStream2.getPrevIsChunked();
				currentOffset = orbStream2.getValueIndirection();
				int readOffset = currentOffset;
				if (!pendingReadStack.isEmpty())
					pendingReadStack.addRecursionBreak();
				int prevEnclose = currentEnclose;
				currentEnclose = ENCLOSE_NONE;
				obj = simpleReadObjectLoop(obj);
				obj = doPostReadProcessing(obj, chunked, readOffset);
				currentEnclose = prevEnclose;
			}
		}
	}

	/**
	 * Schema-enabled counterpart of skipFields, with the same per-member handling as
	 * skipFieldWithSerializer apart from its MARSHAL recovery.
	 */
	private void skipFieldsWithSerializer(ValueMember[] fields) throws InvalidClassException,
	                StreamCorruptedException, ClassNotFoundException, IOException
	{

		Object obj = null;
		for (int i = 0; i < fields.length; ++i)
		{
			ValueMember field = fields[i];
			wrapper.setValueMember(field);

			if (wrapper.isPrimitive())
			{
				skipPrimField(field);
			}
			else
			{
				final Class clz = wrapper.getType();
				if (clz != null)
				{
					ObjectStreamClass clzOSC = ObjectStreamClass.lookup(clz, true);
					obj = clzOSC.getSerializer().readFieldForMeta(orbStream2, clzOSC);
				}
				else
				{
					obj = readObjectField(wrapper);
				}
				if (obj == DataValueReader.PENDING_READ)
				{
					boolean chunked = orbStream2.getPrevIsChunked();
					currentOffset = orbStream2.getValueIndirection();
					int readOffset = currentOffset;
					if (!pendingReadStack.isEmpty())
						pendingReadStack.addRecursionBreak();

					int prevEnclose = currentEnclose;
					currentEnclose = ENCLOSE_NONE;
					obj = simpleReadObjectLoop(obj);
					obj = doPostReadProcessing(obj, chunked, readOffset);
					currentEnclose = prevEnclose;
				}
			}
		}
	}

	/**
	 * Consumes one primitive by TypeCode kind. char and wchar are both read as wchar, and the long
	 * kinds are read as varints on schema-enabled streams. Other kinds read nothing.
	 */
	private void skipPrimField(ValueMember vmember)
	{
		int typecode = vmember.type.kind().value();

		switch (typecode)
		{
			case TCKind._tk_boolean:
				orbStream.read_boolean();
				break;

			case TCKind._tk_octet:
				orbStream.read_octet();
				break;

			case TCKind._tk_wchar:
			case TCKind._tk_char:
				orbStream.read_wchar();
				break;

			case TCKind._tk_short:
				orbStream.read_short();
				break;

			case TCKind._tk_long:
				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
					orbStream2.read_longInVarint();
				else
					orbStream.read_long();
				break;

			case TCKind._tk_longlong:
				if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
					orbStream2.read_longlongInVarint();
				else
					orbStream.read_longlong();
				break;

			case TCKind._tk_float:
				orbStream.read_float();
				break;

			case TCKind._tk_double:
				orbStream.read_double();
				break;
		}
	}

	/**
	 * Reads one primitive into obj's field. With no local reflect field, the value is still read
	 * and discarded so the stream stays aligned. Type and access errors become
	 * InvalidClassException.
	 */
	private void inputPrimitiveField(Object obj, ObjectStreamField field)
	                throws InvalidClassException, IOException
	{
		ReflectField rfield = field.getReflectField();

		if (rfield == null)
		{
			readPrimGetField(field);
			return;
		}

		try
		{
			switch (field.getTypeCode())
			{
				case 'Z':
					rfield.setBoolean(obj, orbStream.read_boolean());
					break;

				case 'B':
					rfield.setByte(obj, orbStream.read_octet());
					break;

				case 'C':
					rfield.setChar(obj, orbStream.read_wchar());
					break;

				case 'S':
					rfield.setShort(obj, orbStream.read_short());
					break;

				case 'I':
				{
					int val = 0;
					if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
						val = orbStream2.read_longInVarint();
					else
						val = orbStream.read_long();
					rfield.setInt(obj, val);
					break;
				}

				case 'J':
				{
					long val = 0;
					if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
						val = orbStream2.read_longlongInVarint();
					else
						val = orbStream.read_longlong();
					rfield.setLong(obj, val);
					break;
				}

				case 'F':
					rfield.setFloat(obj, orbStream.read_float());
					break;

				case 'D':
					rfield.setDouble(obj, orbStream.read_double());
					break;

				default:
					
					throw new IllegalArgumentException("field is not a primitive");
			}
		}
		catch (IllegalAccessException e)
		{
			Trc.ffdc(e, CLASS, "inputPrimitiveField:3297");
			throw new InvalidClassException(field.getClazz().getName(), "IllegalAccessException");

		}
		catch (IllegalArgumentException e)
		{
			Trc.ffdc(e, CLASS, "inputPrimitiveField:3304");
			throw new InvalidClassException(field.getClazz().getName(), "Assigning instance of class "
			                + field.getType().getName() + " to field " + field.getField().getName());
		}
	}

	/**
	 * Reads one object value described by desc, trying value type, remote interface, abstract
	 * interface and any, in that order. Value-type and any results pass through cross-reference
	 * resolution for collocated calls. Only a plain ObjectStreamClass is handed to the encoder
	 * with setOSC; a wrapper is not.
	 */
	private Object readObjectField(ClassDescription desc)
	{
		
		
		if (isCollocated)
			orbStream2.setIsCollocated(isCollocated);
		Object obj = null;
		if (orbStream2 != null && desc.getClass() == ObjectStreamClass.class)
			orbStream2.setOSC((ObjectStreamClass) desc);
		Class clz = desc.getType();
		if (desc.isValueType(orbStream2))
		{
			obj = readValueType(clz);
			return readValueFromCrossReferenceMap(obj);
		}

		if (desc.isRemoteInterface())
		{
			return readRemoteInterface(clz, getStubClass(clz));
		}

		if (desc.isAbstractInterface(orbStream2))
		{
			return readAbstractInterface(clz);
		}

		if (desc.isAny())
		{
			obj = readAny();
			return readValueFromCrossReferenceMap(obj);
		}

		
		throw new MARSHAL("Unknown field type " + clz.getName(), 0x4942f8b7, CompletionStatus.COMPLETED_NO);
	}

	/**
	 * The portable path resolves back-references from marshalledObjectTable; the encoder path may
	 * return PENDING_READ.
	 */
	private Object readValueType(Class clz)
	{
		Object obj = null;
		if (orbStream2 == null)
		{
			try
			{
				obj = orbStream.read_value(clz);
			}
			catch (IndirectionException e)
			{
				Integer id = e.offset;
				obj = marshalledObjectTable.get(id);
			}
		}
		else
		{
			obj = orbStream2.fast_read_value(clz);
		}
		return obj;
	}

	/**
	 * Same back-reference handling as readValueType, for values typed as any.
	 */
	private Object readAny()
	{
		Object obj = null;
		if (orbStream2 == null)
		{
			try
			{
				
				obj = Util.readAny(orbStream);
			}
			catch (IndirectionException e)
			{
				Integer id = e.offset;
				obj = marshalledObjectTable.get(id);
			}
		}
		else
		{
			obj = orbStream2.fast_readAnyOpt();
		}
		return obj;
	}

	/**
	 * Reads an abstract interface and narrows it to clz. null and PENDING_READ are returned
	 * without narrowing, and collocated pointers resolve through crossReferenceMap.
	 */
	Object readAbstractInterface(Class clz)
	{
		Object obj = null;
		if (orbStream2 == null)
		{
			try
			{
				obj = Utility.readAbstractAndNarrow(orbStream, clz);
			}
			catch (IndirectionException e)
			{
				Integer id = e.offset;
				obj = marshalledObjectTable.get(id);
			}
		}
		else
		{
			obj = orbStream2.fast_read_abstract_interface(); 
			if (obj instanceof DataValueReader.COLLOCATED_REF_VALUE)
			{
				return readValueFromCrossReferenceMap(obj); 
			}
			if (obj != null && obj != DataValueReader.PENDING_READ)
				obj = PortableRemoteObject.narrow(obj, clz);
		}
		return obj;
	}

	/**
	 * Without a stub class, the reference is read and narrowed generically; otherwise it is read
	 * directly as the stub type.
	 */
	Object readRemoteInterface(Class objClz, Class stubClz)
	{
		if (stubClz == null)
		{
			
			return Utility.readObjectAndNarrow(orbStream, objClz);
		}

		return orbStream.read_Object( stubClz);
	}

	/**
	 * Finds the stub class for a remote interface from its codebase and repository id; the
	 * encoder's class loader is used only for CDR or IDR readers. Returns null when the class is
	 * not found.
	 */
	Class getStubClass(Class clz)
	{
		try
		{
			String codebase_URL = Util.getCodebase(clz);

			String repid = RepositoryId.createForAnyType(clz, false, pv.getPartnerMajor(), pv
			                .getPartnerMinor());

			ClassLoader classLoader = null;

			if (orbStream instanceof EncoderInputStream
			                && (((EncoderInputStream) orbStream).getReader() 
			                                instanceof com.ibm.rmi.iiop.CDRInputStream || ((EncoderInputStream) orbStream)
			                                .getReader() instanceof com.ibm.rmi.iiop.IDRInputStream))
			{
				classLoader = ((EncoderInputStream) orbStream).getClassLoader();
			}

			return Utility.loadStubClass(repid, codebase_URL, clz, classLoader);
		}
		catch (ClassNotFoundException e)
		{
			
			
			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, e.toString(), CLASS, "getStubClass:3429");
			return null;
		}
	}

	/**
	 * Instantiates an Externalizable class through a privileged action cached on its descriptor,
	 * building the action on first use. Failures surface as InvalidClassException, reusing the
	 * cause when it already is one.
	 */
	private static Object allocateNewExternalizableObject(Class clz, ObjectStreamClass clzDesc)
	                throws InvalidClassException
	{
		try
		{

			PrivilegedExceptionAction pea = (PrivilegedExceptionAction) clzDesc
			                .getSerializableFactoryData();
			if (null == pea)
			{
				pea = (PrivilegedExceptionAction) clzDesc
				                .getSerializableFactoryData(getNewExternalizableAction(clz));
			}

			return AccessController.doPrivileged(pea);
		}
		catch (PrivilegedActionException e)
		{
			InvalidClassException ee;
			Throwable ee_cause = e.getCause();
			if (ee_cause instanceof InvalidClassException)
			{
				ee = (InvalidClassException) ee_cause;
			}
			else
			{
				ee = new InvalidClassException(clz.getName(), ee_cause.getMessage());
				ee.initCause(ee_cause);
			}
			Trc.ffdc(ee, CLASS, "allocateNewExternalizableObject:3462");
			throw ee;
		}
		catch (InvalidClassException e)
		{
			Trc.ffdc(e, CLASS, "allocateNewExternalizableObject:3465");
			throw e;
		}
	}

	/**
	 * Builds the instantiation action from the no-arg constructor, which must be public.
	 */
	private static PrivilegedExceptionAction getNewExternalizableAction(Class clz)
	                throws InvalidClassException
	{
		try
		{
			Constructor constructor = (Constructor) AccessController.doPrivileged(new GetNoArgConstructorAction(clz));

			if ((constructor.getModifiers() & Modifier.PUBLIC) == 0)
			{
				throw new InvalidClassException(clz.getName(),
				                "Default constructor of Externalizable should be public");
			}

			return new NoArgNewInstanceAction(constructor);
		}
		catch (PrivilegedActionException e)
		{
			throw (InvalidClassException) e.getCause();
		}
	}

	/**
	 * Opens custom data before a raw read; ENCLOSE_EMPTY throws NO_CUSTOM_DATA. Schema-enabled
	 * streams start a value on every call. Otherwise an enclosure is started only from
	 * ENCLOSE_START, so the first raw read of a format-2 readObject opens it, and later reads find
	 * ENCLOSE_END and do nothing.
	 */
	private void startEnclosure() throws StreamCorruptedException
	{
		if (currentEnclose == ENCLOSE_EMPTY)
			throw new MARSHAL("No custom marshaled data present", EncoderInputStream.NO_CUSTOM_DATA,
			                CompletionStatus.COMPLETED_MAYBE);

		if (orbStream2 != null && orbStream2.isSchemaEnabledForStream())
		{
			currentEnclose = ENCLOSE_END;
			vStream.start_value();
		}
		else if (currentEnclose == ENCLOSE_START)
		{
			vStream.start_value();
			currentEnclose = ENCLOSE_END;
		}
	}

	/**
	 * Closes the enclosure after a custom-marshalled level. If readObject never read anything, the
	 * enclosure is opened first, so end_value always has a matching start_value.
	 */
	private void endEnclosure() throws StreamCorruptedException
	{
		if (currentEnclose == ENCLOSE_START)
		{
			try
			{
				startEnclosure();
			}
			catch (MARSHAL e)
			{
				if (e.minor == EncoderInputStream.NO_CUSTOM_DATA)
				{
				}
				else
				{
					throw e;
				}
			}
		}
		if (currentEnclose == ENCLOSE_END)
		{
			vStream.end_value();
		}
	}

	public void setIsCollocated(boolean isCol)
	{
		isCollocated = isCol;
	}

	public void setCurrentObjectAndClassDesc(Object obj, ObjectStreamClass clzDesc)
	{
		currentObject = obj;
		currentClassDesc = clzDesc;

	}



	/**
	 * A null map becomes emptyMap.
	 */
	public void setMapOfMarkers(HashMap markers)
	{
		this.markers = markers;
		if (null == this.markers)
			this.markers = emptyMap;
	}

	public final void setByteArray(byte[] byteArray)
	{
		customByteArray = byteArray;
	}

	/**
	 * Requires orbStream2, which it dereferences to pass the map on.
	 */
	public final void setDeepCopyMap(Map map)
	{
		deepCopyMap = map;
		orbStream2.setDeepCopyMap(map);
	}

	/**
	 * Also requires orbStream2, which receives the map directly.
	 */
	public void setSerializedFieldsInfo(HashMap fieldOffsetAndStartLocation)
	{
		orbStream2.setSerializedFieldsInfo(fieldOffsetAndStartLocation);
	}

	public final void setIsWriteFieldsInvoked(boolean value)
	{
		isWriteFieldsInvoked = value;

	}

	public final void setSrcObjectAndClassDesc(Object obj, ObjectStreamClass clzDesc)
	{
		srcObject = obj;
		srcClzDesc = clzDesc;
	}

	/**
	 * When isJ9VM is true and both the current object's class and the running reader's class have
	 * non-null (non-bootstrap) loaders, it pushes DataValueReader.latestUserDefinedLoader, or
	 * counts a recursive call when that loader is null. popCachedLUDCL evaluates the same
	 * condition and pops, so callers pair the two around a read.
	 */
	protected Object reComputeAndCacheLUDCL()
	{
		
		Class objClz = (currentObject == null ? currentClass : currentObject.getClass());
		if (isJ9VM && ((objClz.getClassLoader() != null) && (readObjectOSC == null || (readObjectOSC
		                .getType().getClassLoader() != null))))
		{
			ClassLoader loader = DataValueReader.latestUserDefinedLoader();

			if (loader != null)
			{
				DataValueReader.pushLUDCL(loader, true);
			}
			else
			{
				
				DataValueReader.incrementRecursiveCallCounter();
			}
		}

		return currentObject;
	}

	protected void popCachedLUDCL(Object objCopy)
	{
		Class objClz = (objCopy == null ? currentClass : objCopy.getClass());
		if (isJ9VM && ((objClz.getClassLoader() != null) && (readObjectOSC == null || (readObjectOSC
		                .getType().getClassLoader() != null))))
		{
			DataValueReader.popLUDCL();
		}
	}

	/**
	 * Makes a non-public field reflectively accessible inside a privileged block.
	 */
	private static void setAccessible(final AccessibleObject a)
	{
		if (a != null && !a.isAccessible())
		{
			AccessController.doPrivileged(new PrivilegedAction()
			{
				public Object run()
				{
					a.setAccessible(true);
					return null;
				}
			});
		}
	}

	/**
	 * Resets a field to its type's default: zero, false, the null char, or null for object types.
	 */
	private void setDefaultValues(Object orgObject, Field primField) throws IllegalAccessException
	{
		Class type = primField.getType();
		if (type.isPrimitive())
		{
			if (type == Integer.TYPE)
			{
				primField.set(orgObject, 0);
			}
			else if (type == Long.TYPE)
			{
				primField.set(orgObject, Long.valueOf(0L));
			}
			else if (type == Float.TYPE)
			{
				primField.set(orgObject, Float.valueOf(0.0F));
			}
			else if (type == Double.TYPE)
			{
				primField.set(orgObject, 0.0D);
			}
			else if (type == Character.TYPE)
			{
				primField.set(orgObject, Character.valueOf('\0'));
			}
			else if (type == Byte.TYPE)
			{
				primField.set(orgObject, Byte.valueOf((byte) 0));
			}
			else if (type == Short.TYPE)
			{
				primField.set(orgObject, Short.valueOf((short) 0));
			}
			else if (type == Boolean.TYPE)
			{
				primField.set(orgObject, Boolean.FALSE);
			}
		}
		else
		{
			primField.set(orgObject, null);
		}
	}

	/**
	 * A null map becomes emptyMap.
	 */
	public final void setCrossReferenceMap(HashMap crossRefMap)
	{
		crossReferenceMap = crossRefMap;
		if (crossReferenceMap == null)
		{
			crossReferenceMap = emptyMap;
		}
	}

	/**
	 * Resolves collocated cross-reference pointers; outside collocated mode, or for any other
	 * value, v is returned unchanged. A pointer is looked up in crossReferenceMap, and if the
	 * referenced object is also one of the marker values, it is deep-copied with the encoder's
	 * class loader and ORB.
	 */
	Object readValueFromCrossReferenceMap(Object v)
	{
		if (Trc.enabled(Trc.FINER))
			Trc.begin(Trc.FINER, CLASS, "readValueFromCrossReferenceMap:3648");

		if (isCollocated)
		{
			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, CLASS, "readValueFromCrossReferenceMap:3652");

			if (v instanceof DataValueReader.COLLOCATED_REF_VALUE)
			{
				DataValueReader.COLLOCATED_REF_VALUE boxedCrossRefPtr = (DataValueReader.COLLOCATED_REF_VALUE) v;
				int crossRefPtr = boxedCrossRefPtr.getCrossRefPointer();
				Object crossRefObj = crossReferenceMap.get(crossRefPtr);

				if (Trc.enabled(Trc.FINER))
					Trc.info(Trc.FINER, "crossRefPtr = " + crossRefPtr, CLASS,
					                "readValueFromCrossReferenceMap:3663");

				if (markers.containsValue(crossRefObj))
				{
					ClassLoader targetCL = orbStream2.getClassLoader();
					com.ibm.rmi.iiop.ORB orb = orbStream2.getOrb();
					Class objClz = (crossRefObj != null) ? crossRefObj.getClass() : null;
					crossRefObj = FastPathForCollocated.deepCopy(crossRefObj, targetCL, orb, deepCopyMap,
					                objClz, false);

				}

				if (Trc.enabled(Trc.FINER))
					Trc.complete(Trc.FINER, CLASS, "readValueFromCrossReferenceMap:3677");

				return crossRefObj;
			}
			if (Trc.enabled(Trc.FINER))
				Trc.complete(Trc.FINER, CLASS, "readValueFromCrossReferenceMap:3688");

			return v;
		}
		if (Trc.enabled(Trc.FINER))
			Trc.complete(Trc.FINER, CLASS, "readValueFromCrossReferenceMap:3683");
		return v;
	}

	public final void setFieldsAreDeepCopied(boolean value)
	{
		areFieldsDeepCopied = value;
	}

	public final void setUsingORB(boolean value)
	{
		usingORB = value;
	}

	/**
	 * Package-level hooks that let other classes push frames onto this stream's pendingReadStack.
	 */
	final void addRecursionBreak()
	{
		pendingReadStack.addRecursionBreak();
	}

	final void addPendingSubClass(Object obj, ObjectStreamClass clzDesc,
	                FullValueDescription fullValueDescription) throws InvalidClassException
	{
		pendingReadStack.addSubclass(obj, clzDesc, fullValueDescription);
	}

	final void addPendingResumeFields(Object obj, ObjectStreamClass clzDesc, int start,
	                boolean chunked, int readOffset) throws InvalidClassException
	{
		pendingReadStack.addResumeFields(obj, clzDesc, start, chunked, readOffset);
	}

	/**
	 * Validation entry that also serves as the sort comparator: compare puts higher priorities
	 * first, and equals and hashCode use only the priority, so two callbacks with equal priority
	 * compare as equal.
	 */
	private static class ObjectValidation implements java.util.Comparator
	{
		int priority;

		ObjectInputValidation obj;

		public ObjectValidation(ObjectInputValidation obj, int p)
		{
			this.obj = obj;
			priority = p;
		}

		public int compare(Object obj1, Object obj2)
		{
			ObjectValidation oval1 = (ObjectValidation) obj1;
			ObjectValidation oval2 = (ObjectValidation) obj2;
			if (oval1.priority == oval2.priority)
			{
				return 0;
			}
			if (oval1.priority < oval2.priority)
			{
				return 1;
			}
			return -1;
		}

		@Override
		public boolean equals(Object obj1)
		{
			if (obj1 == null || !(obj1 instanceof ObjectValidation))
			{
				return false;
			}
			ObjectValidation oval1 = (ObjectValidation) obj1;
			return (this.priority == oval1.priority);
		}

		@Override
		public int hashCode()
		{
			return priority;
		}
	}

	/**
	 * Array-backed LIFO of PendingRead frames that records its high-water mark in maxDepth.
	 */
	private class PendingReadStack
	{
		private static final int INIT_SIZE = 8;
		private PendingRead[] pendingReads = new PendingRead[INIT_SIZE];
		private int size = 0;
		private int maxDepth = 0;

		/**
		 * Clears frame references up to the high-water mark, shrinks the array back to INIT_SIZE
		 * if it grew, and zeroes the depth and reference counters.
		 */
		protected void reset()
		{
			if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, "max recursion was " + maxDepth, CLASS, "reset:3766");

			for (int x = 0; x < maxDepth; x++)
			{
				pendingReads[x].reset();
			}

			if (maxDepth > INIT_SIZE)
			{
				PendingRead[] prs = pendingReads;
				pendingReads = new PendingRead[INIT_SIZE];
				System.arraycopy(prs, 0, pendingReads, 0, INIT_SIZE);
			}

			size = 0;
			maxDepth = 0;
			depth = 0;
			totalObjectRefs = 0;
		}

		protected boolean isEmpty()
		{
			return size == 0;
		}

		/**
		 * A break has no descriptor, so it adds no depth and no filter check; createPendingRead
		 * then cannot throw, and the empty catch is never entered.
		 */
		protected void addRecursionBreak()
		{
			try
			{
				PendingRead pr = createPendingRead(null, false);
				pr.reset();
				pr.type = PendingRead.RECURSION_BREAK;
			}
			catch (InvalidClassException e)
			{

			}
		}

		/**
		 * Subclass frames count no depth; only field and array frames do.
		 */
		protected void addSubclass(Object obj, ObjectStreamClass currentOSC,
		                FullValueDescription fvd) throws InvalidClassException
		{
			PendingRead pr = createPendingRead(currentOSC, false);
			pr.type = PendingRead.SUBCLASS;
			pr.obj = obj;
			pr.classDesc = currentOSC;
			pr.fvd = fvd;
		}

		protected void addBeginFields(Object obj, ObjectStreamClass currentOSC,
		                FullValueDescription fvd) throws InvalidClassException
		{
			PendingRead pr = createPendingRead(currentOSC, true);
			pr.type = PendingRead.BEGIN_FIELDS;
			pr.obj = obj;
			pr.classDesc = currentOSC;
			pr.fvd = fvd;
		}

		protected void addResumeFields(Object obj, ObjectStreamClass currentOSC, int start,
		                boolean chunk, int readOffset) throws InvalidClassException
		{
			PendingRead pr = createPendingRead(currentOSC, true);
			pr.type = PendingRead.RESUME_FIELDS;
			pr.obj = obj;
			pr.classDesc = currentOSC;
			pr.index = start;
			pr.fvd = null;
			pr.isChunked = chunk;
			pr.offset = readOffset;
		}

		protected void addResumeFields(Object obj, ObjectStreamClass currentOSC, int start,
		                FullValueDescription fvd, int fvdIndex, boolean chunk, int readOffset)
		                throws InvalidClassException
		{
			PendingRead pr = createPendingRead(currentOSC, true);
			pr.type = PendingRead.RESUME_FIELDS;
			pr.obj = obj;
			pr.classDesc = currentOSC;
			pr.index = start;
			pr.fvd = fvd;
			pr.fvdIndex = (short) fvdIndex;
			pr.isChunked = chunk;
			pr.offset = readOffset;
		}

		protected void addResumeArray(Object obj, ObjectStreamClass currentOSC, int start,
		                boolean chunk, int readOffset) throws InvalidClassException
		{
			PendingRead pr = createPendingRead(currentOSC, true);
			pr.type = PendingRead.RESUME_ARRAY;
			pr.obj = obj;
			pr.classDesc = currentOSC;
			pr.index = start;
			pr.fvd = null;
			pr.isChunked = chunk;
			pr.offset = readOffset;
		}

		/**
		 * Appends a new frame, growing the array to min(len * 2, len + 50): 8, 16, 32, 64, 114,
		 * 164. Each frame records the depth before any increment. Frames with a descriptor
		 * filter-check its class, and field and array frames also add one depth level and one
		 * reference.
		 */
		private PendingRead createPendingRead(ObjectStreamClass currentOSC, boolean incrementDepth)
		                throws InvalidClassException
		{
			if (size == pendingReads.length)
			{
				int len = pendingReads.length;
				int newLen = Math.min(len * 2, len + 50);
				PendingRead[] prs = pendingReads;
				this.pendingReads = new PendingRead[newLen];
				System.arraycopy(prs, 0, pendingReads, 0, len);

				if (Trc.enabled(Trc.FINER))
					Trc.info(Trc.FINER, "grew from " + len + " to " + newLen, CLASS,
					                "createPendingRead:3869");
			}
			PendingRead pr = new PendingRead();
			pendingReads[size] = pr;
			size++;
			if (currentOSC != null)
			{
				Class clz = currentOSC.forClass();
				if (incrementDepth)
				{
					IIOPInputStream.this.incrementDepth();
					IIOPInputStream.this.incrementObjectReferences();
				}
				filterCheck(clz, -1);
			}

			if (size > maxDepth)
			{
				maxDepth = size;
			}
			return pr;
		}

		/**
		 * Pops the newest frame and restores depth to its value when that frame was created; a
		 * frame pushed at depth 3 returns depth to 3, however deep the nested read went.
		 */
		protected PendingRead getNextPendingRead()
		{
			if (size == 0)
			{
				return null;
			}
			size--;
			PendingRead pr = pendingReads[size];
			depth = pr.prDepth;
			return pr;
		}
	}

	/**
	 * Saved position of suspended work: index is a field or array slot (or, for skipped arrays,
	 * the count remaining), fvdIndex is the sender member index, and isChunked and offset are what
	 * doPostReadProcessing needs for the nested value.
	 */
	private class PendingRead
	{
		protected static final byte RECURSION_BREAK = 0;
		protected static final byte SUBCLASS = 1;
		protected static final byte BEGIN_FIELDS = 2;
		protected static final byte RESUME_FIELDS = 3;
		protected static final byte RESUME_ARRAY = 4;
		protected byte type;
		protected Object obj;
		protected ObjectStreamClass classDesc;
		protected int index;
		protected FullValueDescription fvd;
		protected short fvdIndex;
		protected boolean isChunked;
		protected int offset;

		/**
		 * Captured from the stream's depth when the frame is constructed, before createPendingRead
		 * increments it.
		 */
		private final long prDepth = depth;

		protected boolean isRecursionBreak()
		{
			return type == RECURSION_BREAK;
		}

		protected boolean isSubclass()
		{
			return type == SUBCLASS;
		}

		protected boolean isBeginFields()
		{
			return type == BEGIN_FIELDS;
		}

		protected boolean isResumeFields()
		{
			return type == RESUME_FIELDS;
		}

		protected boolean isResumeArray()
		{
			return type == RESUME_ARRAY;
		}

		protected void reset()
		{
			obj = null;
			classDesc = null;
			fvd = null;
		}

	}

	/**
	 * Native frame marking used around readObject and readExternal when isJ9VM is true; a failed
	 * unmark raises IllegalStateException, which the callers log and ignore.
	 */
	private static class LUDCLStackWalkOptimizer
	{
		public static native long LUDCLMarkFrame();

		public static void LUDCLUnmarkFrame(long mark) throws IllegalStateException
		{
			if (!LUDCLUnmarkFrameImpl(mark))
				throw new IllegalStateException();
		}

		private static native boolean LUDCLUnmarkFrameImpl(long mark);
	}

	/**
	 * JVM-wide ObjectInputFilter captured when the stream is constructed; null disables every
	 * filter check.
	 */
	private final ObjectInputFilter serialFilter;
    {
        serialFilter = ObjectInputFilter.Config.getSerialFilter();
    }

    /**
     * Counters reported to the filter: depth of nested reads, object references read, and the byte
     * count taken in setOrbStream.
     */
    private long depth;
    private long totalObjectRefs;
    private long streamBytes;

    /**
     * Asks the filter about serialClass with the current counters; arrayLength is -1 for
     * non-arrays. An exception from the filter counts as REJECTED, and so does a null status,
     * while ALLOWED and UNDECIDED pass. A rejection throws InvalidClassException with the filter's
     * exception as cause; for example, a filter limiting arrays to 1000 elements rejects
     * arrayLength 5000.
     */
    public void filterCheck(Class<?> serialClass, int arrayLength) throws InvalidClassException {
        if (serialFilter != null) {
            Exception ex = null;
            ObjectInputFilter.Status status;
            FilterValues values = new FilterValues(serialClass, arrayLength,
                    totalObjectRefs, depth, streamBytes);
            try {
                status = serialFilter.checkInput(values);
            } catch (RuntimeException e) {
                // Preventive interception of callback exceptions
                status = ObjectInputFilter.Status.REJECTED;
                ex = e;
            } catch (Exception e) {
                // Preventive interception of callback exceptions
                status = ObjectInputFilter.Status.REJECTED;
                ex = e;
            }
            if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, "ObjectInputFilter " + status +
                    ": " + serialClass +
                    ", array length: " + arrayLength +
                    ", nRefs: " + totalObjectRefs +
                    ", depth: " + depth +
                    ", bytes: " + streamBytes +
                    ", ex: " + Objects.toString(ex, "n/a"), CLASS, "filterCheck");
            if (status == null ||
                status == ObjectInputFilter.Status.REJECTED) {
            	if (Trc.enabled(Trc.FINER))
            		Trc.ffdc(ex, CLASS, "filterCheck");
                InvalidClassException ice =
                        new InvalidClassException("filter status: " + status);
                ice.initCause(ex);
                throw ice;
            }
        }
    }

    /**
     * Class-only variant: it reports zero references, depth and bytes and no array length, so only
     * the class drives the decision.
     */
    public void filterCheckClassOnly(Class<?> serialClass) throws InvalidClassException {
        if (serialFilter != null) {
            Exception ex = null;
            ObjectInputFilter.Status status;
            FilterValues values = new FilterValues(serialClass, -1, 0, 0, 0);
            try {
                status = serialFilter.checkInput(values);
            } catch (RuntimeException e) {
                // Preventive interception of callback exceptions
                status = ObjectInputFilter.Status.REJECTED;
                ex = e;
            } catch (Exception e) {
                // Preventive interception of callback exceptions
                status = ObjectInputFilter.Status.REJECTED;
                ex = e;
            }
            if (Trc.enabled(Trc.FINER))
				Trc.info(Trc.FINER, "ObjectInputFilter (class-only) " + status +
                    ": " + serialClass +
                    ", ex: " + Objects.toString(ex, "n/a"), CLASS, "filterCheckClassOnly");
            if (status == null ||
                status == ObjectInputFilter.Status.REJECTED) {
            	if (Trc.enabled(Trc.FINER))
            		Trc.ffdc(ex, CLASS, "filterCheckClassOnly");
                InvalidClassException ice =
                        new InvalidClassException("filter status: " + status);
                ice.initCause(ex);
                throw ice;
            }
        }
    }
    
    /**
     * Raised on entry to nested reads and lowered on exit; getNextPendingRead also sets depth from
     * the popped frame.
     */
    public void incrementDepth() {
    	++depth;
    }
    
    public void decrementDepth() {
    	--depth;
    }
    
    public void incrementObjectReferences() {
    	++totalObjectRefs;
    }
    
    /**
     * Snapshot of the values passed to the filter; the constructor copies them, so later counter
     * changes do not affect a check in progress.
     */
    public static class FilterValues implements ObjectInputFilter.FilterInfo {
        /**
         * The class of an object being deserialized.
         * For arrays, it is the array class.
         */
        Class<?> clazz;
        /**
         * The array length for array classes, otherwise -1.
         */
        long arrayLength;
        /**
         * The number of objects that have been made references.
         */
        long totalObjectRefs;
        /**
         * The current stream depth.
         */
        long depth;
        /**
         * The stream byte count reported to the filter.
         */
        long streamBytes;
        
        /**
         * Construct an FilterInfo with the class, array length, number of refs,
         * depth, and number of bytes.
         *
         * @param clazz       the Class
         * @param arrayLength the array length requested or -1 if not an array
         * @param totalRefs   the total number of object references in the stream
         * @param depth       the depth of calls to readObject
         * @param streamBytes the stream byte count
         */
        public FilterValues(Class<?> clazz, long arrayLength, long totalRefs,
				long depth, long streamBytes) {
			this.clazz = clazz;
			this.arrayLength = arrayLength;
			this.totalObjectRefs = totalRefs;
			this.depth = depth;
			this.streamBytes = streamBytes;
		}
        
		/**
         * Returns the {@code Class} of an object being deserialized.
         *
         * @return the {@code Class} of an object being deserialized
         */
        @Override
        public Class<?> serialClass() {
            return clazz;
        }

        /**
         * Returns the array length for array classes or -1 if not an array.
         *
         * @return the array length requested or {@code -1} if not an array
         */
        @Override
        public long arrayLength() {
            return arrayLength;
        }

        /**
         * Returns the current count of object references that have been
         * unmarshalled.
         *
         * @return the current count of object references that have been unmarshalled
         */
        @Override
        public long references() {
            return totalObjectRefs;
        }

        /**
         * Returns the current depth of the readObject calls.
         *
         * @return the current depth
         */
        @Override
        public long depth() {
            return depth;
        }

        /**
         * Returns the stream byte count.
         *
         * @return the stream byte count
         */
        @Override
        public long streamBytes() {
            return streamBytes;
        }
        
    }
}
