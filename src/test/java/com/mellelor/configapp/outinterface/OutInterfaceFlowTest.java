package com.mellelor.configapp.outinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;
import com.google.android.material.textfield.TextInputLayout;
import com.mellelor.configapp.Host;
import com.mellelor.configapp.MainActivity2;
import com.mellelor.configapp.R;
import com.mellelor.configapp.serviceactions.PerformActionFragment;
import com.mellelor.configapp.serviceactions.ServiceAction;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import storage.ConfigStore;
import stubs.reader.StandInReader;

/**
 * The out-interface jobs through the app: the flow that the actions screen opens for
 * CONFIGURE_OUT_INTERFACE, against stand-in readers holding the file (3,1) each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class OutInterfaceFlowTest {

    /**
     * Only mode key 1, set to 0; these are exactly the bytes OutInterfaceConfigTest expects for
     * Disabled.
     */
    private static final byte[] WIEGAND = map(1, new byte[] {0});
    /**
     * OSDP at 38400 baud, address 5, termination on, install mode off, and the 16 bytes the reader
     * keeps under key 5.
     */
    private static final byte[] OSDP = map(1, new byte[] {1}, 2, map(1, new byte[] {3}, 2, new byte[] {5},
            3, new byte[] {1}, 4, new byte[] {0}, 5, new byte[16]));

    /**
     * Static, so the count continues across tests in the process and every reader gets a new
     * address.
     */
    private static int readers;

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity2 activity;
    /**
     * Holds the page returned by the last await; that same page does not end the next wait.
     */
    private Fragment shown;

    /**
     * A little-endian DSMap2 v2 blob: the keys, in order, with their values.
     */
    private static byte[] map(Object... entries) {
        // The header is five bytes: a zero short, version byte 2 and the entry count. Each entry
        // then takes six bytes, which is what entries.length * 3 gives per key and value pair. For
        // WIEGAND that is 11 table bytes plus one heap byte.
        ByteBuffer table = ByteBuffer.allocate(5 + entries.length * 3).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0).put((byte) 2).putShort((short) (entries.length / 2));
        ByteArrayOutputStream heap = new ByteArrayOutputStream();
        for (int i = 0; i < entries.length; i += 2) {
            byte[] value = (byte[]) entries[i + 1];
            // Each entry is its key, its offset into the heap and its value length, all
            // little-endian shorts. The Integer key is unboxed before it is narrowed, and offsets
            // count from the start of the heap, which follows the table.
            table.putShort((short) (int) entries[i]).putShort((short) heap.size()).putShort((short) value.length);
            heap.writeBytes(value);
        }
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // The heap comes right after the table, and nested maps go into it as plain byte arrays.
        blob.writeBytes(table.array());
        blob.writeBytes(heap.toByteArray());
        return blob.toByteArray();
    }

    private byte[] key() {
        return new ConfigStore(app).deriveKey("secret");
    }

    /**
     * A reader in range at a fresh address whose password is "secret", holding this out-interface
     * file (or none).
     */
    private StandInReader reader(byte[] file, int... capabilities) {
        readers++;
        // A null file gives a reader without (3,1).
        StandInReader reader = new StandInReader(String.format("C0:FF:EE:0C:00:%02X", readers))
                .key(key()).capabilities(capabilities);
        if (file != null) {
            reader.file(3, 1, file);
        }
        return reader.attach();
    }

    private StandInReader storedKey(StandInReader reader) {
        // Without a stored password, the flow opens on the password form for that reader, as
        // wrongPasswordAsksAgainAndARememberedOneIsStored shows.
        new ConfigStore(app).savePassword(reader.address(), "secret");
        return reader;
    }

    /**
     * Opens the flow for these readers from the actions screen.
     */
    private void open(StandInReader... readers) throws Exception {
        DeviceInfo[] devices = new DeviceInfo[readers.length];
        for (int i = 0; i < readers.length; i++) {
            Bundle bundle = new Bundle();
            // The serial bytes 0C AB 00 i are shown as 0CAB0000, 0CAB0001 and so on in titles and
            // result rows; no hardware revision is set.
            bundle.putByteArray(DeviceInfo.KEY_SERIAL_NUMBER, new byte[] {0x0C, (byte) 0xAB, 0, (byte) i});
            devices[i] = new DeviceInfo(readers[i].device(), bundle);
        }
        activity = Host.start();
        Host.choose(activity, ServiceAction.CONFIGURE_OUT_INTERFACE, devices);
        // Idling lets the flow's fragment transactions run before the first await.
        ShadowLooper.idleMainLooper();
    }

    private Fragment screen() {
        // The flow sits in the fragment placed in android.R.id.content. Its child in
        // fragment_container is the reader frame, or the perform screen once the readers are done.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The page of the current reader: the editor, password, loading... inside its apply/skip
     * frame.
     */
    private Fragment readerPage() {
        return screen().getChildFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Waits for the next page of this kind (a new one, not the one shown before).
     */
    private <T extends Fragment> T await(Class<T> type) throws InterruptedException {
        Host.await(() -> {
            // Looks one level deeper than readerPage, into the frame's own container, and accepts
            // only a resumed page of the wanted type that differs from the last one returned.
            Fragment page = readerPage().getChildFragmentManager().findFragmentById(R.id.container);
            return type.isInstance(page) && page != shown && page.isResumed();
        });
        // shown is read again after the wait because the lambda cannot assign it.
        shown = readerPage().getChildFragmentManager().findFragmentById(R.id.container);
        return type.cast(shown);
    }

    private <T extends View> T view(Fragment page, int id) {
        return page.requireView().findViewById(id);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private View button(int id) {
        // Buttons are looked up in the reader frame rather than in the inner page, since apply and
        // skip belong to the frame.
        return view(readerPage(), id);
    }

    private void click(int id) {
        // The test fails instead of clicking a button that is hidden or disabled.
        assertTrue(button(id).isShown() && button(id).isEnabled());
        button(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void pickMode(Fragment editor, int mode) {
        AutoCompleteTextView view = view(editor, R.id.out_interface_mode_edit_text);
        // With filter false the dropdown does not filter. mode is a string resource id, so the
        // text matches the app's own label.
        view.setText(activity.getString(mode), false);
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    @Test
    public void readsTheReadersSettingIntoTheEditor() throws Exception {
        // Capabilities include 16. The OSDP file fills the fields with 38400 baud, address 5,
        // termination on and install mode off.
        open(storedKey(reader(OSDP, 10, 15, 8, 16)));
        ConfigEditorFragment editor = await(ConfigEditorFragment.class);

        assertEquals("OSDP", text(view(editor, R.id.out_interface_mode_edit_text)));
        assertEquals("38400", text(view(editor, R.id.baud_rate_edit_text)));
        assertEquals("5", text(view(editor, R.id.address_edit_text)));
        assertTrue(((CheckBox) view(editor, R.id.termination_flag_check_box)).isChecked());
        assertFalse(((CheckBox) view(editor, R.id.security_install_mode_check_box)).isChecked());
        assertEquals("0CAB0000", String.valueOf(toolbar().getTitle()));
        // With a single reader the frame's button reads Apply; with two it reads Next on the first
        // page.
        assertEquals("Apply", text((TextView) button(R.id.apply_button)));
        assertTrue(button(R.id.apply_button).isEnabled());
    }

    @Test
    public void readerWithoutOutInterfaceIsNotSupported() throws Exception {
        // This reader has no (3,1) file and no capability 16. fresh in
        // appliedSettingsAreUploadedToEachReader also lacks the file but lists 16, and it is
        // accepted.
        open(storedKey(reader(null, 10, 15, 8)));
        await(NotSupportedFragment.class);
        assertFalse(button(R.id.apply_button).isEnabled());
    }

    @Test
    public void fileThatDoesNotParseShowsItsCodeAndTryAgainReadsAgain() throws Exception {
        // Mode 1 with its parameters under key 7 instead of 2, so parsing fails and the page shows
        // the error with a code filled into the string.
        StandInReader reader = storedKey(reader(map(1, new byte[] {1}, 7, new byte[] {0}), 10, 15, 8, 16));
        open(reader);
        Fragment error = await(ProtocolErrorFragment.class);
        assertEquals(activity.getString(R.string.out_interface_read_protocol_error, "00000001"),
                text(view(error, R.id.error_text_view)));

        reader.files().put(3, 1, WIEGAND);
        view(error, R.id.try_again_button).performClick();
        Fragment editor = await(ConfigEditorFragment.class);
        assertEquals("Wiegand", text(view(editor, R.id.out_interface_mode_edit_text)));
    }

    @Test
    public void wrongPasswordAsksAgainAndARememberedOneIsStored() throws Exception {
        StandInReader reader = reader(OSDP, 10, 15, 8, 16);
        open(reader);
        Fragment form = await(PasswordFragment.class);
        assertNull(((TextInputLayout) view(form, R.id.enter_password_layout)).getError());
        ((TextView) view(form, R.id.enter_password_edit_text)).setText("wrong");
        click(R.id.apply_button);

        // A wrong password gives a new password page that shows the error and keeps the entered
        // text, and no key is stored.
        form = await(PasswordFragment.class);
        assertEquals("Wrong password", String.valueOf(((TextInputLayout) view(form, R.id.enter_password_layout)).getError()));
        assertEquals("wrong", text(view(form, R.id.enter_password_edit_text)));
        assertNull(new ConfigStore(app).getKey(reader.address()));

        ((TextView) view(form, R.id.enter_password_edit_text)).setText("secret");
        ((CheckBox) view(form, R.id.remember_check_box)).setChecked(true);
        // Only the right password with remember checked stores the derived key for the address.
        click(R.id.apply_button);
        Fragment editor = await(ConfigEditorFragment.class);
        assertEquals("OSDP", text(view(editor, R.id.out_interface_mode_edit_text)));
        assertArrayEquals(key(), new ConfigStore(app).getKey(reader.address()));
    }

    @Test
    public void applyIsEnabledOnlyForAValidAddress() throws Exception {
        open(storedKey(reader(WIEGAND, 10, 15, 8, 16)));
        ConfigEditorFragment editor = await(ConfigEditorFragment.class);
        TextInputLayout address = view(editor, R.id.address_input_layout);
        // The address field appears only in OSDP mode. 0 is out of range and turns apply off; 127
        // is the top of the range and turns it back on.
        assertEquals(View.GONE, address.getVisibility());

        pickMode(editor, R.string.out_interface_mode_osdp);
        assertEquals(View.VISIBLE, address.getVisibility());
        ((TextView) view(editor, R.id.address_edit_text)).setText("0");
        assertEquals("From 1 to 127", String.valueOf(address.getError()));
        assertFalse(button(R.id.apply_button).isEnabled());

        ((TextView) view(editor, R.id.address_edit_text)).setText("127");
        assertNull(address.getError());
        assertTrue(button(R.id.apply_button).isEnabled());
    }

    @Test
    public void resetMenuReturnsTheFieldsToTheDefault() throws Exception {
        open(storedKey(reader(OSDP, 10, 15, 8, 16)));
        ConfigEditorFragment editor = await(ConfigEditorFragment.class);

        assertTrue(toolbar().getMenu().performIdentifierAction(R.id.reset_menu_item, 0));
        assertEquals("Wiegand", text(view(editor, R.id.out_interface_mode_edit_text)));
        assertEquals(View.GONE, view(editor, R.id.baud_rate_input_layout).getVisibility());
        assertTrue(button(R.id.apply_button).isEnabled());
    }

    /**
     * Skip is offered on all but the last page, and there too once a reader has a setting; Back
     * returns to the page before. The readers with a setting go to the perform screen.
     */
    @Test
    public void nextSkipAndBackMoveThroughTheReaders() throws Exception {
        StandInReader first = storedKey(reader(WIEGAND, 10, 15, 8, 16));
        // Both readers have stored passwords, but only the first gets a setting, by Next, so only
        // it reaches the upload.
        open(first, storedKey(reader(OSDP, 10, 15, 8, 16)));
        await(ConfigEditorFragment.class);
        assertEquals("1 of 2", String.valueOf(toolbar().getSubtitle()));
        assertEquals("Next", text((TextView) button(R.id.apply_button)));
        click(R.id.skip_button);

        await(ConfigEditorFragment.class);
        assertEquals("2 of 2", String.valueOf(toolbar().getSubtitle()));
        // Skip is hidden on the last page while no reader has a setting.
        assertEquals(View.GONE, button(R.id.skip_button).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();

        await(ConfigEditorFragment.class);
        assertEquals("1 of 2", String.valueOf(toolbar().getSubtitle()));
        // Apply on the first page, here the Next button, keeps the Wiegand setting read from the
        // file and moves on.
        click(R.id.apply_button);
        await(ConfigEditorFragment.class);
        assertEquals("2 of 2", String.valueOf(toolbar().getSubtitle()));
        // Skip is now offered on the last page, because the first reader has a setting.
        click(R.id.skip_button);

        Host.await(() -> screen() instanceof PerformActionFragment);
        // The rules travel in the service intent. The skipped second reader is absent, and the
        // first reader gets the key derived from "secret" with Disabled, the Wiegand setting.
        DeviceConfigMap rules = Host.started(UploadOutConfigService.class)
                .getParcelableExtra(UploadOutConfigService.EXTRA_UPDATE_RULES);
        DeviceInfo only = rules.getConfigs().keySet().iterator().next();
        assertEquals(1, rules.getConfigs().size());
        assertEquals(first.address(), only.getBluetoothDevice().getAddress());
        assertEquals(new UpdateRule(key(), OutInterface.Disabled.INSTANCE), rules.getConfigs().get(only));
    }

    /**
     * A reader without the file gets it directly; one that holds it gets it staged in (1,1) and
     * moved into (3,1). Each reader's row shows it done.
     */
    @Test
    public void appliedSettingsAreUploadedToEachReader() throws Exception {
        StandInReader fresh = storedKey(reader(null, 10, 15, 8, 16));
        StandInReader holding = storedKey(reader(OSDP, 10, 15, 8, 16));
        open(fresh, holding);
        ConfigEditorFragment editor = await(ConfigEditorFragment.class);
        // First reader: OSDP at 115200 baud and address 9, with both boxes left unchecked.
        pickMode(editor, R.string.out_interface_mode_osdp);
        ((AutoCompleteTextView) view(editor, R.id.baud_rate_edit_text)).setText("115200", false);
        ((TextView) view(editor, R.id.address_edit_text)).setText("9");
        click(R.id.apply_button);
        editor = await(ConfigEditorFragment.class);
        pickMode(editor, R.string.out_interface_mode_wiegand);
        click(R.id.apply_button);

        Host.await(() -> screen() instanceof PerformActionFragment);
        Host.runStarted(UploadOutConfigService.class);
        // Rows are compared as a set, so the order in which the readers finish does not matter.
        Host.await(() -> Set.copyOf(Host.rows(activity.findViewById(R.id.firmware_update_recycler_view)))
                .equals(Set.of("0CAB0000", "0CAB0001")));
        assertEquals(new OutInterface.OsdpConfig(BaudRate.BR115200, (byte) 9, false, false),
                OutInterfaceConfigTest.read(fresh.files().get(3, 1)));
        assertEquals(OutInterface.Disabled.INSTANCE, OutInterfaceConfigTest.read(holding.files().get(3, 1)));
        // The holding reader's staging slot (1,1) is empty once the file has been moved into
        // (3,1).
        assertNull(holding.files().get(1, 1));
    }

    @Test
    public void aMoveTheReaderRefusesFailsTheUpload() throws Exception {
        StandInReader holding = storedKey(reader(OSDP, 10, 15, 8, 16));
        holding.refuseMoves(true);
        open(holding);
        pickMode(await(ConfigEditorFragment.class), R.string.out_interface_mode_wiegand);
        click(R.id.apply_button);

        Host.await(() -> screen() instanceof PerformActionFragment);
        Host.runStarted(UploadOutConfigService.class);
        RecyclerView rows = activity.findViewById(R.id.firmware_update_recycler_view);
        // A success row also ends the wait, so success fails the check below instead of leaving
        // the wait unmet.
        Host.await(() -> Host.rows(rows).equals(List.of("0CAB0000")) || Host.rows(rows).toString().contains("Error code"));

        assertEquals(List.of("0CAB0000 Unexpected error Error code 01000002"), Host.rows(rows));
        // The reader keeps its original OSDP file.
        assertArrayEquals(OSDP, holding.files().get(3, 1));
    }
}
