/*
 * A saved view state that carries, besides the parent state, a map from string keys to Bundles. It
 * writes the map to a Parcel as a count, a key array and a typed Bundle array, in that order. The
 * private Parcel constructor reads the same three items back in the same order and pairs key i
 * with Bundle i, so writeToParcel and that constructor must change together.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * Saved state that also keeps a map of extra state bundles by key, written to and read from a Parcel.
 *
 * @see SimpleArrayMap
 * @see AbsSavedState
 */
public class ExtendableSavedState extends AbsSavedState {
    /**
     * The field itself is final, but callers can add or remove entries. The map starts empty when
     * built from a parent state.
     */
    public final SimpleArrayMap<String, Bundle> states;

    private ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        int bundleCount = source.readInt();
        // Both arrays are created with the stored count before reading, because readStringArray
        // and readTypedArray fill an array that already has the written length.
        String[] keys = new String[bundleCount];
        source.readStringArray(keys);
        Bundle[] extras = new Bundle[bundleCount];
        source.readTypedArray(extras, Bundle.CREATOR);

        // Sized to the count up front. A count of 0 gives an empty map.
        states = new SimpleArrayMap<>(bundleCount);
        for (int i = 0; i < bundleCount; i++) {
            states.put(keys[i], extras[i]);
        }
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // For an empty map this writes 0 and two empty arrays, which the reading constructor turns
        // back into an empty map.
        int bundleCount = states.size();
        dest.writeInt(bundleCount);

        String[] keys = new String[bundleCount];
        Bundle[] extras = new Bundle[bundleCount];
        for (int i = 0; i < bundleCount; i++) {
            keys[i] = states.keyAt(i);
            extras[i] = states.valueAt(i);
        }

        dest.writeStringArray(keys);
        dest.writeTypedArray(extras, 0);
    }

    /**
     * As a ClassLoaderCreator, this lets the platform pass a class loader for the parent state.
     * The one-argument form passes null instead.
     */
    public static final Creator<ExtendableSavedState> CREATOR =
            new ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(Parcel source, ClassLoader loader) {
                    return new ExtendableSavedState(source, loader);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel source) {
                    return new ExtendableSavedState(source, null);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };
}
