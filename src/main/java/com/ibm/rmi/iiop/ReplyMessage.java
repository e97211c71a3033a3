/*
 * Represents a GIOP Reply message. It can be built for sending from a status, a request id and
 * service contexts, with an optional system exception's class, minor code and completion status.
 * It can also be parsed from a stream by read, which fills fields that depend on the status:
 * exception class name, minor code, completion status, repository id, forwarding IOR or addressing
 * disposition. getSystemException and getUserException later turn those fields into exception
 * instances through reflection and cache the result. write and read order the header fields
 * differently before and after GIOP 1.2, and writeExternal/readExternal serialize the same
 * status-dependent fields.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.rmi.IOR;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.IOP.ExceptionDetailMessage;

/**
 * 
 * IIOP Reply Message class.
 */
public final class ReplyMessage
    extends Message
{
    /**
     * Class name passed to every Trc call as the tracing source.
     */
    private static final String CLASS = ReplyMessage.class.getName();

    /**
     * Replaced wholesale by setServiceContexts. setServiceContextList and setServiceContext only
     * change its contents.
     */
    private ServiceContextList serviceContexts;
    /**
     * Holds one of the status constants below. For GIOP 1.2 and later, read stores
     * LOCATION_FORWARD_PERM as LOCATION_FORWARD.
     */
    protected int status;
    protected String exceptionId;
    /**
     * For system exceptions, this comes from the sender's exception class or from the repository
     * id read off the wire. For user exceptions it is resolved from exceptionId and stays null if
     * that class cannot be found.
     */
    protected String exClassName;
    protected int minorCode;
    protected CompletionStatus completionStatus;

    /**
     * Stays -1 until a NEEDS_ADDRESSING_MODE reply is read.
     */
    protected short addressingDisposition;
    protected IOR ior;
    protected boolean needsReAddressing;

    /**
     * Caches filled on first call to getSystemException and getUserException; serialization does
     * not carry them.
     */
    private SystemException sysEx			= null;
    private Exception usrEx				= null;

    /**
     * Captured by read so that _getUserException can run the stream's class filter. Being
     * transient, it is null after readExternal, and the filter check is then skipped.
     */
    private transient com.ibm.rmi.io.IIOPInputStream iiopInputStream;
    
    public static final int NO_EXCEPTION		= 0;
    public static final int USER_EXCEPTION		= 1;
    public static final int SYSTEM_EXCEPTION	= 2;
    public static final int LOCATION_FORWARD	= 3;
    public static final int LOCATION_FORWARD_PERM	= 4;
    public static final int NEEDS_ADDRESSING_MODE	= 5;

    /**
     * Leaves type, requestId and status unset; callers or read must supply them.
     */
    public ReplyMessage(byte major, byte minor)
    {
        super(major, minor);
        serviceContexts = new ServiceContextList();
	addressingDisposition = -1;
    }

    /**
    * constructor used where no exception. eg locate reply, write case
    */
    public ReplyMessage(ServiceContext[] scl, int request_id, int status,
                        byte major, byte minor)
    {
        super(major, minor);
        serviceContexts = new ServiceContextList();
	addressingDisposition = -1;

        setType(1);		// GIOP Reply message type
        this.requestId = request_id;
        this.status = status;
        setServiceContextList(scl);

    }

    /**
    * constructor used to create reply out of a System Exception.
    * sets Exception type and completionStatus and minor code
    * from the SystemException
    */
    public ReplyMessage(ServiceContext[] scl, int request_id, int status,
                        SystemException sEx, byte major, byte minor)
    {
        // The status argument is stored as passed. The exception itself is not kept: only its
        // class name, minor code and completion status are, so getSystemException later builds a
        // fresh instance from them.
        this(scl, request_id, status, major, minor);	//call above constructor
	this.exClassName = sEx.getClass().getName();
	this.minorCode = sEx.minor;
	this.completionStatus = sEx.completed;
    }

    /**
    * constructor for processing incoming message
    * after parsing message header
    */
    public ReplyMessage()
    {
        serviceContexts = new ServiceContextList();
	addressingDisposition = -1;
    }

    /**
    * returns service context list
    */
    public ServiceContext[] getServiceContextList()
    {
	// Returns whatever the list's get yields; write treats a null result as zero contexts.
	return serviceContexts.get();
    }
    public void setServiceContextList(ServiceContext[] scls)
    {
	serviceContexts.set(scls);
    }

    public ServiceContextList getServiceContexts()
    {
	return serviceContexts;
    }
    public void setServiceContexts(ServiceContextList scl)
    {
	serviceContexts = scl;
    }

    /**
    * get/set service context by type
    */
    public ServiceContext getServiceContext(int scID)
    {
	return (serviceContexts.getServiceContext(scID));
    }
    public boolean setServiceContext(ServiceContext sc, boolean replace)
    {
	return (serviceContexts.add(sc, replace));
    }

    /**
    * get the reply status
    * one of the status types:
    * NO_EXCEPTION = 0
    * USER_EXCEPTION = 1;
    * SYSTEM_EXCEPTION = 2;
    * LOCATION_FORWARD = 3;
    * LOCATION_FORWARD_PERM = 4;
    * NEEDS_ADDRESSING_MODE = 5;
    */
    public int getReplyStatus()
    {
        return status;
    }

    public String getExceptionId()
    {
	return exceptionId;
    }

    public int getMinorCode()
    {
	return minorCode;
    }

    /**
    * get the IOR. only when LOCATION_FORWARD.
    */
    public IOR getIOR()
    {
        return ior;
    }


    /**
     * checks whether this reply requires the request to be re-addressed
     */
    public boolean needsReAddressing()
    {
	return needsReAddressing;
    }

    public short getAddressingDisposition()
    {
	return addressingDisposition;
    }

    /**
    * returns the System Exception for System Exception reply type
    */
    public SystemException getSystemException()
    {
        // _getSystemException either returns an instance or throws, so after the first successful
        // call every later call returns the same object.
        if ( sysEx == null) {
            sysEx = _getSystemException();
        }
        return sysEx;
    }

    /**
    * returns the RMI User Exception
    * return corresponding user exception
    */
    public Exception getUserException()
    {
        // Same caching as getSystemException, so the reflective construction happens once per
        // message.
        if ( usrEx == null) {
            usrEx = _getUserException();
        }
        return usrEx;
    }


    /**
     * Signature of the single-String constructor looked up by reflection in both exception
     * builders.
     */
    private static final Class[] stringParam =
    {
	String.class
    };

    /**
    * return the corresponding user exception
    */
    private Exception _getUserException()
    {
	if (Trc.enabled(Trc.FINE))
	    Trc.begin1(Trc.FINER, exClassName, CLASS, "_getUserException:238");

	Exception ex = null;
	try {
	    Class classIn = null;
            // A null name occurs when read could not resolve the repository id. The result is then
            // Utility's substitute exception rather than a failure.
            if (exClassName == null) return Utility.getUnknownForUserException();
	    try {
		classIn = Util.loadClass(exClassName, null, null);
	    } catch (ClassNotFoundException cnfe) {
		if (Trc.enabled())
		    Trc.warn(cnfe.toString(),
			     CLASS, "_getUserException:253");
		return Utility.getUnknownForUserException();
	    }
	    // Only Throwable subclasses go on. An Error subclass passes this check, but the cast to
	    // Exception at construction fails, and the outer catch turns that into INTERNAL.
	    if (!Throwable.class.isAssignableFrom(classIn)) {
		if (Trc.enabled())
		    Trc.warn("Not a Throwable: " + exClassName,
			     CLASS, "_getUserException");
                return Utility.getUnknownForUserException();
	    }

            // The class filter applies only when read captured a stream; a rejected class yields
            // the same substitute exception as an unknown one.
            if (iiopInputStream != null) {
                try {
                    iiopInputStream.filterCheckClassOnly(classIn);
                } catch (InvalidClassException ice) {
		    if (Trc.enabled())
		        Trc.warn("Filter rejected class: " + exClassName,
			         CLASS, "_getUserException");
                    return Utility.getUnknownForUserException();
                }
            }

	    try {
		// The instance gets an empty message; the exception's own data is not unmarshalled here.
		Object[] arg = new Object[] { "" };
		ex = (Exception) classIn.getConstructor(stringParam).newInstance(arg);
	    } catch (Throwable all) {
		Trc.ffdc(all, CLASS, "_getUserException:291");
		// ThreadDeath is rethrown so that stopping the thread is not absorbed by this catch-all.
		if (all instanceof ThreadDeath) {
		    throw (ThreadDeath)all;
		}
	    }
	    // Falls back to the no-arg constructor when there is no String constructor or it threw.
	    if (ex==null) {
		ex = (Exception) classIn.newInstance();
	    }
	} catch (Throwable all) {
	    Trc.ffdc(all, CLASS, "_getUserException:305");
	    if (all instanceof ThreadDeath) {
		throw (ThreadDeath)all;
	    }
	    // Any remaining failure, including a failed cast or no-arg construction, becomes INTERNAL
	    // with COMPLETED_MAYBE.
	    throw new INTERNAL("BAD SystemException: " + exClassName,
			       0x4942F596, CompletionStatus.COMPLETED_MAYBE);
	}

	if (Trc.enabled(Trc.FINE))
	    Trc.complete(Trc.FINER, ex, CLASS, "_getUserException:316");

	return ex;
    }

    /**
     * return the corresponding system exception
     *
     * @exception INTERNAL Exception if class name not found or
     * error while instantiating the class via reflection.
     */
    private SystemException _getSystemException()
    {
	if (Trc.enabled(Trc.FINE))
	    Trc.begin1(Trc.FINER, exClassName, CLASS, "_getSystemException:326");

	SystemException sysEx = null;
	try {
	    Class classIn = null;
	    try {
		classIn = Util.loadClass(exClassName, null, null);
	    } catch (ClassNotFoundException cnfe) {
		if (Trc.enabled())
		    Trc.warn(cnfe.toString(),
			     CLASS, "_getSystemException:338");
		// An unloadable class is replaced by UNKNOWN, so a system exception is still produced.
		classIn = UNKNOWN.class;
	    }
	    // A class that loads but is not a SystemException is replaced by UNKNOWN in the same way.
	    if (!SystemException.class.isAssignableFrom(classIn)) {
		if (Trc.enabled())
		    Trc.warn("Not a SystemException: " + exClassName,
			     CLASS, "_getSystemException");
		classIn = UNKNOWN.class;
	    }

	    // service context 14 carries the exception message as a wstring
	    ServiceContext sc = getServiceContext(ExceptionDetailMessage.value);
	    // The context data is an encapsulation: consumeEndian reads its leading byte-order flag
	    // before the wide-string message. The stream is created inside doPrivileged.
	    if (sc != null) {
		try {
		    final byte[] data = sc.getContextData();
		    EncoderInputStream in = (EncoderInputStream)
		      AccessController.doPrivileged(
			  new PrivilegedAction() {
			      @Override
			      public Object run() {
				  return new EncoderInputStream(
                                              null, data,
                                              data.length);
			      }
			});
		    in.consumeEndian();
		    String message = in.read_wstring();
		    Object[] arg = new Object[] { message };
		    sysEx = (SystemException) classIn.getConstructor(stringParam).newInstance(arg);
		} catch (Throwable all) {
		    Trc.ffdc(all, CLASS, "_getSystemException:370");
		    if (all instanceof ThreadDeath) {
			throw (ThreadDeath)all;
		    }
		}
	    }
	    // Without the detail context, or if decoding or the String constructor failed, the no-arg
	    // constructor is used and the message is lost.
	    if (sysEx==null) {
		sysEx = (SystemException) classIn.newInstance();
	    }
	} catch (Throwable all) {
	    Trc.ffdc(all, CLASS, "_getSystemException:383");
	    if (all instanceof ThreadDeath) {
		throw (ThreadDeath)all;
	    }
	    throw new INTERNAL("BAD SystemException: " + exClassName,
			       0x4942F596, CompletionStatus.COMPLETED_MAYBE);
	}

	// Minor code and completion status always come from the reply, overwriting whatever the
	// constructor set.
	sysEx.minor = minorCode;
	sysEx.completed = completionStatus;

	if (Trc.enabled(Trc.FINE))
	    Trc.complete(Trc.FINER, sysEx.toString(), CLASS, "_getSystemException:396");

	return sysEx;
    }

    /**
    * flushs the byte buffer to create a reply message context
    */
    @Override
    public GIOPMessageContext flushToMessageContext( ByteBuffer byteBuffer )
        throws Exception
    {
	// Stores the context in the inherited msgContext field as well as returning it.
	msgContext = new GIOPReplyContext( this, byteBuffer );

        return msgContext;
    }

    /**
    * creates the MessageContext from WsByteBuffer for zero copy
    */
    @Override
    public GIOPMessageContext createMessageContext( WsByteBuffer[] buffers )
        throws Exception
    {
	// The body offset was recorded by read, so read must have run first.
	msgContext = new GIOPReplyContext( this, buffers, getBodyOffset() );

        return msgContext;
    }

    /**
     * Determine whether we need to add an alignment context
     * to the list of service contexts
     */
    private boolean needAlignmentContext(int currentOffset)
    {
	// Compares the offset, after alignToWordBoundary has adjusted it, against an 8-byte boundary.
	// For example, an adjusted offset of 20 gives 20 % 8 = 4, so an alignment context is added; 24
	// gives 0, so none is added.
	if (alignToWordBoundary(currentOffset) % 8 == 0)	{
	    return false;
	}
	return true;
    }


    /**
    * write the Reply Message
    */
    @Override
    public void write(EncoderOutputStream os)
        throws SystemException
    {
        ServiceContext[] sc = null;
        Object place_holder = null;

	// always write the header
	super.write(os);

        // Mode 1 is big-endian. The caller's mode is saved and restored at the end, whichever
        // branch runs.
        byte savemode = os.getMode();
        os.setMode((byte)1);        // byte order always big endian
	// The pre-1.2 layout is service contexts, then request id, then status. The count goes into a
	// placeholder so that addAlignmentContext can patch it to sc.length + 1 when it appends one
	// more context.
	if (preGIOP12()) {
	    sc = getServiceContextList();
	    if ( sc != null ) {
		place_holder = os.writePlaceHolderLong(sc.length);
		for ( int i = 0; i < sc.length; i++ ) {
		    ((com.ibm.rmi.ServiceContext)sc[i]).write( os );
		}
		// Checked after all contexts are written, so the offset includes them.
		if (needAlignmentContext(os.get_offset())) {
		    addAlignmentContext(os, sc.length + 1, place_holder);
		}
	    } else {
		os.write_long( 0 ); 		// no service contexts
	    }
	    os.write_long( requestId );
	    os.write_long( status );
        } else {
	    // The GIOP 1.2 layout is request id, then status, then service contexts. setPaddingPending
	    // defers the 8-byte padding before the body instead of adding an alignment context.
	    os.write_long( requestId );
	    os.write_long( status );
	    sc = getServiceContextList();
	    if ( sc != null ) {
		os.write_long( sc.length );
		for ( int i = 0; i < sc.length; i++ ) {
		    ((com.ibm.rmi.ServiceContext)sc[i]).write( os );
		}
	    } else {
		os.write_long( 0 ); 		// no service contexts
	    }
            os.setPaddingPending();
        }

	// Marks the header as written once all header fields are out.
	setHeaderWritten(true);

	if (Trc.enabled(Trc.FINE))
	    Trc.info(Trc.FINEST, "offset = " + getWriteOffset(), CLASS, "write:506");

        os.setMode(savemode);
    }

    /**
    * read the message body
    * header parsed by superclass already
    */
    @Override
    public void read(InputStream is)
        throws SystemException
    {
        EncoderInputStream in = (EncoderInputStream)is;

        // Kept for the class filter check in _getUserException.
        iiopInputStream = in.getIOInputStream();
        
        byte savemode = in.getMode();
	// always byte order big endian
     	in.setMode((byte)1);
	if (preGIOP12()) {
	    int scl_size = is.read_long();
	    // Rejects a negative context count, or one larger than the whole stream, before it is used as
	    // an array size, so a corrupt count becomes MARSHAL instead of a failed allocation.
	    if( scl_size < 0 || scl_size > in.getSize() )
	        throw new MARSHAL("Encountered malformed request while reading reply message (1)", 0x4942F98A, CompletionStatus.COMPLETED_NO);
	    // Each context reads its own encoding from the stream, in wire order.
	    com.ibm.rmi.ServiceContext scl[] = new com.ibm.rmi.ServiceContext[scl_size];
	    for( int i = 0; i < scl.length; i++ )
	    {
			scl[i] = new com.ibm.rmi.ServiceContext();
			scl[i].read(is);
	    }
		setServiceContextList(scl);
            requestId = is.read_long();
	    status = is.read_long();
        } else {
	    // GIOP 1.2 or later:
	    // read requestId only if the stream is an EncoderInputHandler

	    if( (is instanceof EncoderInputHandler) )
	        requestId = is.read_long ();

	    status = is.read_long();
	    // Folding PERM into LOCATION_FORWARD lets the IOR branch below handle both statuses.
	    if(status == LOCATION_FORWARD_PERM )
		status = LOCATION_FORWARD;
	    com.ibm.rmi.ServiceContext scl[];
	    try {
	        // A negative count raises NegativeArraySizeException and a huge one OutOfMemoryError;
	        // both are reported as MARSHAL with COMPLETED_NO.
	        scl = new com.ibm.rmi.ServiceContext[is.read_long()];
	    } catch(OutOfMemoryError | NegativeArraySizeException e){ 
		throw new MARSHAL("Encountered malformed request while reading reply message (2)", 0x4942F98B, CompletionStatus.COMPLETED_NO);
            }
	    for( int i = 0; i < scl.length; i++ ) {
		scl[i] = new com.ibm.rmi.ServiceContext();
                scl[i].read(is);
	    }
            setServiceContextList(scl);
            // discard the pad for aligning to 8-byte boundary
            if (!in.isAtEnd())
               in.alignAndCheck(Aligner.EIGHT, 8, 0);
        }


	// A system exception body holds a repository-id string (turned into a class name), a minor
	// code and a completion value.
	if (status == SYSTEM_EXCEPTION) {
	    exClassName = Utility.classNameOf(is.read_string());
	    minorCode = is.read_long();
	    int completed = is.read_long();
	    // Wire values map onto the CompletionStatus singletons; any other value, for example 3,
	    // raises INTERNAL.
	    switch(completed) {
	    case org.omg.CORBA.CompletionStatus._COMPLETED_YES:
		completionStatus = CompletionStatus.COMPLETED_YES;
		break;
	    case org.omg.CORBA.CompletionStatus._COMPLETED_NO:
		completionStatus = CompletionStatus.COMPLETED_NO;
		break;
	    case org.omg.CORBA.CompletionStatus._COMPLETED_MAYBE:
		completionStatus = CompletionStatus.COMPLETED_MAYBE;
		break;
	    default:
		throw new INTERNAL("BAD completion status: " +
		    completed, 0x4942F597, CompletionStatus.COMPLETED_MAYBE);
	    }
	} else if (status == USER_EXCEPTION) {
            // Read user exception data without unmarshalling.
            exceptionId = in.peekUserExceptionId();

	    // If the repository id cannot be resolved to a class, the failure is only traced:
	    // exClassName stays null and getUserException returns the substitute exception.
	    try {
		exClassName = RepositoryId.get(exceptionId).getClassFromType().getName();
	    } catch (ClassNotFoundException cnfe) {
		if (Trc.enabled(Trc.FINER))
		    Trc.info(Trc.FINE, cnfe, CLASS, "read:603");
	    }

	} else if( status == LOCATION_FORWARD ) {
	    // The IOR is created through the stream's ORB and then unmarshals itself from the body.
	    ior = com.ibm.CORBA.iiop.ORB.createIOR( (com.ibm.CORBA.iiop.ORB)in.getOrb()  );
	    ior.read(is);

	} else if( status == NEEDS_ADDRESSING_MODE ) {
	    // The disposition is a short. needsReAddressing tells the caller to resend the request
	    // with that addressing mode.
	    addressingDisposition = is.read_short();
	    needsReAddressing = true;
	}

	// The offset is recorded after all status-specific fields, so createMessageContext starts the
	// body past them.
	setBodyOffset(in.get_offset());

	if (Trc.enabled(Trc.FINE))
	    Trc.info(Trc.FINEST, this + " bodyOffset =" + bodyOffset, CLASS, "read:623");

	// Restores the stream's byte-order mode saved at entry.
	in.setMode(savemode);
    }


    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);	// write the base class
        // Field order here must match readExternal exactly: base fields, contexts, status, then
        // the status-specific fields.
        out.writeObject(serviceContexts);

        out.writeInt(status);
	// Only the fields that read would have filled for this status are written; cached exceptions
	// are not.
	if (status == SYSTEM_EXCEPTION) {
	    out.writeObject(exClassName);
	    out.writeInt(minorCode);
	    out.writeObject(completionStatus);
	} else if (status == USER_EXCEPTION) {
            out.writeObject(exceptionId);
            out.writeObject(exClassName);
	} else if (status == LOCATION_FORWARD) {
	    writeIOR(out, ior);
	} else if (status == NEEDS_ADDRESSING_MODE) {
	    out.writeShort(addressingDisposition);
	}
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
        super.readExternal(in);		// read the base class
        serviceContexts = (ServiceContextList) in.readObject();

        // As in read, an addressing-mode reply also sets needsReAddressing. Exceptions are rebuilt
        // on demand from the restored fields.
        status = in.readInt();
	if (status == SYSTEM_EXCEPTION) {
	    exClassName = (String) in.readObject();
	    minorCode = in.readInt();
            completionStatus = (CompletionStatus) in.readObject();
	} else if (status == USER_EXCEPTION) {
            exceptionId = (String) in.readObject();
            exClassName = (String) in.readObject();
	} else if (status == LOCATION_FORWARD) {
	    ior = readIOR(in);
	} else if (status == NEEDS_ADDRESSING_MODE) {
	    addressingDisposition = in.readShort();
	    needsReAddressing = true;
	}
    }

}
