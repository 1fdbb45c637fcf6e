/*
 * Fragment that only inflates the out_interface_not_supported layout through Fragment's layout-id
 * constructor.
 */
package com.mellelor.configapp.outinterface;

import androidx.fragment.app.Fragment;

import com.mellelor.configapp.R;

public final class NotSupportedFragment extends Fragment {
    public NotSupportedFragment() {
        super(R.layout.out_interface_not_supported);
    }
}
