/*
 * Shows a full-screen dialog that describes one saved reader configuration. newInstance stores the
 * entry in the arguments bundle, and onCreate applies the full-screen style. onCreateView inflates
 * the layout, then onViewCreated reads the entry back, puts its name in the toolbar title and
 * renders its HTML description. The toolbar's close icon dismisses the dialog.
 */
package com.mellelor.configapp.readerconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.mellelor.configapp.R;

import java.util.Objects;

public final class ConfigInfoDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_mr_config_info, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment reads the style only when it builds its dialog, so it has to be set here
        // in onCreate, before that happens.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_SigurConfig_FullScreenDialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // A fragment created without newInstance has no arguments bundle; it fails here instead of
        // showing an empty dialog.
        Objects.requireNonNull(arguments);
        ReaderConfigEntry arg = arguments.getParcelable(ARG_META);
        Toolbar toolbar = view.findViewById(R.id.dialog_toolbar);
        TextView configDescription = view.findViewById(R.id.mr_config_description);

        toolbar.setNavigationIcon(R.drawable.ic_close_24);
        toolbar.setNavigationOnClickListener(this::onCloseClicked);

        Objects.requireNonNull(arg);
        toolbar.setTitle(arg.getName());
        // The description is HTML whose sections are separated by <br/> tags, and legacy mode
        // renders those tags as line breaks.
        configDescription.setText(HtmlCompat.fromHtml(arg.describe(getResources()), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * Bundle key that newInstance writes and onViewCreated reads; both must use the same constant.
     */
    private static final String ARG_META = "ArgMeta";

    public static ConfigInfoDialogFragment newInstance(ReaderConfigEntry meta) {
        ConfigInfoDialogFragment result = new ConfigInfoDialogFragment();
        Bundle arg = new Bundle(1);
        arg.putParcelable(ARG_META, meta);
        result.setArguments(arg);
        return result;
    }
}
