// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve:
// only the members the device list uses. Tells the tracker which item lies under a touch.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {

    /** The item under the event, or null for a touch outside every item. */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    /** Position and selection key of one item. */
    public abstract static class ItemDetails<K> {

        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
