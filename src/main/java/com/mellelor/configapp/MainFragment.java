/*
 * Runs a single-activity navigation flow inside this fragment's child fragment manager. A
 * device-scanning screen comes first, then an action-selection screen that carries the chosen
 * devices in its arguments, then the screen or dialog chosen for a service action. The nested base
 * classes let child screens read that device array, report their choice back through
 * requireParentFragment(), and publish title, subtitle and menu state through Kotlin observable
 * delegates. The host keeps one toolbar, which lifecycle callbacks on the child manager keep in
 * step with the started screens and which a back stack listener updates. Callbacks are registered
 * in onCreate and removed in onDestroy, and the toolbar field is set only between onViewCreated
 * and onDestroyView.
 */
package com.mellelor.configapp;

import static java.util.Objects.requireNonNull;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.os.BundleKt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.transition.MaterialSharedAxis;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.devices.DevicesScanningFragment;
import com.mellelor.configapp.firmwares.FirmwareSelectionFragment;
import com.mellelor.configapp.indication.IndConfigsListFragment;
import com.mellelor.configapp.indication.ResetIndConfigDialog;
import com.mellelor.configapp.outinterface.OutInterfaceFlowFragment;
import com.mellelor.configapp.readerconfig.MrConfigsFragment;
import com.mellelor.configapp.readerconfig.ReaderResetDialog;
import com.mellelor.configapp.serviceactions.AvailableActionsFragment;
import com.mellelor.configapp.serviceactions.ServiceAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.data.FileLogger;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ObservableProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import logging.LogHandler;
import logging.Logger;

public final class MainFragment extends Fragment {

    /**
     * Bundle key for the selected DeviceInfo array. The show methods write it, and every
     * getSelectedDevices reads it, so both sides must use this same constant.
     */
    private static final String ARG_SELECTED_DEVICES = "ArgSelectedDevices";

    /**
     * onCreate calls get() on this provider only when there is no saved state. Its type is the
     * DeviceSelectionFragment base, so the first screen can call onDevicesChosen to move the flow
     * on.
     */
    private static final @NonNull
    FragmentProvider<DeviceSelectionFragment> initialFragmentFactory = MainFragment::newDevicesFragment;

    private static @NonNull DevicesScanningFragment newDevicesFragment() {
        return new DevicesScanningFragment();
    }

    /**
     * showSelectActionFragment calls this provider once for each device choice, so every choice
     * gets a fresh action screen instance.
     */
    private static final @NonNull
    FragmentProvider<ActionSelectFragment> actionFragmentFactory = MainFragment::newServiceActionFragment;

    private static @NonNull AvailableActionsFragment newServiceActionFragment() {
        return new AvailableActionsFragment();
    }

    /**
     * Base for child screens that add items to the host toolbar menu rather than keeping an
     * options menu of their own. The host sets the listener only while the fragment is started, so
     * changes made at other times are stored but reported to no one.
     */
    public static class MenuFragment extends Fragment {

        /**
         * Listens to changes of the menu state.
         */
        public interface MenuStateListener {
            /**
             * Called after a change to {@link MenuFragment#setHasMenu(boolean)}.
             *
             * @param menuFragment
             *         the fragment whose menu state changed.
             * @param hasMenu
             *         {@code true} if the fragment contributes content to the menu.
             */
            void onMenuVisibilityChanged(@NonNull MenuFragment menuFragment, boolean hasMenu);

            /**
             * Called when the fragment requests its menu items to be prepared again.
             *
             * @param menuFragment
             *         the fragment whose menu should be prepared.
             */
            void onMenuPrepared(@NonNull MenuFragment menuFragment);
        }

        /**
         * Kotlin property metadata passed to the delegate's getValue and setValue. Index 0 is
         * hasMenu, and it is the only entry.
         */
        static final KProperty[] delegatedProperties = {
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(MenuFragment.class, "hasMenu", "getHasMenu()Z", 0))
        };

        /**
         * Chosen by the constructor, either HasMenuObserver or HasMenuObserver2. Both start at
         * false and forward every set to the current listener.
         */
        private final ReadWriteProperty hasMenuDelegate;

        private void setHasMenuValue(boolean hasMenu) {
            // ObservableProperty stores the value and then calls afterChange even when the new
            // value equals the old one. So a listener reading getHasMenu already sees the new
            // value, and calling setHasMenu(true) twice rebuilds the host menu twice.
            hasMenuDelegate.setValue(this, delegatedProperties[0], hasMenu);
        }

        /**
         * Null while the fragment is not started under a MainFragment. In that state, setHasMenu
         * only stores the value, and notifyMenuInvalidated does nothing.
         */
        @Nullable
        private MenuStateListener menuListener;

        public MenuFragment() {
            Boolean initialValue = Boolean.FALSE;
            // Starts false, so the host adds no items for this fragment until setHasMenu(true) is
            // called.
            this.hasMenuDelegate = new HasMenuObserver(initialValue, this);
        }

        public MenuFragment(@LayoutRes int contentLayoutId) {
            super(contentLayoutId);
            Boolean initialValue = Boolean.FALSE;
            this.hasMenuDelegate = new HasMenuObserver2(initialValue, this);
        }

        public final MenuStateListener getMenuListener() {
            return menuListener;
        }

        public final boolean getHasMenu() {
            // The delegate holds a Boolean from construction onward, so this unboxing cast does
            // not meet null.
            Object value = hasMenuDelegate.getValue(this, delegatedProperties[0]);
            return (Boolean) value;
        }

        /**
         * Lets a fragment rerun its onPrepareOptionsMenu on the current toolbar menu without
         * clearing and rebuilding the whole menu.
         */
        protected final void notifyMenuInvalidated() {
            MenuStateListener listener = this.menuListener;
            if (listener != null) {
                listener.onMenuPrepared(this);
            }
        }

        public final void setMenuListener(@Nullable MenuStateListener listener) {
            this.menuListener = listener;
        }

        /**
         * Goes through the delegate so the host hears of the change. For example, setHasMenu(true)
         * while started makes the host call rebuildMenu, which then calls this fragment's
         * onCreateOptionsMenu and onPrepareOptionsMenu on the toolbar menu.
         */
        public void setHasMenu(boolean hasMenu) {
            setHasMenuValue(hasMenu);
        }


    }

    /**
     * Abstract titled screen that reads the device array its host placed in its arguments.
     */
    public abstract static class DeviceArgsFragment extends TitledFragment {

        public DeviceArgsFragment() {
            super();
        }

        public DeviceArgsFragment(@LayoutRes int contentLayoutId) {
            super(contentLayoutId);
        }

        @NonNull
        public final DeviceInfo[] getSelectedDevices() {
            // requireArguments throws IllegalStateException when no arguments were set.
            Bundle args = requireArguments();
            // The class loader is set so that DeviceInfo parcels can be unmarshalled when the
            // bundle was restored from saved state.
            args.setClassLoader(DeviceInfo.class.getClassLoader());
            // Throws NullPointerException when the key is absent, so a screen shown without
            // devices fails here rather than later.
            Parcelable[] parcels = requireNonNull(args.getParcelableArray(ARG_SELECTED_DEVICES));
            // getParcelableArray returns a Parcelable[], and a restored array may truly be of that
            // runtime type, so a plain cast could throw ClassCastException. Copying into
            // DeviceInfo[].class avoids that. For example, two stored devices give a new
            // DeviceInfo[2], and a non-DeviceInfo element would throw ArrayStoreException.
            return Arrays.copyOf(parcels, parcels.length, DeviceInfo[].class);
        }
    }

    /**
     * Base for the first screen, which has no device arguments. Subclasses report their selection
     * through onDevicesChosen.
     */
    public static class DeviceSelectionFragment extends TitledFragment {

        public DeviceSelectionFragment() {
            super();
        }

        public DeviceSelectionFragment(@LayoutRes int contentLayoutId) {
            super(contentLayoutId);
        }

        /**
         * Assumes requireParentFragment() returns the MainFragment; under any other host this fails
         * with ClassCastException.
         */
        protected final void onDevicesChosen(@NonNull DeviceInfo[] devices) {
            MainFragment mainFragment = (MainFragment) requireParentFragment();
            // The host pushes the action screen onto the back stack, so back returns to this
            // selection.
            mainFragment.showSelectActionFragment(devices);
        }
    }

    /**
     * Dialog counterpart of the argument reader. The host's reset dialogs receive their devices
     * under the same key.
     */
    public abstract static class DeviceArgsBaseFragment extends DialogFragment {

        public final @NonNull DeviceInfo[] getSelectedDevices() {
            Bundle args = requireArguments();
            args.setClassLoader(DeviceInfo.class.getClassLoader());
            Parcelable[] parcels = requireNonNull(args.getParcelableArray(ARG_SELECTED_DEVICES));
            return Arrays.copyOf(parcels, parcels.length, DeviceInfo[].class);
        }
    }

    /**
     * Action screen created by showSelectActionFragment, whose arguments hold the devices chosen
     * on the first screen.
     */
    public static class ActionSelectFragment extends TitledFragment {

        public ActionSelectFragment() {
            super();
        }

        public ActionSelectFragment(int contentLayoutId) {
            super(contentLayoutId);
        }

        protected final void onServiceActionSelected(@NonNull ServiceAction action) {
            MainFragment mainFragment = (MainFragment) requireParentFragment();
            // Passes its own argument array back, so the host keeps no copy of the selection, and
            // its switch picks the next screen.
            mainFragment.handleServiceAction(this.getSelectedDevices(), action);
        }

        public final @NonNull DeviceInfo[] getSelectedDevices() {
            Bundle args = requireArguments();
            args.setClassLoader(DeviceInfo.class.getClassLoader());
            Parcelable[] parcels = requireNonNull(args.getParcelableArray(ARG_SELECTED_DEVICES));
            return Arrays.copyOf(parcels, parcels.length, DeviceInfo[].class);
        }
    }

    /**
     * Title and subtitle start as null. Setting either notifies an observer that pushes the value
     * to the toolbar of the MainFragment found through getParentFragment().
     */
    public static class TitledFragment extends MenuFragment {

        /**
         * Index 0 is title and index 1 is subtitle. The getters and setters below must use
         * matching indices.
         */
        static final KProperty[] delegatedProperties = {
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(TitledFragment.class, "title",
                        "getTitle()Ljava/lang/CharSequence;", 0)),
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(TitledFragment.class, "subtitle",
                        "getSubtitle()Ljava/lang/CharSequence;", 0))
        };

        /**
         * Each constructor picks its own observer pair, and both pairs forward changes to the
         * parent MainFragment's toolbar.
         */
        private final ReadWriteProperty titleDelegate;
        private final ReadWriteProperty subtitleDelegate;


        public TitledFragment() {
            super();
            this.titleDelegate = new TitleChangeObserver(null, this);
            this.subtitleDelegate = new SubtitleChangeObserver(null, this);

            // Forward steps use a shared-axis X slide in the forward direction. Reenter and return
            // use the backward direction, so popping the stack plays the slide in reverse.
            setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
            setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
            setReenterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
            setReturnTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
        }

        public TitledFragment(@LayoutRes int contentLayoutId) {
            super(contentLayoutId);
            this.titleDelegate = new TitleChangeObserver2(null, this);
            this.subtitleDelegate = new SubtitleChangeObserver2(null, this);

            setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
            setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
            setReenterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
            setReturnTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
        }

        /**
         * Null until setSubtitle is called. The toolbar callbacks then show null, which clears any
         * subtitle left by the previous screen.
         */
        public final CharSequence getSubtitle() {
            return (CharSequence) subtitleDelegate.getValue(this, delegatedProperties[1]);
        }

        public final CharSequence getTitle() {
            return (CharSequence) titleDelegate.getValue(this, delegatedProperties[0]);
        }

        /**
         * Hands the callback getParentFragmentManager() and the same container id MainFragment uses
         * for its screens.
         */
        protected final void performWithFragmentManager(
                Function2<? super FragmentManager, ? super Integer, Unit> use
        ) {
            FragmentManager fragmentManager = this.getParentFragmentManager();
            // For a screen hosted by MainFragment, the parent fragment manager is MainFragment's
            // child manager. A subclass can therefore run transactions in the same container and
            // back stack the host uses.
            use.invoke(fragmentManager, R.id.fragment_container);
        }

        protected final void setSubtitle(CharSequence subtitle) {
            subtitleDelegate.setValue(this, delegatedProperties[1], subtitle);
        }

        /**
         * Resolves the string through the fragment's context, so it needs the fragment to be
         * attached.
         */
        protected final void setTitleResource(int resId) {
            setTitle(getString(resId));
        }

        /**
         * If the fragment is not visible yet, the toolbar does not change now;
         * toolbarTitleCallbacks shows the stored title when the fragment starts.
         */
        protected final void setTitle(CharSequence title) {
            titleDelegate.setValue(this, delegatedProperties[0], title);
        }
    }

    /**
     * Set in onViewCreated and null after onDestroyView.
     */
    private Toolbar toolbar;

    /**
     * Holds the started MenuFragments at any depth. HashSet iteration order is unspecified, so the
     * order of fragment items in the menu, and which fragment sees a click first, does not follow
     * start order.
     */
    private final @NonNull
    Set<MenuFragment> activeMenuFragments = new HashSet<>();

    /**
     * Non-null only between onAttach and onDetach.
     */
    private @Nullable
    MenuInflater menuInflater;

    /**
     * Registered non-recursively in onCreate, so only fragments of that manager itself update the
     * toolbar, not their nested fragments. A fragment whose title is null leaves the previous
     * title and subtitle showing.
     */
    private final FragmentManager.FragmentLifecycleCallbacks toolbarTitleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
            super.onFragmentStarted(fm, f);
            if (f instanceof TitledFragment) {
                TitledFragment titledFragment = (TitledFragment) f;
                if (titledFragment.getTitle() != null) {
                    // Title and subtitle are set together, so a started fragment with a null
                    // subtitle clears the subtitle left by the previous screen.
                    toolbar.setTitle(titledFragment.getTitle());
                    toolbar.setSubtitle(titledFragment.getSubtitle());
                }
            }
        }
    };

    /**
     * Registered recursively in onCreate, so nested MenuFragments are tracked too. The set and each
     * fragment's listener must be updated together here, or rebuildMenu and the click routing
     * disagree with what is on screen.
     */
    private final FragmentManager.FragmentLifecycleCallbacks menuCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {

        @Override
        public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
            super.onFragmentStarted(fm, f);
            if (f instanceof MenuFragment) {
                activeMenuFragments.add((MenuFragment) f);
                MenuFragment menuFragment = (MenuFragment) f;
                // The listener is set before hasMenu is read, so later changes reach rebuildMenu.
                // An immediate rebuild is needed only when the fragment already has a menu,
                // because otherwise it would add nothing.
                menuFragment.setMenuListener(menuListener);
                if (menuFragment.getHasMenu()) rebuildMenu();
            }
        }

        @Override
        public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f) {
            super.onFragmentStopped(fm, f);
            if (f instanceof MenuFragment) {
                MenuFragment menuFragment = (MenuFragment) f;
                menuFragment.setMenuListener(null);
                activeMenuFragments.remove(f);
                // The menu is rebuilt after the fragment leaves the set, so its items disappear.
                // onDestroyOptionsMenu runs last, once its items are gone.
                rebuildMenu();
                f.onDestroyOptionsMenu();
            }
        }
    };

    /**
     * A visibility change rebuilds the whole menu; a prepare request only reapplies
     * onPrepareOptionsMenu for that fragment, and only while it has a menu.
     */
    private final MenuFragment.MenuStateListener menuListener = new MenuFragment.MenuStateListener() {

        @Override
        public void onMenuVisibilityChanged(@NonNull MenuFragment f, boolean hasMenu) {
            // Rebuilds for either value of hasMenu, because turning a menu off also needs that
            // fragment's items removed.
            rebuildMenu();
        }

        @Override
        public void onMenuPrepared(@NonNull MenuFragment f) {
            if (f.getHasMenu()) {
                // The check skips fragments without a menu, because their onPrepareOptionsMenu
                // would look for items they never created.
                f.onPrepareOptionsMenu(toolbar.getMenu());
            }
        }
    };

    /**
     * Keeps the back arrow in step with pushes and pops, including pops started by
     * handleNavigationClick.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = () ->
            updateNavigationIcon();

    public MainFragment() {
        // The layout must contain R.id.toolbar and R.id.fragment_container; onViewCreated and
        // every transaction look them up by those ids.
        super(R.layout.navigation);
    }

    /**
     * The two reset actions open dialogs over the current screen without a back stack entry, while
     * the others push a new screen. The switch has no default, so an action not listed here does
     * nothing.
     */
    private void handleServiceAction(@NonNull DeviceInfo[] devices, @NonNull ServiceAction action) {
        switch (action) {
            case UPDATE_FIRMWARE:
                showFirmwareFragment(devices);
                break;
            case UPLOAD_IND_CONFIG:
                showIndicationUploadFragment(devices);
                break;
            case RESET_IND_CONFIG:
                showIndicationResetDialog(devices);
                break;
            case UPLOAD_MR_CONFIG:
                showReaderConfigFragment(devices);
                break;
            case RESET_MR_CONFIG:
                showReaderResetDialog(devices);
                break;
            case CONFIGURE_OUT_INTERFACE:
                showOutInterfaceFragment(devices);
                break;
        }
    }

    /**
     * Same transaction chain as the other screens, except that this one passes a name to
     * addToBackStack instead of null.
     */
    private void showSelectActionFragment(@NonNull DeviceInfo[] devices) {
        // Arguments are attached before the transaction commits, so the new screen can read them
        // from its first callback.
        Fragment fragment = actionFragmentFactory.get();
        Bundle args = new Bundle();
        args.putParcelableArray(ARG_SELECTED_DEVICES, devices);
        fragment.setArguments(args);
        // setPrimaryNavigationFragment makes back handling go to the new screen's own child back
        // stack first, and addToBackStack lets popBackStack return to device selection.
        this.getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, fragment)
                .setPrimaryNavigationFragment(fragment)
                .addToBackStack("SelectActionBackStackState")
                .commit();
    }

    private void showOutInterfaceFragment(@NonNull DeviceInfo[] devices) {
        Fragment fragment = new OutInterfaceFlowFragment();
        // bundleOf stores a DeviceInfo array under the key as a parcelable array, which is the
        // form getSelectedDevices reads back.
        fragment.setArguments(BundleKt.bundleOf(TuplesKt.to(ARG_SELECTED_DEVICES, devices)));
        this.getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, fragment)
                .setPrimaryNavigationFragment(fragment)
                .addToBackStack(null)
                .commit();
    }

    private void showFirmwareFragment(@NonNull DeviceInfo[] devices) {
        Fragment fragment = new FirmwareSelectionFragment();
        fragment.setArguments(BundleKt.bundleOf(TuplesKt.to(ARG_SELECTED_DEVICES, devices)));
        this.getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, fragment)
                .setPrimaryNavigationFragment(fragment)
                .addToBackStack(null)
                .commit();
    }

    private void showIndicationResetDialog(@NonNull DeviceInfo[] devices) {
        ResetIndConfigDialog dialog = new ResetIndConfigDialog();
        dialog.setArguments(BundleKt.bundleOf(TuplesKt.to(ARG_SELECTED_DEVICES, devices)));
        // Shown in the child manager without a tag or back stack entry, so the navigation icon
        // does not change.
        dialog.show(this.getChildFragmentManager(), null);
    }

    private void showReaderResetDialog(@NonNull DeviceInfo[] devices) {
        ReaderResetDialog dialog = new ReaderResetDialog();
        dialog.setArguments(BundleKt.bundleOf(TuplesKt.to(ARG_SELECTED_DEVICES, devices)));
        dialog.show(this.getChildFragmentManager(), null);
    }

    /**
     * Silently skipped when isVisible() is false on the fragment or the toolbar is gone.
     */
    private void setSubtitleIfVisible(@NonNull TitledFragment f, CharSequence subtitle) {
        if (!f.isVisible()) return;
        if (toolbar != null) toolbar.setSubtitle(subtitle);
    }

    private void setTitleIfVisible(@NonNull TitledFragment f, CharSequence title) {
        if (!f.isVisible()) return;
        if (toolbar != null) toolbar.setTitle(title);
    }

    private void showIndicationUploadFragment(@NonNull DeviceInfo[] devices) {
        // Same push sequence as the other screens, with a null back stack name.
        Fragment fragment = new IndConfigsListFragment();
        fragment.setArguments(BundleKt.bundleOf(TuplesKt.to(ARG_SELECTED_DEVICES, devices)));
        this.getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, fragment)
                .setPrimaryNavigationFragment(fragment)
                .addToBackStack(null)
                .commit();
    }

    private void showReaderConfigFragment(DeviceInfo[] devices) {
        // Same push sequence as the other screens, with a null back stack name.
        Fragment fragment = new MrConfigsFragment();
        fragment.setArguments(BundleKt.bundleOf(TuplesKt.to(ARG_SELECTED_DEVICES, devices)));
        this.getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, fragment)
                .setPrimaryNavigationFragment(fragment)
                .addToBackStack(null)
                .commit();
    }

    private void handleNavigationClick(View view) {
        // popBackStack is asynchronous. backStackListener updates the icon once the pop has run,
        // and the arrow appears only while the count is positive.
        this.getChildFragmentManager().popBackStack();
    }

    /**
     * The about and send-logs ids are checked before any fragment, so a fragment item reusing
     * either id is never delivered. Other items go to fragments that currently have a menu, until
     * one onOptionsItemSelected returns true.
     */
    private boolean handleMenuItemClick(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_item_about:
                return showAbout();
            case R.id.menu_item_send_logs:
                return sendLogs();
            default:
                for (MenuFragment fragment : this.activeMenuFragments) {
                    // Rechecks getHasMenu so that a fragment which has since hidden its items does
                    // not receive clicks for them.
                    if (fragment.getHasMenu() && fragment.onOptionsItemSelected(item)) {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * The menu is rebuilt from scratch each time: fragment items first, then the main menu
     * inflated last, so its items always follow. Does nothing until onAttach has set the inflater,
     * and again after onDetach.
     */
    private void rebuildMenu() {
        if (menuInflater == null) {
            return;
        }
        Menu menu = toolbar.getMenu();
        // Clearing also removes the main menu, which is why it is inflated again at the end. For
        // example, two active fragments with menus give their items followed by the about and
        // send-logs items.
        menu.clear();
        for (MenuFragment fragment : activeMenuFragments) {
            if (fragment.getHasMenu()) {
                // Create and prepare run back to back for each fragment, so each one sees the
                // items it just added.
                fragment.onCreateOptionsMenu(menu, menuInflater);
                fragment.onPrepareOptionsMenu(menu);
            }
        }
        menuInflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * Returns false without sharing anything when the current log target is not a FileLogger. Files
     * that no longer exist are skipped, so the chooser can open with an empty list.
     */
    private boolean sendLogs() {
        final LogHandler target = Logger.getOutput();
        boolean logsSent = false;
        if (!(target instanceof FileLogger)) return false;
        FileLogger logger = (FileLogger) target;
        // The chooser receives one content URI for each log file that still exists. For example,
        // three files with one deleted give two URIs.
        File[] files = logger.getLogFiles();
        ArrayList<Uri> uris = new ArrayList<>(files.length);
        for (File f : files) {
            if (f.exists())
                uris.add(
                        FileProvider.getUriForFile(
                                this.requireContext(),
                                "com.mellelor.configapp.SupportProvider",
                                f
                        )
                );
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("text/plain");
        // setFlags replaces all flags with this one, which lets the receiving app read the content
        // URIs.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // createChooser wraps the intent so the user picks a target app each time.
            startActivity(
                    Intent.createChooser(
                            shareIntent,
                            getString(R.string.chooser_title_send_logs)
                    )
            );
            logsSent = true;
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(
                    this.requireContext(),
                    R.string.toast_nowhere_to_send_logs,
                    Toast.LENGTH_SHORT
            ).show();
        }
        return logsSent;
    }

    private boolean showAbout() {
        new AboutDialogFragment().show(this.getChildFragmentManager(), null);
        // Always returns true, so the about item is never offered to fragment menus.
        return true;
    }

    /**
     * Shows the back arrow only while the back stack count is positive. Runs from onViewCreated and
     * on every back stack change.
     */
    private void updateNavigationIcon() {
        // Uses the child manager because all screens, and the back stack, live there.
        FragmentManager manager = this.getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The toolbar's listeners are cleared because the lambdas capture this fragment.
        toolbar.setOnMenuItemClickListener(null);
        toolbar.setNavigationOnClickListener(null);
        // Stays null until the next onViewCreated; setTitleIfVisible and setSubtitleIfVisible
        // check for that.
        toolbar = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, rebuildMenu returns at once.
        this.menuInflater = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::handleNavigationClick);
        toolbar.setOnMenuItemClickListener(this::handleMenuItemClick);
        // Sets the icon from the restored back stack count, so a recreated view shows the arrow at
        // once.
        updateNavigationIcon();
        if (menuInflater != null) {
            // onAttach runs before onViewCreated, so the inflater is normally set here. Fragments
            // that start later and have a menu rebuild the menu anyway.
            menuInflater.inflate(R.menu.menu_main, toolbar.getMenu());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Uses the activity's menu inflater, so menu resources inflate with the activity's
        // context.
        menuInflater = this.requireActivity().getMenuInflater();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callbacks are registered before the first transaction, so no child screen can start
        // unseen.
        this.getChildFragmentManager().registerFragmentLifecycleCallbacks(toolbarTitleCallbacks, false);
        this.getChildFragmentManager().registerFragmentLifecycleCallbacks(menuCallbacks, true);
        this.getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
        // On recreation, the manager restores its screens and back stack itself, and adding the
        // first screen again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment deviceFragment = initialFragmentFactory.get();
            // commitNow is not allowed together with addToBackStack. The first screen therefore
            // has no entry, the count starts at 0 and no back arrow shows.
            this.getChildFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.fragment_container, deviceFragment)
                    .setPrimaryNavigationFragment(deviceFragment)
                    .commitNow();
        }
    }

    /**
     * Unregisters in reverse order of registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same child manager used in onCreate, so each listener object removed here is the one
        // that was registered.
        FragmentManager manager = this.getChildFragmentManager();
        manager.removeOnBackStackChangedListener(backStackListener);
        manager.unregisterFragmentLifecycleCallbacks(menuCallbacks);
        manager.unregisterFragmentLifecycleCallbacks(toolbarTitleCallbacks);
    }

    /**
     * Acts only when getParentFragment() is a MainFragment; otherwise the new title is stored but
     * not shown. The four title and subtitle observer classes are duplicates and must change
     * together.
     */
    private static class TitleChangeObserver extends ObservableProperty {
        final TitledFragment titledFragment;

        @Override
        protected void afterChange(
                @NonNull KProperty property, Object oldValue, Object newValue
        ) {
            // The value may be null when setTitle(null) is called, and passing null on to the
            // toolbar then clears the title.
            CharSequence newTitle = (CharSequence) newValue;
            Fragment parent = titledFragment.getParentFragment();
            MainFragment mainFragment = parent instanceof MainFragment ? (MainFragment) parent : null;
            if (mainFragment != null) {
                mainFragment.setTitleIfVisible(titledFragment, newTitle);
            }
        }

        TitleChangeObserver(Object initialValue, TitledFragment titledFragment) {
            super(initialValue);
            this.titledFragment = titledFragment;
        }
    }

    /**
     * Subtitle counterpart of TitleChangeObserver, used by the no-argument TitledFragment
     * constructor.
     */
    private static class SubtitleChangeObserver extends ObservableProperty {

        final TitledFragment titledFragment;

        @Override
        protected void afterChange(
                @NonNull KProperty property, Object oldValue, Object newValue
        ) {
            CharSequence newTitle = (CharSequence) newValue;
            Fragment parent = titledFragment.getParentFragment();
            // Under any other parent the subtitle is only stored, and it reaches the toolbar later
            // only if the screen's title is non-null when it starts.
            MainFragment mainFragment = parent instanceof MainFragment ? (MainFragment) parent : null;
            if (mainFragment != null) {
                mainFragment.setSubtitleIfVisible(titledFragment, newTitle);
            }
        }

        SubtitleChangeObserver(Object initialValue, TitledFragment titledFragment) {
            super(initialValue);
            this.titledFragment = titledFragment;
        }
    }

    /**
     * Used by the layout-id TitledFragment constructor and behaves like TitleChangeObserver.
     */
    private static class TitleChangeObserver2 extends ObservableProperty {
        final TitledFragment titledFragment;

        @Override
        protected void afterChange(
                @NonNull KProperty property, Object oldValue, Object newValue
        ) {
            CharSequence newTitle = (CharSequence) newValue;
            Fragment parent = titledFragment.getParentFragment();
            MainFragment mainFragment = parent instanceof MainFragment ? (MainFragment) parent : null;
            if (mainFragment != null) {
                mainFragment.setTitleIfVisible(titledFragment, newTitle);
            }
        }

        TitleChangeObserver2(Object initialValue, TitledFragment titledFragment) {
            super(initialValue);
            this.titledFragment = titledFragment;
        }
    }

    /**
     * Used by the layout-id TitledFragment constructor and behaves like SubtitleChangeObserver.
     */
    private static class SubtitleChangeObserver2 extends ObservableProperty {

        final TitledFragment titledFragment;

        @Override
        protected void afterChange(
                @NonNull KProperty property, Object oldValue, Object newValue
        ) {
            CharSequence newTitle = (CharSequence) newValue;
            Fragment parent = titledFragment.getParentFragment();
            MainFragment mainFragment = parent instanceof MainFragment ? (MainFragment) parent : null;
            if (mainFragment != null) {
                mainFragment.setSubtitleIfVisible(titledFragment, newTitle);
            }
        }

        SubtitleChangeObserver2(Object initialValue, TitledFragment titledFragment) {
            super(initialValue);
            this.titledFragment = titledFragment;
        }
    }

    /**
     * Used by the no-argument MenuFragment constructor.
     */
    private static class HasMenuObserver extends ObservableProperty {
        final MenuFragment menuFragment;

        @Override
        protected void afterChange(
                @NonNull KProperty property, Object oldValue, Object newValue
        ) {
            // The value always comes from setHasMenuValue as a boxed boolean, so this unboxing
            // does not meet null.
            boolean newHasMenu = (Boolean) newValue;
            MenuFragment.MenuStateListener listener = menuFragment.getMenuListener();
            if (listener != null) {
                // For the host's listener, this call rebuilds the whole menu, whatever the new
                // value is.
                listener.onMenuVisibilityChanged(menuFragment, newHasMenu);
            }
        }

        HasMenuObserver(@Nullable Object initialValue, MenuFragment menuFragment) {
            super(initialValue);
            this.menuFragment = menuFragment;
        }
    }

    /**
     * Used by the layout-id MenuFragment constructor and behaves like HasMenuObserver.
     */
    private static class HasMenuObserver2 extends ObservableProperty {
        final MenuFragment menuFragment;

        @Override
        protected void afterChange(
                @NonNull KProperty property, Object oldValue, Object newValue
        ) {
            boolean newHasMenu = (Boolean) newValue;
            MenuFragment.MenuStateListener listener = menuFragment.getMenuListener();
            if (listener != null) {
                listener.onMenuVisibilityChanged(menuFragment, newHasMenu);
            }
        }

        HasMenuObserver2(@Nullable Object initialValue, MenuFragment menuFragment) {
            super(initialValue);
            this.menuFragment = menuFragment;
        }
    }

    /**
     * Holds no members and has only a private constructor, so it cannot be instantiated outside
     * MainFragment.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
