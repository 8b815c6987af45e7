/*
 * Holds the C2D_MESSAGE permission name as a string constant for other code to reference.
 */
package com.cyvetix;

public final class Manifest {


    /**
     * Permission class.
     */
    public static final class permission {
        /** Permission. */
        public static final String C2D_MESSAGE =
                                   "com.cyvetix.permission.C2D_MESSAGE";
    }
}
