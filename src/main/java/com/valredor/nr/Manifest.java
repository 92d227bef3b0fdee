package com.valredor.nr;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name prefixed with this app's package, com.valredor.nr.
         */
        public static final String C2D_MESSAGE="com.valredor.nr.permission.C2D_MESSAGE";
    }
}
