/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package it.norbero.call2u;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.norbero.call2u.permission.C2D_MESSAGE";
    }
}
