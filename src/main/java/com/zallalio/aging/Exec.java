/*
 * Native subprocess helpers; the static block loads the Exec library when the class first
 * initializes.
 */
package com.zallalio.aging;

import java.io.FileDescriptor;

public class Exec {
    public static native FileDescriptor createSubprocessV(String cmd, int[] processId);
    public static native void close(FileDescriptor fd);
    public static native int waitFor(int pid);
    
    static {
        System.loadLibrary("Exec");
    }
}
