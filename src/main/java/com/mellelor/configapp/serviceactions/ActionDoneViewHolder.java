/*
 * Shows the reader serial number of one finished action in a list row, looking up its text view
 * once and filling it on each call to setSerialNumber.
 */
package com.mellelor.configapp.serviceactions;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.configapp.R;

import java.util.Objects;

final class ActionDoneViewHolder extends RecyclerView.ViewHolder {

  private TextView serialNumberView;

  public ActionDoneViewHolder(@NonNull View itemView) {
    super(itemView);
    serialNumberView = itemView.findViewById(R.id.action_done_reader_sn);
  }

  public void setSerialNumber(String serialNumber) {
    // A null serial number throws NullPointerException here instead of showing empty text.
    serialNumberView.setText(Objects.requireNonNull(serialNumber));
  }
}
