package com.gardafen.chat2co;

/**
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gardafen.chat2co.permission.C2D_MESSAGE";
    }
}
