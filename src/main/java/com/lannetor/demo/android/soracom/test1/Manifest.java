package com.lannetor.demo.android.soracom.test1;

/**
 * Stores constant values for things declared in the manifest.
 */
public final class Manifest {
    /**
     * Permission string declarations matching the manifest.
     */
    public static final class permission {

        /**
         * Full permission name prefixed with the app package; must match the manifest.
         */
        public static final String C2D_MESSAGE = "com.lannetor.demo.android.soracom.test1.permission.C2D_MESSAGE";
    }
}
