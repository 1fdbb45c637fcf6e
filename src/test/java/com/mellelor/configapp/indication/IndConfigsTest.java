package com.mellelor.configapp.indication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.ApplicationImpl;
import com.mellelor.configapp.Host;
import com.mellelor.configapp.MainActivity2;
import com.mellelor.configapp.MainFragment;
import com.mellelor.configapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.TuplesKt;

@RunWith(RobolectricTestRunner.class)
public class IndConfigsTest {

    /** A DSS sound: the version 1 header, then 16-bit little-endian samples. */
    static byte[] sound(int... samples) {
        byte[] bytes = new byte[3 + 2 * samples.length];
        bytes[0] = 1;
        for (int i = 0; i < samples.length; i++) {
            bytes[3 + 2 * i] = (byte) samples[i];
            bytes[4 + 2 * i] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    /** A config zip whose one rule plays the named sound on event 1; entries are name, bytes pairs. */
    static byte[] zip(String soundName, Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("configuration.json"));
            zip.write(("{\"rules\":[{\"priority\":3,\"events\":[1],"
                    + "\"color\":{\"type\":\"flash\",\"color\":16711680,\"time\":100},"
                    + "\"sound\":{\"type\":\"discrete\",\"count\":2,\"name\":\"" + soundName
                    + "\",\"delta\":50}}]}").getBytes("UTF-8"));
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return out.toByteArray();
    }

    static File file(String name, byte[] bytes) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static IndConfigsProvider provider() {
        return ((ApplicationImpl) RuntimeEnvironment.getApplication()).getIndication();
    }

    /** Runs the main looper until the app's worker threads have made the condition true. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the indication config list inside MainFragment, as the actions page does. */
    static IndConfigsListFragment showList(MainActivity2 activity, DeviceInfo... devices) {
        MainFragment main = (MainFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        IndConfigsListFragment list = new IndConfigsListFragment();
        list.setArguments(BundleKt.bundleOf(TuplesKt.to("ArgSelectedDevices", devices)));
        FragmentManager fm = main.getChildFragmentManager();
        fm.beginTransaction().replace(R.id.fragment_container, list)
                .addToBackStack("SelectActionBackStackState").commit();
        fm.executePendingTransactions();
        return list;
    }

    static List<String> rows(RecyclerView recycler) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.configuration_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.configuration_datetime)).getText());
        }
        return rows;
    }

    @Test
    public void listShowsStoredConfigsNewestFirst() throws Exception {
        Host.ready();
        MainActivity2 activity = Host.launch().get();
        View view = showList(activity).requireView();
        View progress = view.findViewById(R.id.configs_load_progress_bar);
        View empty = view.findViewById(R.id.no_configs_text_view);
        RecyclerView recycler = view.findViewById(R.id.configs_recycler_view);
        assertTrue(progress.isShown());

        await(empty::isShown);
        assertEquals(View.GONE, progress.getVisibility());

        byte[] tone = sound(100, -100);
        provider().saveConfiguration("old.zip", () -> new ByteArrayInputStream(zip("a.dss", "a.dss", tone)));
        Thread.sleep(5);
        provider().saveConfiguration("new.zip", () -> new ByteArrayInputStream(zip("a.dss", "a.dss", tone)));
        await(recycler::isShown);
        ShadowLooper.idleMainLooper();
        List<String> rows = rows(recycler);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("new.zip | Added "));
        assertTrue(rows.get(1), rows.get(1).startsWith("old.zip | Added "));
        assertEquals(View.GONE, empty.getVisibility());
    }

    static Intent view(File file) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                RuntimeEnvironment.getApplication().getString(R.string.ind_config_mime))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity2.class);
    }

    static byte[] stored(String name) throws IOException {
        return app.data.AppUtils.readBytes(new app.data.SqliteBlobOpener(
                new di.AppDependencies(RuntimeEnvironment.getApplication()),
                "IND_CONFIGURATIONS", "DATA", "NAME = ?", new String[] {name}));
    }

    @Test
    public void importStoresZipByNameAndRefusesMissingSound() throws Exception {
        byte[] first = zip("a.dss", "a.dss", sound(1, 2));
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(
                MainActivity2.class, view(file("beep.zip", first))).setup();
        assertEquals("Configuration added", ShadowToast.getTextOfLatestToast());

        byte[] second = zip("b.dss", "b.dss", sound(3, 4));
        controller.newIntent(view(file("beep.zip", second)));
        assertEquals("Configuration added", ShadowToast.getTextOfLatestToast());

        controller.newIntent(view(file("lost.zip", zip("c.dss", "a.dss", sound(5)))));
        assertEquals("The configuration file could not be opened", ShadowToast.getTextOfLatestToast());

        assertEquals(1, provider().getConfigurations().size());
        assertEquals("beep.zip", provider().getConfigurations().iterator().next().getName());
        assertTrue(java.util.Arrays.equals(second, stored("beep.zip")));
    }

    /** Drags the row horizontally across the list, as a finger does. */
    static void swipe(RecyclerView recycler, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = recycler.getWidth() * 0.1f;
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x + recycler.getWidth() * 0.08f * i, y, 0));
        }
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP,
                x + recycler.getWidth() * 0.8f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void swipeDeletesWithUndo() throws Exception {
        provider().saveConfiguration("gone.zip", () -> new ByteArrayInputStream(zip("a.dss", "a.dss", sound(7))));
        Host.ready();
        View view = showList(Host.launch().get()).requireView();
        RecyclerView recycler = view.findViewById(R.id.configs_recycler_view);
        View empty = view.findViewById(R.id.no_configs_text_view);
        await(() -> recycler.isShown() && recycler.getChildCount() == 1);

        swipe(recycler, recycler.getChildAt(0));
        await(empty::isShown);
        View bar = view.getRootView();
        assertEquals("1 config deleted", ((TextView) bar.findViewById(
                com.google.android.material.R.id.snackbar_text)).getText().toString());
        TextView undo = bar.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Undo", undo.getText().toString());
        undo.performClick();
        await(() -> recycler.isShown() && rows(recycler).get(0).startsWith("gone.zip"));

        swipe(recycler, recycler.getChildAt(0));
        await(empty::isShown);
        assertEquals(1, provider().getConfigurations().size());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> provider().getConfigurations().isEmpty());
    }
}
