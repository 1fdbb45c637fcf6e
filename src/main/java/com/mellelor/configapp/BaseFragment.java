/*
 * Base fragment that inflates its layout in the context of the container it is placed into. While
 * the view exists, getContext reports that context, and otherwise it falls back to the host's
 * context.
 */
package com.mellelor.configapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    public BaseFragment(
        int contentLayoutId
    ) {
        super(contentLayoutId);
    }

    public BaseFragment(
    ) {
    }

    private Context context;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        context = null;
    }

    @Override
    public Context getContext() {
        Context result;

        if (context == null) {
            result = super.getContext();
        } else {
            result = context;
        }

        return result;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // A null container leaves the inflater as given and getContext on the host context;
        // otherwise the layout is inflated in the container's context.
        context = container == null ? null : container.getContext();

        return super.onCreateView(
            context == null ? inflater : inflater.cloneInContext(context),
            container,
            savedInstanceState
        );
    }
}
