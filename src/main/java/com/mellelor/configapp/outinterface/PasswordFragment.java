/*
 * Shows the password page when the flow asks for credentials. onViewCreated finds the password
 * field, its layout and the remember checkbox, and when earlier credentials were rejected it shows
 * an error and refills the inputs. getCredentials builds a Credentials from the current input. The
 * InputMethodManager lives from onAttach to onDetach and the view references from onViewCreated to
 * onDestroyView, so onStart raises the keyboard and onDestroyView hides it within those windows.
 */
package com.mellelor.configapp.outinterface;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.mellelor.configapp.R;

import kotlin.jvm.internal.Intrinsics;

public final class PasswordFragment extends OutInterfacePageFragment.WrongCredentialsFragment {
    private InputMethodManager inputMethodManager;
    private TextInputLayout passwordLayout;
    private EditText passwordEdit;
    private CheckBox rememberCheckBox;


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        InputMethodManager manager = this.inputMethodManager;
        Intrinsics.checkNotNull(manager);
        EditText edit = this.passwordEdit;
        Intrinsics.checkNotNull(edit);
        // Hides the keyboard with the field's window token before the view references are cleared
        // below, since the token comes from the field.
        manager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        // Dropping the views stops the fragment from holding a destroyed view hierarchy;
        // getCredentials after this throws at its null check.
        this.rememberCheckBox = null;
        this.passwordEdit = null;
        this.passwordLayout = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.inputMethodManager = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        InputMethodManager manager = this.inputMethodManager;
        Intrinsics.checkNotNull(manager);
        EditText edit = this.passwordEdit;
        Intrinsics.checkNotNull(edit);
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        manager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public Credentials getCredentials() {
        EditText edit = this.passwordEdit;
        Intrinsics.checkNotNull(edit);
        // Read as plain text; an untouched field gives an empty password.
        String password = edit.getText().toString();
        CheckBox checkBox = this.rememberCheckBox;
        Intrinsics.checkNotNull(checkBox);
        boolean shouldBeRemembered = checkBox.isChecked();
        return new Credentials(password, shouldBeRemembered);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.passwordLayout = (TextInputLayout)view.findViewById(R.id.enter_password_layout);
        this.passwordEdit = (EditText)view.findViewById(R.id.enter_password_edit_text);
        this.rememberCheckBox = (CheckBox)view.findViewById(R.id.remember_check_box);
        // A non-null value means the previous attempt was rejected, so the error is shown on every
        // view creation, including after recreation.
        if (this.getWrongCredentials() != null) {
            TextInputLayout layout = this.passwordLayout;
            Intrinsics.checkNotNull(layout);
            layout.setError(this.getString(R.string.password_form_wrong_password_error));
            // Refills only on first creation; with saved state the restored input keeps what the
            // user typed instead of being overwritten by the rejected values.
            if (savedInstanceState == null) {
                EditText edit = this.passwordEdit;
                Intrinsics.checkNotNull(edit);
                Credentials wrongCredentials = this.getWrongCredentials();
                Intrinsics.checkNotNull(wrongCredentials);
                edit.setText(wrongCredentials.getPassword());
                CheckBox checkBox = this.rememberCheckBox;
                Intrinsics.checkNotNull(checkBox);
                wrongCredentials = this.getWrongCredentials();
                Intrinsics.checkNotNull(wrongCredentials);
                checkBox.setChecked(wrongCredentials.getShouldBeRemembered());
            }
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Held until onDetach; onDestroyView and onStart require it to be set.
        this.inputMethodManager = ContextCompat.getSystemService(context, InputMethodManager.class);
    }

    /**
     * The layout resource is handed to the base constructor.
     */
    public PasswordFragment() {
        super(R.layout.out_interface_password);
    }
}
