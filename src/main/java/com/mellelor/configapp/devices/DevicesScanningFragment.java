/*
 * Runs a device scan screen: a swipe-to-refresh container whose child area holds one of three
 * fragments, chosen from the refreshing state of a DevicesListViewModel. The view model is scoped
 * to this fragment. Children extending BaseDevicesFragment reach the same instance through this
 * fragment's store, and BaseStateFragment children ask it to rescan. On each state change the
 * spinner is updated, the menu is invalidated and the child is swapped through getStateKey and
 * fragmentsByState. The child is tagged with its key, so a repeated state leaves it in place. A
 * scan starts on first creation, on resume when the model reports invalid devices, from the
 * refresh menu item, or from the swipe gesture.
 */
package com.mellelor.configapp.devices;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.transition.MaterialFadeThrough;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.FragmentProvider;
import com.mellelor.configapp.MainFragment;
import com.mellelor.configapp.R;

import java.util.Map;

import kotlin.Lazy;
import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class DevicesScanningFragment extends MainFragment.DeviceSelectionFragment {
    private static final FragmentProvider<BaseStateFragment> scanningTroubleProvider;
    private static final FragmentProvider<BaseStateFragment> noFoundDevicesProvider;
    private static final FragmentProvider<BaseDevicesFragment> devicesListProvider;
    /**
     * Maps each key that getStateKey can return to a provider that builds a fresh child fragment.
     * The keys must match those strings exactly, or checkNotNull in swapStateFragment throws.
     */
    private static final Map<String, FragmentProvider<? extends Fragment>> fragmentsByState;
    /**
     * Non-null only between onViewCreated and onDestroyView. Every use asserts it non-null, so the
     * swipe, spinner and teardown paths may run only while the view exists.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Resolved on first getValue in this fragment's own ViewModelStore. SelfFragmentProvider feeds
     * both the store provider and the factory provider.
     */
    private final Lazy viewModel;

    public DevicesScanningFragment() {
        super(R.layout.devices_scanning);
        setHasMenu(true);
        SelfFragmentProvider ownerProvider = new SelfFragmentProvider(this);
        viewModel = FragmentViewModelLazyKt.createViewModelLazy(this,
                Reflection.getOrCreateKotlinClass(DevicesListViewModel.class),
                new ViewModelStoreProvider(ownerProvider),
                new ViewModelFactoryProvider(ownerProvider, this));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Base for child fragments that show device data. They share the parent's view model, and they
     * can hand chosen devices to the parent or toggle its swipe-to-refresh. They must be hosted
     * directly inside a DevicesScanningFragment: requireParentFragment throws
     * IllegalStateException when there is no parent, and the casts fail for any other parent type.
     */
    public abstract static class BaseDevicesFragment extends Fragment {
        /**
         * Observable Boolean starting at TRUE. Each assignment is forwarded to the parent's
         * setSwipeEnabled.
         */
        private final ReadWriteProperty refreshAllowedDelegate;
        private final Lazy viewModel;

        public BaseDevicesFragment() {
            super();
            Boolean initialValue = Boolean.TRUE;
            refreshAllowedDelegate = new RefreshAllowedDelegate(initialValue, this);

            ParentFragmentProvider parentProvider = new ParentFragmentProvider(this);
            // The view model is looked up in the parent's store with the parent's default factory,
            // so the child gets the same instance as DevicesScanningFragment. The lookup waits
            // until getViewModel is first called.
            viewModel = FragmentViewModelLazyKt.createViewModelLazy(this,
                    Reflection.getOrCreateKotlinClass(DevicesListViewModel.class),
                    new ParentViewModelStoreProvider(parentProvider),
                    new ParentViewModelFactoryProvider(parentProvider, this));
        }

        /**
         * Same wiring as the no-argument constructor, through the Alt helper classes, plus a
         * layout id for the fragment's view.
         */
        public BaseDevicesFragment(int layoutId) {
            super(layoutId);
            Boolean initialValue = Boolean.TRUE;
            refreshAllowedDelegate = new RefreshAllowedDelegateAlt(initialValue, this);

            ParentFragmentProvider parentProvider = new ParentFragmentProvider(this);
            viewModel = FragmentViewModelLazyKt.createViewModelLazy(this,
                    Reflection.getOrCreateKotlinClass(DevicesListViewModel.class),
                    new ParentViewModelStoreProviderAlt(parentProvider),
                    new ParentViewModelFactoryProviderAlt(parentProvider, this));
        }

        /**
         * The first call must happen while the fragment is attached under its parent, because the
         * lazy providers call requireParentFragment.
         */
        protected final DevicesListViewModel getViewModel() {
            return (DevicesListViewModel)viewModel.getValue();
        }

        protected final void chooseDevices(DeviceInfo[] devices) {
            Intrinsics.checkNotNullParameter(devices, "devices");
            DevicesScanningFragment.chooseDevices((DevicesScanningFragment)requireParentFragment(), devices);
        }

        protected final void setRefreshAllowed(boolean allowed) {
            // The property reference at index 0 is what the ObservableProperty receives.
            // afterChange runs on every set, so setting the same value again still reaches the
            // parent.
            refreshAllowedDelegate.setValue(this, BaseDevicesFragment.refreshAllowedProperties[0], allowed);
        }

        /**
         * One-entry table describing the isRefreshAllowed property, handed to the delegate by
         * setRefreshAllowed.
         */
        static final KProperty[] refreshAllowedProperties = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(BaseDevicesFragment.class, "isRefreshAllowed", "isRefreshAllowed()Z", 0))};
    }

    /**
     * Base for the error and empty-result screens. onRetryRequested asks the parent
     * DevicesScanningFragment to refresh, and the cast fails under any other parent.
     */
    public static class BaseStateFragment extends Fragment {
        public BaseStateFragment() {
            super();
        }

        public BaseStateFragment(int layoutId) {
            super(layoutId);
        }

        protected final void onRetryRequested() {
            refreshDevicesOf((DevicesScanningFragment)requireParentFragment());
        }
    }

    /**
     * Maps the current refreshing state to a fragmentsByState key. Refreshing keeps "DevicesList".
     * NotRefreshing with an error gives "ScanningTrouble". NotRefreshing without an error and with
     * a count of zero or less gives "NoFoundDevices", otherwise "DevicesList". Example:
     * NotRefreshing(null) with 3 devices gives "DevicesList". A null state fails checkNotNull, and
     * any other RefreshState kind throws NoWhenBranchMatchedException.
     */
    private final String getStateKey() {
        DevicesListViewModel model = getViewModel();

        Object key = model.getRefreshingState().getValue();
        Intrinsics.checkNotNull(key);
        Intrinsics.checkNotNullExpressionValue(key, "model.refreshingState.value!!");
        RefreshState state = (RefreshState) key;
        String k = "DevicesList";
        if (!Intrinsics.areEqual(state, RefreshState.Refreshing.INSTANCE)) {
            if (!(state instanceof RefreshState.NotRefreshing)) {
                throw new NoWhenBranchMatchedException();
            }

            RefreshState.NotRefreshing refreshState = (RefreshState.NotRefreshing)state;
            k = refreshState.getError() != null ? "ScanningTrouble" : (model.getDevicesCount() <= 0 ? "NoFoundDevices" : "DevicesList");
        }

        return k;
    }

    private static final DevicesListFragment createDevicesListFragment() {
        return new DevicesListFragment();
    }

    private static final NotFoundFragment createNotFoundFragment() {
        return new NotFoundFragment();
    }

    private static final ScanErrorFragment createScanErrorFragment() {
        return new ScanErrorFragment();
    }

    /**
     * Static entry points through which the nested and sibling classes reach this fragment's
     * private methods.
     */
    public static final void chooseDevices(DevicesScanningFragment fragment, DeviceInfo[] devices) {
        fragment.onDevicesChosen(devices);
    }

    public static final void setRefreshEnabled(DevicesScanningFragment fragment, boolean enabled) {
        fragment.setSwipeEnabled(enabled);
    }

    public static final void refreshDevicesOf(DevicesScanningFragment fragment) {
        fragment.triggerRefresh();
    }

    private final DevicesListViewModel getViewModel() {
        return (DevicesListViewModel)this.viewModel.getValue();
    }

    /**
     * Throws when the view is gone, so refresh-allowed changes from a child must happen while this
     * fragment's view exists.
     */
    private final void setSwipeEnabled(boolean enabled) {
        SwipeRefreshLayout layout = this.swipeRefreshLayout;
        Intrinsics.checkNotNull(layout);
        layout.setEnabled(enabled);
    }

    private final void triggerRefresh() {
        getViewModel().refresh();
    }

    private static final void onRefreshStateChanged(DevicesScanningFragment fragment, RefreshState refreshState) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        SwipeRefreshLayout layout = fragment.swipeRefreshLayout;
        Intrinsics.checkNotNull(layout);
        // The spinner shows only for Refreshing.INSTANCE; any NotRefreshing value, with or without
        // an error, hides it.
        layout.setRefreshing(Intrinsics.areEqual(refreshState, RefreshState.Refreshing.INSTANCE));
        fragment.notifyMenuInvalidated();
        fragment.swapStateFragment();
    }

    private final void swapStateFragment() {
        FragmentManager fm = getChildFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.container);
        String currentKey = currentFragment == null ? null : currentFragment.getTag();
        String newKey = this.getStateKey();

        // A matching tag means the right child is already shown. For example, Refreshing then
        // NotRefreshing with devices both give "DevicesList", so the list fragment is not
        // recreated.
        if (Intrinsics.areEqual(currentKey, newKey)) {
            return;
        }

        FragmentProvider<? extends Fragment> factory = fragmentsByState.get(newKey);
        Intrinsics.checkNotNull(factory);
        // Each swap builds a new child from the provider; a previous instance is never reused.
        Fragment newFragment = factory.get();
        // Fade-through transitions are set only when replacing an existing child, so the first
        // child appears without animation.
        if (currentFragment != null) {
            currentFragment.setExitTransition(new MaterialFadeThrough());
            newFragment.setEnterTransition(new MaterialFadeThrough());
        }

        // The key becomes the child's tag, which the next swap reads back through getTag for the
        // comparison above.
        fm.beginTransaction().setReorderingAllowed(true)
                .replace(R.id.container, newFragment, newKey)
                .setPrimaryNavigationFragment(newFragment)
                .commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SwipeRefreshLayout layout = this.swipeRefreshLayout;
        Intrinsics.checkNotNull(layout);
        // The listener, whose lambda holds this fragment, is removed before the view reference is
        // dropped.
        layout.setOnRefreshListener(null);
        this.swipeRefreshLayout = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (item.getItemId() == R.id.refresh) {
            this.triggerRefresh();
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.refresh);
        Intrinsics.checkNotNull(item);
        // Hidden on devices with a finger touchscreen, where swipe-to-refresh is used
        item.setVisible(this.requireContext().getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_FINGER);
        // Disabled while a scan is running; a null state compares unequal to Refreshing, which
        // leaves the item enabled.
        item.setEnabled(!Intrinsics.areEqual(this.getViewModel().getRefreshingState().getValue(),
                RefreshState.Refreshing.INSTANCE));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back to the screen rescans only when the model flags
        // its devices as invalid.
        if (this.getViewModel().areDevicesInvalid()) {
            this.getViewModel().refresh();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.setTitle(this.getString(R.string.title_reader_settings));
        // The layout is assigned before the observer is registered below, because the observer's
        // callback asserts it is non-null.
        SwipeRefreshLayout layout = this.swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        Intrinsics.checkNotNull(layout);
        layout.setColorSchemeResources(R.color.sigur_brand_amber);
        layout = this.swipeRefreshLayout;
        Intrinsics.checkNotNull(layout);
        // The swipe gesture starts the same refresh as the menu item.
        layout.setOnRefreshListener(() -> {
            this.triggerRefresh();
        });
        // Bound to the view's lifecycle owner so callbacks stop with the view, before
        // onDestroyView nulls swipeRefreshLayout.
        this.getViewModel().getRefreshingState().observe(this.getViewLifecycleOwner(),
                (state) -> {
                    onRefreshStateChanged(this, state);
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        // The refresh item's visibility depends on the touchscreen type read from the
        // configuration, so the menu is invalidated when the configuration changes.
        this.notifyMenuInvalidated();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A scan starts only on first creation, not when the fragment is restored from saved
        // state.
        if (savedInstanceState == null) {
            this.getViewModel().refresh();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh, menu);
    }

    static {
        new Companion(null);
        scanningTroubleProvider = () -> {
            return createScanErrorFragment();
        };
        noFoundDevicesProvider = () -> {
            return createNotFoundFragment();
        };
        devicesListProvider = () -> {
            return createDevicesListFragment();
        };
        // The keys must equal the strings returned by getStateKey.
        fragmentsByState = MapsKt.mapOf(TuplesKt.to("ScanningTrouble", scanningTroubleProvider),
                TuplesKt.to("NoFoundDevices", noFoundDevicesProvider), TuplesKt.to("DevicesList", devicesListProvider));
    }
}
