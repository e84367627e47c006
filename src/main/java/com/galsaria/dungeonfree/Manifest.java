/*
 * Holds the app's C2DM messaging permission name as a string constant.
 */
package com.galsaria.dungeonfree;

public final class Manifest {

    public static final class permission {
        /**
         * Permission to use C2DM messaging
         */
        public static final String C2D_MESSAGE = "com.galsaria.dungeonfree.permission.C2D_MESSAGE";
    }

}
