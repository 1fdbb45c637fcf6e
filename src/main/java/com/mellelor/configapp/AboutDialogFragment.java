package com.mellelor.configapp;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import y2.b_2;

public class AboutDialogFragment extends DialogFragment {
    @Override
    public void R0() {
        super.R0();

        // Fix links wouldn't be clickable.

        if (!d2().isShowing()) {
            return;
        }

        // The message TextView is found through the dialog; if it is missing, links stay
        // untappable instead of the dialog crashing.
        TextView tv = d2().findViewById(android.R.id.message);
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

        // Taking the later year keeps the shown year from falling below the build year when the
        // device clock is behind.
        int year = Math.max(compileYear, currentYear);

        b_2 builder = new b_2(y1());

        String message = getString(
                R.string.about_info,
                "1.0.17",
                25,
                year
            );

        builder.C(R.string.about_title)
               .w(message)
               .j(
                   R.string.button_ok,
                   null
               );

        return builder.a();
    }
}
