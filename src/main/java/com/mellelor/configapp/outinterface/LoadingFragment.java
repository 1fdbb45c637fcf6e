/*
 * Fragment that only inflates the loading layout through Fragment's layout-id constructor.
 */
package com.mellelor.configapp.outinterface;

import androidx.fragment.app.Fragment;

import com.mellelor.configapp.R;

public final class LoadingFragment extends Fragment {

    public LoadingFragment() {
        super(R.layout.loading);
    }
}
