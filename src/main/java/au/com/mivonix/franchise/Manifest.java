/*
 * Exposes the app-specific map-receive permission name as a string constant.
 */
package au.com.mivonix.franchise;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="au.com.mivonix.franchise.permission.MAPS_RECEIVE";
    }
}
