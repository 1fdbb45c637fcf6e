// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve:
// only the members the device list uses. A long press on an item selects it; while anything is
// selected, a tap toggles the tapped item instead of reaching the item's own click listener.
// Changed rows are rebound with the SELECTION_CHANGED_MARKER payload.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class SelectionTracker<K> {

    /** Payload of the adapter notifications for a changed selection state. */
    public static final String SELECTION_CHANGED_MARKER = "Selection-Changed";

    private final String selectionId;
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private final StorageStrategy<K> storage;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();

    /** Set when the current gesture selected or toggled an item, so the item's views don't get it. */
    private boolean gestureHandled;

    private SelectionTracker(String selectionId, RecyclerView recyclerView,
            ItemKeyProvider<K> keyProvider, ItemDetailsLookup<K> detailsLookup,
            StorageStrategy<K> storage) {
        this.selectionId = selectionId;
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.detailsLookup = detailsLookup;
        this.storage = storage;

        GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
                        if (details == null) return;
                        gestureHandled = true;
                        select(details.getSelectionKey());
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (selection.isEmpty()) return false;
                        ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
                        if (details == null) return false;
                        gestureHandled = true;
                        K key = details.getSelectionKey();
                        if (selection.contains(key)) deselect(key);
                        else select(key);
                        return true;
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) gestureHandled = false;
                detector.onTouchEvent(e);
                return gestureHandled;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    /** The live selection: it changes along with the tracker. */
    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(K key) {
        return selection.contains(key);
    }

    /** Deselects everything; false when nothing was selected. */
    public boolean clearSelection() {
        if (selection.isEmpty()) return false;
        List<K> cleared = new ArrayList<>(selection.keys);
        selection.keys.clear();
        for (K key : cleared) notifyItemChanged(key);
        // Observers here get only onSelectionChanged. The library's tracker also calls
        // onItemStateChanged for each deselected key, and this SelectionObserver has no such
        // method.
        for (SelectionObserver<K> observer : observers) observer.onSelectionChanged();
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        if (selection.isEmpty()) return;
        storage.write(state, stateKey(), selection);
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state == null) return;
        List<K> keys = storage.read(state, stateKey());
        if (keys.isEmpty()) return;
        for (K key : keys) {
            if (selection.keys.add(key)) notifyItemChanged(key);
        }
        for (SelectionObserver<K> observer : observers) observer.onSelectionRestored();
    }

    private void select(K key) {
        // The library's tracker first asks a selection predicate, by default one that allows
        // everything; here every key is taken.
        if (!selection.keys.add(key)) return;
        notifyItemChanged(key);
        for (SelectionObserver<K> observer : observers) observer.onSelectionChanged();
    }

    private void deselect(K key) {
        if (!selection.keys.remove(key)) return;
        notifyItemChanged(key);
        for (SelectionObserver<K> observer : observers) observer.onSelectionChanged();
    }

    private void notifyItemChanged(K key) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int position = keyProvider.getPosition(key);
        if (adapter != null && position != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(position, SELECTION_CHANGED_MARKER);
        }
    }

    private String stateKey() {
        return SelectionTracker.class.getName() + ":" + selectionId;
    }

    /** Told about every change of the selection. */
    public abstract static class SelectionObserver<K> {

        /** After an item was selected or deselected, or the selection was cleared. */
        public void onSelectionChanged() {
        }

        /** After onRestoreInstanceState brought back a saved selection. */
        public void onSelectionRestored() {
        }
    }

    /** Builds a tracker that listens to the touches of the RecyclerView. */
    public static final class Builder<K> {
        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;

        public Builder(String selectionId, RecyclerView recyclerView,
                ItemKeyProvider<K> keyProvider, ItemDetailsLookup<K> detailsLookup,
                StorageStrategy<K> storage) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        /**
         * Unlike the library's build, this one registers no adapter data observer with the
         * adapter.
         */
        public SelectionTracker<K> build() {
            return new SelectionTracker<>(selectionId, recyclerView, keyProvider, detailsLookup,
                    storage);
        }
    }
}
