/*
 * Single host activity that starts FwSyncService, swaps the whole content area between a
 * "Requests" page and a "Content" page as RequestsViewModel's request state changes, and imports
 * configuration files opened with ACTION_VIEW. An imported file is routed by MIME type to
 * IndConfigsViewModel or MrConfigsViewModel. When the declared type matches neither, the type is
 * detected from the file content, and the result is shown as a toast.
 */
package com.mellelor.configapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.android.material.transition.MaterialFadeThrough;

import com.mellelor.configapp.indication.IndConfigsViewModel;
import com.mellelor.configapp.readerconfig.MrConfigsViewModel;

import app.data.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kotlin.Lazy;
import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import logging.Logger;

public final class MainActivity2 extends AppCompatActivity {

    public static class BaseFragment extends Fragment {

        public BaseFragment() { super(); }
        public BaseFragment(int layoutId) { super(layoutId); }

        /**
         * Returns the activity, so fragments get the same activity-scoped ViewModels that
         * MainActivity2 uses.
         */
        protected final ViewModelStoreOwner requireHostViewModelStore() { return requireActivity(); }
    }

    public static final class Companion {
        private Companion() {}
    }

    /**
     * Each call builds a new fragment; showPage calls it only when the page actually changes.
     */
    private static final FragmentProvider<BaseFragment> requestsFactory =

            () -> createRequestsFragment();

    private static final FragmentProvider<Fragment> contentFactory =

            () -> createContentFragment();

    /**
     * Keys must match the strings returned by pageKeyFor; they are also used as fragment tags,
     * which is how showPage recognises the current page.
     */
    private static final Map<String, FragmentProvider<? extends Fragment>> fragmentFactories = MapsKt.mapOf(

            TuplesKt.to("Requests", requestsFactory),
            TuplesKt.to("Content", contentFactory));

    /**
     * Built in the constructor, but the store and factory are resolved only on the first getValue,
     * which happens in onCreate.
     */
    private final Lazy viewModelLazy;

    public MainActivity2() {
        Function0<ViewModelProvider.Factory> factoryProvider = new DefaultFactoryProvider(this);
        viewModelLazy = new ViewModelLazy<>(
                Reflection.getOrCreateKotlinClass(RequestsViewModel.class),
                new ViewModelStoreProvider(this),
                factoryProvider
        );
    }

    /**
     * null maps to "Content", the four permission and enable states map to "Requests", and any
     * other RequestState constant throws NoWhenBranchMatchedException.
     */
    private String pageKeyFor(RequestState state) {
        if (state == null) return "Content";

        switch (state) {
        case BLUETOOTH_PERMISSION:
        case BLUETOOTH_ENABLE:
        case LOCATION_PERMISSION:
        case LOCATION_ENABLE:
            return "Requests";
        }

        throw new NoWhenBranchMatchedException();
    }

    private RequestsViewModel getRequestsViewModel() {
        return (RequestsViewModel) viewModelLazy.getValue();
    }
    private void handleViewIntent(Intent intent, boolean finishOnFailure) {
        if (intent == null) return;

        String action = intent.getAction();

        if (action == null || !Intrinsics.areEqual(action, Intent.ACTION_VIEW)) return;

        String mimeType = intent.getType();
        // An intent with no declared MIME type fails with a toast and never finishes the activity.
        if (mimeType == null) {
            String message = getString(R.string.config_open_fail);

            showToast(message);

            return;
        }

        Uri data = intent.getData();
        if (data == null) throw new RuntimeException("Intent data is null");

        // For a type that is neither config type, the content is examined instead. If reading
        // fails, mimeType keeps the declared type, which then reaches the unknown-type branch and
        // fails.
        if (!Intrinsics.areEqual(mimeType, getString(R.string.ind_config_mime)) &&
                !Intrinsics.areEqual(mimeType, getString(R.string.mr_config_mime))) {
            try (InputStream stream = getContentResolver().openInputStream(data)) {
                mimeType = AppUtils.getConfigMimeType(
                        stream,
                        getResources());
            } catch (IOException e) {
                Logger.error("MainActivity2", "", e);
            }
        }

        if (mimeType != null) {
            // Scoped to this activity, so these are the same ViewModel instances the fragments
            // see.
            ViewModelProvider viewModelProvider = new ViewModelProvider(this);

            boolean result;

            if (Intrinsics.areEqual(mimeType, getString(R.string.ind_config_mime))) {
                result = viewModelProvider.get(IndConfigsViewModel.class).addConfig(data);
            } else if (Intrinsics.areEqual(mimeType, getString(R.string.mr_config_mime))) {
                result = viewModelProvider.get(MrConfigsViewModel.class).addConfig(data);
            } else {
                Logger.error("MainActivity2", "Unknown MIME type: " + mimeType);
                result = false;
            }

            showToastResource(result ? R.string.config_open_success : R.string.config_open_fail);

            // Only a failed import from the launching intent closes the activity; failures from
            // onNewIntent keep it open.
            if (!result && finishOnFailure) finish();

            return;
        }

        String message = getString(R.string.config_open_fail);

        showToast(message);
    }

    /**
     * Takes the activity as a parameter because it is called from the LiveData observer lambda.
     */
    private static void showPage(final MainActivity2 activity, RequestState state) {
        Fragment current = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        String currentKey = current == null ? null : current.getTag();

        String nextKey = activity.pageKeyFor(state);

        // The same key as the current fragment's tag means the page is already showing, so
        // repeated or unchanged states do not recreate it.
        if (Intrinsics.areEqual(currentKey, nextKey)) return;

        FragmentProvider<? extends Fragment> nextFactory = fragmentFactories.get(nextKey);
        Intrinsics.checkNotNull(nextFactory);

        Fragment next = nextFactory.get();

        // Transitions are set only when replacing an existing page, so the first page appears
        // without animation.
        if (current != null) {
            current.setExitTransition(new MaterialFadeThrough());
            next.setEnterTransition(new MaterialFadeThrough());
        }

        activity.getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(android.R.id.content, next, nextKey)
                .setPrimaryNavigationFragment(next).commit();
    }

    private void showToastResource(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called on every creation; the service ignores starts without ACTION_FORCE_SYNC, so this
        // adds no extra sync.
        startService(new Intent(this, FwSyncService.class));

        // The observer receives the current state once the activity starts, which shows the first
        // page; after recreation the restored fragment's tag makes showPage return early.
        getRequestsViewModel().getRequest().observe(this, state -> showPage(this, state));

        // The launching intent is handled only on first creation, so a recreated activity does not
        // import the same file again.
        if (savedInstanceState == null) {
            handleViewIntent(getIntent(), true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleViewIntent(intent, false);
    }

    private static final MainFragment createContentFragment() {
        return new MainFragment();
    }

    private static final RequestsFragment createRequestsFragment() {
        return new RequestsFragment();
    }
}
