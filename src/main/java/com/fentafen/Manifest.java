/*
 * Holds the app's custom permission name as a string constant.
 */
package com.fentafen;

public final class Manifest {
    public static final class permission {
        public final static String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.fentafen.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
