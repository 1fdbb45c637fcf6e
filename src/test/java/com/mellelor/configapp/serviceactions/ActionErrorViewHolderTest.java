/*
 * Checks that one ActionErrorViewHolder, bound again and again to a row inflated from
 * adapter_action_error, puts the matching string into its description view for each error code. It
 * also checks that the code view shows the last code bound. The codes are built by the error
 * classes themselves through getErrorCode, so they follow the same source, interface and code
 * packing that DeviceErrorSourceTest pins down. The plain 0 entry covers a code with no source
 * byte at all.
 */
package com.mellelor.configapp.serviceactions;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.mellelor.configapp.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import auth.AuthException;
import errors.AddressException;
import errors.DeviceErrorSource;
import errors.ProtocolException;
import errors.StatusException;

@RunWith(RobolectricTestRunner.class)
public class ActionErrorViewHolderTest {

    /**
     * The error codes the BLE layer and the services give a failed reader, each read as its text.
     */
    @Test
    public void errorCodesOfTheBleLayerReadAsTheirTexts() {
        // The row is inflated in a context that carries the app theme, as it would be in the app,
        // so any theme attributes the layout uses resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SigurConfig);
        View row = LayoutInflater.from(context).inflate(R.layout.adapter_action_error, null);
        ActionErrorViewHolder holder = new ActionErrorViewHolder(row);
        // A LinkedHashMap keeps the binds in insertion order, so DeviceErrorSource(1, 99, 1) is
        // the last code bound. The keys must stay distinct, because a second put of the same code
        // would silently replace the earlier expectation.
        Map<Integer, Integer> texts = new LinkedHashMap<>();
        texts.put(new AuthException("auth v1 status 8", 1, 1, 8).getErrorCode(), R.string.error_wrong_password);
        texts.put(new AuthException("auth v2 status 3", 1, 10, 3).getErrorCode(), R.string.error_wrong_password);
        texts.put(new DeviceErrorSource(2, 0, 7).getErrorCode(), R.string.error_no_space_available);
        texts.put(new DeviceErrorSource(2, 4, 2).getErrorCode(), R.string.error_timeout);
        texts.put(new DeviceErrorSource(2, 13, 2).getErrorCode(), R.string.error_timeout);
        texts.put(new ProtocolException(14).getErrorCode(), R.string.error_operation_not_supported);
        texts.put(new AddressException("C0:FF:EE:00:00:01").getErrorCode(), R.string.error_pass_does_not_exist);
        texts.put(new StatusException("GATT status 133").getErrorCode(), R.string.error_ble);
        texts.put(new DeviceErrorSource(2, 0, 1).getErrorCode(), R.string.error_fail_to_connect);
        texts.put(0, R.string.error_bluetooth_disabled);
        texts.put(new DeviceErrorSource(1, 99, 1).getErrorCode(), R.string.error_unexpected);
        for (Map.Entry<Integer, Integer> text : texts.entrySet()) {
            // The same holder is rebound each time without being recreated, so each bind has to
            // replace the text that the previous bind left.
            holder.bind("0BADCAFE", text.getKey());
            // The hex code serves as the assertion message, so a failure names the entry that
            // failed.
            assertEquals(Integer.toHexString(text.getKey()), context.getString(text.getValue()),
                    ((TextView) row.findViewById(R.id.action_error_complete_description)).getText().toString());
        }
        // The last bind packs source 1, interface 99 (0x63) and code 1 into 0x01006301. The
        // expected text shows it as eight hex digits, keeping the leading zero that
        // Integer.toHexString would drop.
        assertEquals("Error code 01006301", ((TextView) row.findViewById(R.id.action_error_code)).getText().toString());
    }
}
