/*
 * Shows a protocol error screen whose text embeds the error code as hex. When the button is
 * tapped, it asks the parent page class for a retry.
 */
package com.mellelor.configapp.outinterface;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellelor.configapp.R;

import util.hex.Bytes;

import java.nio.ByteBuffer;

public final class ProtocolErrorFragment extends OutInterfacePageFragment.ProtocolErrorFragment {

    private TextView errorTextView;
    private Button tryAgainButton;

    public ProtocolErrorFragment() {
        super(R.layout.out_interface_protocol_error);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorTextView = view.findViewById(R.id.error_text_view);
        errorTextView.setText(getString(R.string.out_interface_read_protocol_error, buildErrorMessage()));

        tryAgainButton = view.findViewById(R.id.try_again_button);
        // Delegates through a static helper to requestRetry.
        tryAgainButton.setOnClickListener(view1 -> onTryAgainClicked(this, view1));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener and the field leaves the lambda that captures this fragment
        // unreferenced by the destroyed view.
        tryAgainButton.setOnClickListener(null);
        tryAgainButton = null;
    }

    private String buildErrorMessage() {
        int errorCode = getErrorCode();
        // The code becomes four big-endian bytes; 258, for instance, becomes 00 00 01 02 before
        // hex conversion.
        byte[] bytes = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(errorCode).array();
        return Bytes.toHex(bytes);
    }

    private static void onTryAgainClicked(ProtocolErrorFragment context, View view) {
        context.requestRetry();
    }

}
