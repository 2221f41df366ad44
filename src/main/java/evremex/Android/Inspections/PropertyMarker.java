/*
 * Holds one map marker: a location, title, property code, address and the inspection ids grouped
 * at that spot, plus distance, index label, list position and a new-location flag. It implements
 * Parcelable so markers can be passed between Android components. writeToParcel and the private
 * Parcel constructor must handle the fields in exactly the same order. mSnippet is not written to
 * the parcel, so it comes back null after a round trip.
 */
package evremex.Android.Inspections;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PropertyMarker implements Parcelable {

    private String mSnippet;
    private String mPropCode;
    private String mAddress;
    private ArrayList<Integer> mInspectionhMys;
    private LatLng mLatLng;
    private String mTitle;
    private double mDistance;
    private String mIndexLabel;
    private int mPosition;

    private boolean mNewLocation;

    /**
     * Distance starts at 0 and the new-location flag at false; snippet, index label and position
     * keep their defaults. The id list is stored by reference, so later changes to the caller's
     * list show up here.
     */
    public PropertyMarker(LatLng mLatLng, String mTitle,
                          ArrayList<Integer> mInspectionhMys, String mPropCode, String mAddress) {
        setLatLng(mLatLng);
        setTitle(mTitle);
        setInspectionhMys(mInspectionhMys);
        setPropCode(mPropCode);
        setAddress(mAddress);
        setDistance(0);
        setIsNewLocation(false);
    }

    public ArrayList<Integer> getInspectionhMys() {
        return mInspectionhMys;
    }

    public void setInspectionhMys(ArrayList<Integer> mInsepctionIDs) {
        this.mInspectionhMys = mInsepctionIDs;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public void setLatLng(LatLng mLatLng) {
        this.mLatLng = mLatLng;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getPropCode() {
        return mPropCode;
    }

    public void setPropCode(String mPropCode) {
        this.mPropCode = mPropCode;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double mDistance) {
        this.mDistance = mDistance;
    }

    public String getIndexLabel() {
        return mIndexLabel;
    }

    public void setIndexLabel(String mIndexLabel) {
        this.mIndexLabel = mIndexLabel;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public boolean getIsNewLocation() {
        return mNewLocation;
    }

    public void setIsNewLocation(boolean newLocation) {
        mNewLocation = newLocation;
    }

    /**
     * Parcelable requires this static CREATOR so Android can rebuild markers and arrays of
     * markers; single instances go through the private Parcel constructor.
     */
    public static final Parcelable.Creator<PropertyMarker> CREATOR = new Parcelable.Creator<PropertyMarker>() {

        public PropertyMarker createFromParcel(Parcel inParcel) {
            return new PropertyMarker(inParcel);
        }

        public PropertyMarker[] newArray(int size) {
            return new PropertyMarker[size];
        }

    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes, in order: the id count, the ids, latitude, longitude, title, property code, address,
     * distance, index label, position and the flag. mInspectionhMys and mLatLng must be non-null,
     * and every id must be non-null because each is unboxed into the int array.
     */
    public void writeToParcel(Parcel outParcel, int flags) {
        int[] array = new int[mInspectionhMys.size()];

        /*
		 * copy the values from the list into the array
		 */
        for (int i = 0; i < array.length; i += 1) {
            array[i] = mInspectionhMys.get(i);
        }
        // The count goes before the array because the reader uses it to size the array that
        // readIntArray fills, and that array's length must match the stored one.
        outParcel.writeInt(mInspectionhMys.size());
        outParcel.writeIntArray(array);
        outParcel.writeDouble(mLatLng.latitude);
        outParcel.writeDouble(mLatLng.longitude);
        outParcel.writeString(mTitle);
        outParcel.writeString(mPropCode);
        outParcel.writeString(mAddress);
        outParcel.writeDouble(mDistance);
        outParcel.writeString(mIndexLabel);
        outParcel.writeInt(mPosition);
        // The boolean is stored as an int: 1 for true, 0 for false.
        outParcel.writeInt(mNewLocation ? 1 : 0);

    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. The id list is rebuilt as a new
     * ArrayList.
     */
    private PropertyMarker(Parcel inParcel) {
        int inspectionListLength = inParcel.readInt();

        int[] array = new int[inspectionListLength];

        mInspectionhMys = new ArrayList<>();

        inParcel.readIntArray(array);

        /*
         * copy the values from the array into the list
         */
        for (int i = 0; i < array.length; i += 1) {
            mInspectionhMys.add(array[i]);
        }

        double lat = inParcel.readDouble();
        double lng = inParcel.readDouble();

        mLatLng = new LatLng(lat, lng);
        mTitle = inParcel.readString();
        mPropCode = inParcel.readString();
        mAddress = inParcel.readString();
        mDistance = inParcel.readDouble();
        mIndexLabel = inParcel.readString();
        mPosition = inParcel.readInt();
        // Any nonzero value reads back as true.
        mNewLocation = inParcel.readInt() == 0 ? false : true;

    }
}
