/*
 * Exposes one permission name as a compile-time constant string, inlined wherever referenced.
 */
package com.brabeno.kindergarten.activity;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.videogo.open.permission.C2D_MESSAGE";
    }
}
