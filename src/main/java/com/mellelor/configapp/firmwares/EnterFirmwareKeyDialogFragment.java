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

import com.mellelor.configapp.ApplicationImpl;
import com.mellelor.configapp.R;

/**
 * The dialog for entering a key for a protected firmware.
 */
public final class EnterFirmwareKeyDialogFragment extends DialogFragment {
    private EditText keyEditText;
    private Button okButton;
    private FirmwareKeysProvider keysProvider;

    private void onKeyConfirmed(DialogInterface dialog, int which) {
        // The text becomes bytes in the platform default charset. It is encrypted before saving,
        // and only the encrypted form is stored.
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
            // An empty key cannot be confirmed.
            okButton.setEnabled(s.length() > 0);
        }
    };

    @Override
    public void B0() {
        super.B0();
        // Drops the edit text reference. onCreateDialog assigns a fresh one.
        keyEditText = null;
    }

    @Override
    public void C0() {
        super.C0();
        // onAttach fetches the provider again.
        keysProvider = null;
    }

    @Override
    public void R0() {
        super.R0();
        // The button is looked up after onCreateDialog has built the dialog. Its enabled state is
        // synced with any text already present.
        okButton = ((AlertDialog) d2()).getButton(Dialog.BUTTON_POSITIVE);
        okButton.setEnabled(keyEditText.length() > 0);
        keyEditText.addTextChangedListener(keyTextWatcher);
        keyEditText.requestFocus();
    }

    @Override
    public void S0() {
        super.S0();
        // Undoes the listener added in R0, so the watcher never touches the released button.
        keyEditText.removeTextChangedListener(keyTextWatcher);
        okButton = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        y2.b_2 builder = new y2.b_2(y1());
        View view = LayoutInflater.from(builder.b()).inflate(R.layout.adapter_enter_fw_key, null, false);
        keyEditText = view.findViewById(R.id.enter_fw_key_edit_text);
        builder.n(V(R.string.dialog_enter_fw_key_title));
        builder.E(view);
        builder.A(V(R.string.button_ok), (dialog, which) -> onKeyConfirmed(dialog, which));
        Dialog dialog = builder.a();
        // Opens the soft keyboard with the dialog so the key can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The provider comes from the application object. C0 clears it again.
        keysProvider = ((ApplicationImpl) w1().getApplication()).getFirmwareKeysProvider();
    }
}
