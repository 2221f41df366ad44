/*
 * Holds a custom permission name as a string constant for code references.
 */
package evremex.Android.Inspections;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE="android.permission.Inspection.MAPS_RECEIVE";
    }

}
