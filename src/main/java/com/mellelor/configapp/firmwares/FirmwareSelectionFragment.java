/*
 * Swaps the child container between a waiting screen and the per-device firmware flow, following
 * FirmwaresViewModel's checking flag. The child fragments reach this host through
 * requireParentFragment() to read the selected devices, set the title, and hand over the finished
 * FirmwareUpdateRules. navigateToUpdateFlow then pops the action-selection back stack state and
 * opens PerformActionFragment with the update-firmware action, the devices and the rules.
 */
package com.mellelor.configapp.firmwares;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.transition.MaterialFadeThrough;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.MainFragment;
import com.mellelor.configapp.R;
import com.mellelor.configapp.serviceactions.PerformActionFragment;
import com.mellelor.configapp.serviceactions.ServiceAction;

import java.util.Objects;

import kotlin.Unit;

/**
 * This fragment is the parent of {@link CheckingUpdatesFragment}, which is a waiting screen
 * shown while firmware updates are checked, and {@link FirmwareUpdateFlowFragment}, which
 * represents the firmware selection for all input hardware devices.
 */
public final class FirmwareSelectionFragment extends MainFragment.DeviceArgsFragment {
    /**
     * Instantiated by reflection in updateFragmentForUpdateState, so each class needs a public
     * no-argument constructor.
     */
    private static final Class<? extends FirmwareSelectionBaseFragment> checkingUpdatesFragmentClass =
            CheckingUpdatesFragment.class;
    private static final Class<? extends FirmwareSelectionNavigableFragment> flowFragmentClass =
            FirmwareUpdateFlowFragment.class;

    public FirmwareSelectionFragment() {
        super(R.layout.fragment_select_firmware);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the update check and its flag survive configuration changes.
        FirmwaresViewModel viewModel = new ViewModelProvider(this).get(FirmwaresViewModel.class);
        viewModel.isCheckingUpdates()
                .observe(this, this::updateFragmentForUpdateState);
    }

    /**
     * The observer can deliver the same state more than once, for example true on creation and
     * again after recreation. The class comparison keeps the current child instead of replacing
     * it.
     */
    private void updateFragmentForUpdateState(@NonNull Boolean checkingUpdates) {
        Objects.requireNonNull(checkingUpdates);
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentById(R.id.container);
        // only take action if state has changed
        Class<?> fromClass = prev == null ? null : prev.getClass();
        Class<?> toClass = checkingUpdates ? checkingUpdatesFragmentClass : flowFragmentClass;
        if (toClass.equals(fromClass)) {
            return;
        }
        // try to launch fragment
        try {
            // Class.newInstance calls the public no-argument constructor of
            // CheckingUpdatesFragment or FirmwareUpdateFlowFragment.
            final Fragment next = (Fragment) toClass.newInstance();

            // commitNow runs the transaction at once, so the next state change sees the new child
            // through findFragmentById.
            fm.beginTransaction().setReorderingAllowed(true).replace(R.id.container, next).setPrimaryNavigationFragment(next).commitNow();
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            // this can only happen if one of these classes is not accessible from current context
            throw new RuntimeException(e);
        }
    }

    private void navigateToUpdateFlow(@NonNull FirmwareUpdateRules rules) {
        performWithFragmentManager((fm, containerId) -> {
            Bundle flowArgs = new Bundle();
            flowArgs.putInt("ArgActionCode", ServiceAction.UPDATE_FIRMWARE.ordinal());
            // Only devices that received a firmware are passed on. Skipped devices do not appear
            // in the rules.
            flowArgs.putParcelableArray("ArgDiscoveredDevices", rules.getDevices().toArray(new DeviceInfo[0]));
            flowArgs.putParcelable("ExtraUpdateRules", rules);

            // create new fragment and transaction
            Fragment flowFragment = new PerformActionFragment();
            flowFragment.setArguments(flowArgs);

            // Inclusive pop removes the named back stack entry and every entry above it before the
            // new fragment is added.
            fm.popBackStack("SelectActionBackStackState", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.fragment_container, flowFragment, PerformActionFragment.class.getName())
                    .setPrimaryNavigationFragment(flowFragment)
                    .addToBackStack(null)
                    .commit();
            // The lambda is a Kotlin function, so it must return Unit.
            return Unit.INSTANCE;
        });
    }

    /**
     * Base for children of this fragment. requireParentFragment() must return a
     * FirmwareSelectionFragment, or the cast in onAttach throws.
     */
    static class FirmwareSelectionBaseFragment extends MainFragment.MenuFragment {
        /**
         * Set in onAttach and cleared in onDetach. Outside that window, getDevices throws and
         * setStatusText does nothing.
         */
        private FirmwareSelectionFragment host = null;

        FirmwareSelectionBaseFragment(@LayoutRes int layoutRes) {
            super(layoutRes);
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            host = (FirmwareSelectionFragment) requireParentFragment();
            setEnterTransition(new MaterialFadeThrough());
            setExitTransition(new MaterialFadeThrough());
        }

        @Override
        public void onDetach() {
            super.onDetach();
            host = null;
        }

        protected DeviceInfo[] getDevices() {
            // Throws once onDetach has cleared the host.
            return Objects.requireNonNull(host).getSelectedDevices();
        }

        /**
         * Title updates made while detached are dropped without an error.
         */
        protected void setStatusText(CharSequence text) {
            if (host != null) {
                host.setTitle(text);
            }
        }
    }

    /**
     * Adds access to navigateToUpdateFlow, which is private to the host but reachable from this
     * nested class.
     */
    static class FirmwareSelectionNavigableFragment extends FirmwareSelectionBaseFragment {
        private FirmwareSelectionFragment navigationHost = null;
        FirmwareSelectionNavigableFragment(@LayoutRes int layoutRes) {
            super(layoutRes);
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            navigationHost = (FirmwareSelectionFragment) requireParentFragment();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            navigationHost = null;
        }

        protected void proceedWithRules(@NonNull FirmwareUpdateRules rules) {
            // Throws when navigationHost is null, that is, before onAttach or after onDetach.
            Objects.requireNonNull(navigationHost).navigateToUpdateFlow(rules);
        }
    }
}
