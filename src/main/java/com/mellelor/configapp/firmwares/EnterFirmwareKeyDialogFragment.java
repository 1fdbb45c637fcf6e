/*
 * Shows a dialog where the user types a firmware key, then encrypts it through the
 * FirmwareKeysProvider taken from the application object and saves it when OK is pressed. The OK
 * button is enabled only while the text field is not empty. The dialog's views and the provider
 * are held only between their lifecycle callbacks: the text field from onCreateDialog to
 * onDestroyView, the button from onStart to onStop, and the provider from onAttach to onDetach.
 */
package com.mellelor.configapp.firmwares;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.mellelor.configapp.ApplicationImpl;
import com.mellelor.configapp.R;

/**
 * The dialog for entering a key for a protected firmware.
 */
public final class EnterFirmwareKeyDialogFragment extends DialogFragment {
    private EditText keyEditText;
    private Button okButton;
    private FirmwareKeysProvider keysProvider;

    /**
     * Runs on the positive button, so keysProvider and keyEditText are both set at this point. The
     * text is turned into bytes with the platform default charset, encrypted, and passed to
     * saveKeys as a single vararg entry.
     */
    private void onKeyConfirmed(DialogInterface dialog, int which) {
        final byte[] rawKey = keyEditText.getText().toString().getBytes();
        final byte[] encryptedKey = keysProvider.encryptKey(rawKey);
        keysProvider.saveKeys(encryptedKey);
    }

    private final TextWatcher keyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Gives the live check, for example "" leaves OK disabled and "a" enables it.
            okButton.setEnabled(s.length() > 0);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateDialog assigns this field again if the dialog is rebuilt.
        keyEditText = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        keysProvider = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must come after super.onStart(), which shows the dialog. AlertDialog creates its buttons
        // only once it is shown.
        okButton = ((AlertDialog) requireDialog()).getButton(Dialog.BUTTON_POSITIVE);
        // Uses the text already in the field, such as text restored after recreation, because the
        // watcher reacts only to later edits.
        okButton.setEnabled(keyEditText.length() > 0);
        keyEditText.addTextChangedListener(keyTextWatcher);
        // Together with SOFT_INPUT_STATE_VISIBLE in onCreateDialog, this puts the cursor in the
        // field with the keyboard open.
        keyEditText.requestFocus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the listener added in onStart, so the watcher never touches the released button.
        keyEditText.removeTextChangedListener(keyTextWatcher);
        okButton = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        // Inflates with the builder's context so the view takes the dialog's theme. With a null
        // root, the dialog sets the layout.
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.adapter_enter_fw_key, null, false);
        keyEditText = view.findViewById(R.id.enter_fw_key_edit_text);
        builder.setTitle(getString(R.string.dialog_enter_fw_key_title));
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> onKeyConfirmed(dialog, which));
        Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The provider comes from the application object. onDetach clears it again.
        keysProvider = ((ApplicationImpl) requireActivity().getApplication()).getFirmwareRegistry();
    }
}
