/*
 * Asks for a password for each device in a list, one device per page, and saves each entry keyed
 * by the device's Bluetooth address. newInstance stores the list in the arguments, onCreate reads
 * it and the current index, and onCreateDialog builds the first page. onShow takes over the
 * positive button so that pressing it moves to the next device inside the same dialog. After the
 * last device the dialog is cancelled, and onCancel calls the parent fragment's
 * onPasswordCancelled. onDismiss flushes the password store and releases the button.
 */
package com.mellelor.configapp.serviceactions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dralevel.android.mrframework.DeviceInfo;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mellelor.configapp.R;

import java.util.ArrayList;
import java.util.Objects;

import storage.ConfigStore;
import util.hex.Bytes;

public final class EnterPasswordDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {

  public static EnterPasswordDialogFragment newInstance(ArrayList<DeviceInfo> devices) {
    EnterPasswordDialogFragment fragment = new EnterPasswordDialogFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList(ARG_DEVICES_REQUIRED_PASSWORD, devices);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The parent fragment must implement this interface, or onCancel throws.
   */
  public interface PasswordDialogListener {

    void onPasswordCancelled();
  }

  private static final String ARG_DEVICES_REQUIRED_PASSWORD = "ArgDevicesRequiredPassword";
  private static final String ARG_CURRENT_INDEX = "ArgCurrentIndex";
  private ArrayList<DeviceInfo> devices;
  /**
   * Index of the device whose password is being asked for, from 0 to devices.size() - 1; it
   * survives recreation through the saved state.
   */
  private int currentIndex;

  private EditText passwordEdit;
  private ConfigStore passwordStore;
  private Button positiveButton;

  private final TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      if (positiveButton != null) {
        // Keeps the button disabled while the field is empty; the null check covers text changes
        // that happen before onShow has found the button.
        positiveButton.setEnabled(s.length() > 0);
      }
    }
  };

  private final View.OnClickListener okClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // An empty field saves nothing and keeps the current page open.
      if (passwordEdit.getText().length() <= 0) {
        return;
      }
      DeviceInfo current = devices.get(currentIndex);
      // The password is stored for the device shown now, before the index moves on.
      passwordStore.savePassword(
          current.getBluetoothDevice().getAddress(),
          passwordEdit.getText().toString());

      AlertDialog dialog = (AlertDialog) requireDialog();
      // With three devices, the first two presses move to indexes 1 and 2, and the third press
      // cancels the dialog, which ends in onCancel rather than a plain dismiss.
      if (currentIndex + 1 >= devices.size()) {
        dialog.cancel();
        return;
      }
      currentIndex += 1;
      // Clearing the field fires the text watcher, which disables the button until a new password
      // is typed.
      passwordEdit.getText().clear();
      // The next device's serial number bytes are read under the serialNumber key and shown in
      // upper-case hex; a missing value throws NullPointerException.
      byte[] rawSN = devices.get(currentIndex).getByteArray("serialNumber");

      String serialNo = Bytes.toHex(Objects.requireNonNull(rawSN)).toUpperCase();
      dialog.setMessage(getString(R.string.dialog_enter_pass_for, serialNo.toUpperCase()));
      // The counter gets a one-based page number, so index 1 of three devices passes 2 and 3.
      dialog.setTitle(getString(R.string.select_fw_counter, currentIndex + 1, devices.size()));
      // The button reads Next until the last device, where it changes to OK.
      if (currentIndex + 1 >= devices.size()) {
        positiveButton.setText(getString(R.string.button_ok));
      }
    }
  };

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The device list is read from getArguments() under the same key that newInstance stores it
    // under.
    if (getArguments() == null) {
      throw new RuntimeException(
          EnterPasswordDialogFragment.class.getName() + " must be created using newInstance.");
    }
    devices = getArguments().getParcelableArrayList(ARG_DEVICES_REQUIRED_PASSWORD);
    if (devices == null) {
      throw new RuntimeException(
          EnterPasswordDialogFragment.class.getName() + " received devices is null");
    }
    currentIndex = 0;
    if (savedInstanceState != null) {
      currentIndex = savedInstanceState.getInt(ARG_CURRENT_INDEX, 0);
    }
    // An empty device list also fails here, since index 0 is not below size 0.
    if (currentIndex >= devices.size()) {
      throw new RuntimeException(
          "Current device index out of bounds. Index: " + currentIndex + ", size: "
              + devices.size());
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    passwordEdit = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The index is saved under the key that onCreate restores it from.
    outState.putInt(ARG_CURRENT_INDEX, currentIndex);
  }

  @Override
  public void onStart() {
    super.onStart();
    passwordEdit.requestFocus();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
    LayoutInflater inflater = LayoutInflater.from(builder.getContext());
    View layout =
        inflater.inflate(R.layout.adapter_enter_password, null /* root */, false /* attach */);
    passwordEdit = layout.findViewById(R.id.enter_password_edit_text);
    passwordEdit.addTextChangedListener(textWatcher);

    // A single device gets a plain title with no counter.
    CharSequence title = this.devices.size() == 1 ? getString(R.string.dialog_enter_pass_title)
        : getString(R.string.select_fw_counter, currentIndex + 1, devices.size());
    builder.setTitle(title);
    byte[] rawSN = devices.get(currentIndex).getByteArray("serialNumber");
    String serialNo = Bytes.toHex(Objects.requireNonNull(rawSN)).toUpperCase();
    builder.setMessage(getString(R.string.dialog_enter_pass_for, serialNo.toUpperCase()));
    CharSequence positiveText =
        (currentIndex + 1) >= devices.size() ? getString(R.string.button_ok) : getString(R.string.button_next);
    builder.setPositiveButton(positiveText, null);
    builder.setView(layout);
    Dialog dialog = builder.create();
    // Set soft keyboard to get focus into password text field and display immediately.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    // Touching outside does not close the dialog; cancelling it by other means still reaches
    // onCancel.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnShowListener(this);
    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Throws unless the dialog was shown as a child of a fragment that implements
    // PasswordDialogListener.
    Fragment parentFragment = getParentFragment();
    if (parentFragment == null) {
      throw new RuntimeException("Parent fragment is null");
    }
    if (!(parentFragment instanceof PasswordDialogListener)) {
      throw new RuntimeException(parentFragment.toString() + " must implement "
          + PasswordDialogListener.class.getName());
    }
    PasswordDialogListener listener = (PasswordDialogListener) parentFragment;
    listener.onPasswordCancelled();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // This runs after onCancel when the dialog is cancelled, so finishing and cancelling both
    // flush the saved passwords.
    positiveButton.setOnClickListener(null);
    positiveButton = null;
    passwordStore.flush();
    passwordStore = null;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    AlertDialog alertDialog = (AlertDialog) dialog;
    positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    positiveButton.setEnabled(false); // Disable initially.
    // This handler replaces the dialog's own click handling, so pressing the button does not close
    // the dialog by itself.
    positiveButton.setOnClickListener(okClickListener);
    // The store is created only once the dialog is shown, so saving and flushing both depend on
    // onShow having run.
    passwordStore = new ConfigStore(alertDialog.getContext());
  }
}
