/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package trinh.youremote;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "trinh.youremote.permission.C2D_MESSAGE";
    }
}
