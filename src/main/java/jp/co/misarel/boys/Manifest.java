/*
 * Exposes one permission-name constant as a nested static field in this package.
 */
package jp.co.misarel.boys;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.misarel.boys.permission.C2D_MESSAGE";
    }
}
