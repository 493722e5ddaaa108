package com.core.calvato;

public class MethodName {
    /**
     * Returns the name of the method that calls this one.
     */
    public static String methodName() {
        // Index 0 is getStackTrace, 1 is this method and 2 is its caller.
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }
}
