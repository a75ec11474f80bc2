/*
 * Declares permission name constants under Manifest.permission; C2D_MESSAGE is the only one
 * defined.
 */
package com.dratavia.isurveillance;

public final class Manifest {
    public static final class permission {
        /**
         * read message from cloud
         */
        public static final String C2D_MESSAGE="com.dratavia.isurveillance.permission.C2D_MESSAGE";
    }
}
