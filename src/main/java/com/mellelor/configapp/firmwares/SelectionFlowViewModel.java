package com.mellelor.configapp.firmwares;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Objects;

/**
 * The view model for {@link FirmwareUpdateFlowFragment} which holds selection state.
 */
final class SelectionFlowViewModel extends AndroidViewModel {
    /**
     * Zero-based page index. Valid values run from 0 to count - 1.
     */
    private final MutableLiveData<Integer> position = new MutableLiveData<>(0);
    private final int count;

    /**
     * count is the number of devices to page through. It must be positive.
     */
    public SelectionFlowViewModel(@NonNull Application application, final int count) {
        super(application);
        // there must be something to select...
        if (count <= 0) {
            throw new IllegalStateException("Empty devices collection is not allowed.");
        }
        this.count = count;
    }

    LiveData<Integer> getCurrentPosition() {
        return position;
    }

    /**
     * @return True if the current position is not the last one.
     */
    boolean hasNext() {
        // Example: with count 3, positions 0 and 1 have a next page and position 2 does not.
        return Objects.requireNonNull(position.getValue()) < count - 1;
    }

    /**
     * Advance to next position.
     */
    void next() {
        // There is no bound check here. Callers test hasNext() first.
        position.setValue(Objects.requireNonNull(position.getValue()) + 1);
    }
}
