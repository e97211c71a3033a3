package com.ibm.rmi.iiop;

import java.io.Serializable;
import java.util.ArrayDeque;

/**
 * Values a value reader hands back in place of an object, and the per-thread stack of latest
 * user-defined class loaders.
 */
public final class DataValueReader
{
    /** A value whose header is read and whose body the caller reads next. */
    public static final Serializable PENDING_READ = new Pending();

    private static final ThreadLocal<ArrayDeque<ClassLoader>> LUDCL = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<int[]> RECURSION = ThreadLocal.withInitial(() -> new int[1]);

    private DataValueReader()
    {
    }

    private static final class Pending implements Serializable
    {
        @Override
        public String toString()
        {
            return "PENDING_READ";
        }
    }

    /**
     * On a collocated call: a value that stands in the caller's cross-reference map at this index.
     */
    public static final class COLLOCATED_REF_VALUE implements Serializable
    {
        private final int crossRefPointer;

        public COLLOCATED_REF_VALUE(int crossRefPointer)
        {
            this.crossRefPointer = crossRefPointer;
        }

        public int getCrossRefPointer()
        {
            return crossRefPointer;
        }
    }

    public static void pushLUDCL(ClassLoader loader, boolean fromReadObject)
    {
        LUDCL.get().push(loader);
    }

    /**
     * Pops the loader of the innermost push; a call that found no loader and bumped the counter
     * instead is undone first.
     */
    public static void popLUDCL()
    {
        int[] calls = RECURSION.get();
        if (calls[0] > 0)
            calls[0]--;
        else
            LUDCL.get().poll();
    }

    /** The innermost loader pushed on this thread, or null. */
    public static ClassLoader latestUserDefinedLoader()
    {
        return LUDCL.get().peek();
    }

    public static void incrementRecursiveCallCounter()
    {
        RECURSION.get()[0]++;
    }
}
