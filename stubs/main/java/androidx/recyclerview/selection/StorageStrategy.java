// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve:
// only the members the device list uses. Writes the selected keys to a Bundle and reads them back.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class StorageStrategy<K> {

    private final Class<K> type;

    private StorageStrategy(Class<K> type) {
        this.type = type;
    }

    /** Keeps keys of a Parcelable type. */
    public static <K extends Parcelable> StorageStrategy<K> createParcelableStorage(Class<K> type) {
        return new StorageStrategy<>(type);
    }

    void write(Bundle out, String name, Selection<K> selection) {
        ArrayList<Parcelable> keys = new ArrayList<>(selection.size());
        for (K key : selection) {
            keys.add((Parcelable) key);
        }
        out.putParcelableArrayList(name, keys);
    }

    /**
     * No key type is saved or checked. The library's Parcelable storage restores nothing on a type
     * mismatch, whereas type.cast here throws.
     */
    List<K> read(Bundle in, String name) {
        // A bundle restored from a parcel needs the key class's loader to rebuild the keys.
        in.setClassLoader(type.getClassLoader());
        ArrayList<Parcelable> stored = in.getParcelableArrayList(name);
        List<K> keys = new ArrayList<>();
        if (stored != null) {
            for (Parcelable key : stored) {
                keys.add(type.cast(key));
            }
        }
        return keys;
    }
}
