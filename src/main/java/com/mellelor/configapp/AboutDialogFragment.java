/*
 * Shows the app's About dialog. onCreateDialog builds a Material alert with a title, a formatted
 * message and an OK button. onStart runs after the dialog is shown and makes the links in the
 * message clickable.
 */
package com.mellelor.configapp;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AboutDialogFragment extends DialogFragment {
    @Override
    public void onStart() {
        // super.onStart shows the dialog and creates its views, so the message view can only be
        // found after this call.
        super.onStart();

        // Fix links wouldn't be clickable.

        if (!requireDialog().isShowing()) {
            return;
        }

        TextView tv = requireDialog().findViewById(android.R.id.message);
        if (tv == null) {
            return;
        }

        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public Dialog onCreateDialog(
        Bundle savedInstanceState
    ) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(BuildInfo.BUILD_DATE);
        int compileYear = calendar.get(Calendar.YEAR);

        calendar.setTime(new Date());
        int currentYear = calendar.get(Calendar.YEAR);

        // Taking the larger year keeps the message from showing a year older than the build when
        // the device clock is set back.
        int year = Math.max(compileYear, currentYear);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());

        String message = getString(
                R.string.about_info,
                "1.0.17",
                25,
                year
            );

        builder.setTitle(R.string.about_title)
               .setMessage(message)
               .setPositiveButton(
                   R.string.button_ok,
                   null
               );

        return builder.create();
    }
}
