/*
 * Defines the app's custom permission name for cloud-to-device messages.
 */
package elritec.apps.oneminute;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "elritec.apps.oneminute.permission.C2D_MESSAGE";
    }
}
