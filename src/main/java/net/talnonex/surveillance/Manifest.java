/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package net.talnonex.surveillance;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.talnonex.surveillance.permission.C2D_MESSAGE";
    }
}
