/*
 * Holds one row of the service-actions list and sets its action name text.
 */
package com.mellelor.configapp.serviceactions;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.configapp.R;

final class ActionViewHolder extends RecyclerView.ViewHolder {

    private final TextView actionNameView;

    ActionViewHolder(@NonNull View itemView) {
        super(itemView);
        // The text view is looked up once per holder, so binding a recycled row does not search
        // the view tree again.
        actionNameView = itemView.findViewById(R.id.action_name_text);
    }

    void bindName(CharSequence name) {
        actionNameView.setText(name);
    }

}
