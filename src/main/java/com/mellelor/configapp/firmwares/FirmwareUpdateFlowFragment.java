/*
 * Walks the user through a page per device, in the order getDevices returns them.
 * SelectionFlowViewModel's position picks the page to show. Each page is a FirmwarePageFragment
 * that reports its current choice through setSelectedFirmware, which enables Next. Next stores the
 * choice in updateRules, Skip leaves the device out, and after the last page the rules go to the
 * host's navigateToUpdateFlow. The position survives recreation in the view model, and the rules
 * survive it in the saved state bundle.
 */
package com.mellelor.configapp.firmwares;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.transition.MaterialSharedAxis;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.R;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import firmware.Firmware;
import util.hex.Bytes;

/**
 * This fragment performs firmware selection for all input devices, showing one page per device.
 * Each firmware page is loaded from {@link AvailableFirmwaresViewModel} which provides a filtered
 * list of {@link Firmware}s. The selection is collected into {@link FirmwareUpdateRules}.
 */
public final class FirmwareUpdateFlowFragment extends FirmwareSelectionFragment.FirmwareSelectionNavigableFragment {
    /**
     * Passed as a class to replace(), so the fragment manager creates each page and gives it the
     * position argument.
     */
    private static final Class<? extends FirmwarePageFragment> pageFragmentClass =
            SelectFirmwareFragment.class;

    private Button nextButton;
    private Button skipButton;
    private SelectionFlowViewModel flowViewModel;
    /**
     * Devices given a firmware so far. The rules survive recreation through onSaveInstanceState and onCreate.
     */
    private FirmwareUpdateRules updateRules;

    public FirmwareUpdateFlowFragment() {
        super(R.layout.fragment_select_firmware_flow);
        setHasMenu(true);
    }

    /**
     * Called by the position observer each time the position changes. The position must be a valid
     * index into getDevices(), which SelectionFlowViewModel keeps between 0 and count - 1.
     */
    private void showPage(@NonNull Integer pagePosition) {
        // set device description
        final DeviceInfo currentDevice = getDevices()[pagePosition];
        final byte[] serialNumber = Objects.requireNonNull(currentDevice.getByteArray("serialNumber"));
        // The title is the device serial as upper-case hex, for example bytes 0x0a, 0xff become
        // "0AFF".
        setStatusText(Bytes.toHex(serialNumber).toUpperCase());

        // show corresponding fragment
        final Bundle args = new Bundle();
        args.putInt("ArgPagePosition", pagePosition);
        getChildFragmentManager().beginTransaction().setReorderingAllowed(true)
                .replace(R.id.select_fw_fragment_page_container, pageFragmentClass, args)
                .commitNow();

        // update buttons state
        // the update button is greyed-out until a firmware has been selected
        final int nextButtonTextRes = flowViewModel.hasNext() ? R.string.button_next :
                R.string.button_update;
        nextButton.setText(nextButtonTextRes);
        // Skip stays enabled while more pages follow, or once at least one firmware is chosen.
        // With 3 devices, on page 2 and nothing chosen yet, Skip is disabled, so the flow cannot
        // finish with an empty plan.
        final boolean skipButtonEnabledState = flowViewModel.hasNext() || updateRules.size() > 0;
        // A new page starts with no selection. Its setSelectedFirmware call enables Next later.
        nextButton.setEnabled(false);
        skipButton.setEnabled(skipButtonEnabledState);
    }

    private void finishFlow() {
        proceedWithRules(updateRules);
    }

    /**
     * Called from FirmwarePageFragment.setSelectedFirmware. A null selection disables Next again,
     * and Skip uses the same rule as in showPage.
     */
    private void updateButtons(@Nullable Firmware selectedFirmware) {
        final boolean nextButtonEnabledState = selectedFirmware != null;
        final boolean skipButtonEnabledState = flowViewModel.hasNext() || updateRules.size() > 0;
        nextButton.setEnabled(nextButtonEnabledState);
        skipButton.setEnabled(skipButtonEnabledState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners are inner objects that refer to this fragment. Clearing them stops the old
        // buttons from holding it after the view is gone.
        nextButton.setOnClickListener(null);
        skipButton.setOnClickListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.enter_key_menu) {
            final EnterFirmwareKeyDialogFragment dialog = new EnterFirmwareKeyDialogFragment();
            // Shown on the child manager, so the dialog is tied to this fragment's lifecycle.
            dialog.show(getChildFragmentManager(), EnterFirmwareKeyDialogFragment.class.getName());
            return true;
        }
        // Any item other than the key menu is reported as not handled.
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Must use the same key that onCreate reads back.
        outState.putParcelable("ArgUpdateRules", updateRules);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // retrieve firmwares view(s)
        nextButton = view.findViewById(R.id.select_fw_next_button);
        skipButton = view.findViewById(R.id.select_fw_skip_button);
        nextButton.setOnClickListener(nextClickListener);
        skipButton.setOnClickListener(skipClickListener);
        // re-initialize page position state
        flowViewModel.getCurrentPosition().observe(getViewLifecycleOwner(), this::showPage);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDevices() needs the host, which is set in onAttach, so this must run after attach.
        // The device count fixes the number of pages, and SelectionFlowViewModel rejects a count
        // of 0.
        final SelectionFlowViewModelFactory factory =
                new SelectionFlowViewModelFactory(requireActivity().getApplication(), getDevices().length);
        flowViewModel = new ViewModelProvider(this, factory).get(SelectionFlowViewModel.class);
        if (savedInstanceState != null) {
            // A saved bundle always contains the rules, because onSaveInstanceState writes them
            // under this key.
            updateRules = Objects.requireNonNull(
                    (FirmwareUpdateRules) savedInstanceState.getParcelable("ArgUpdateRules"));
        } else {
            updateRules = new FirmwareUpdateRules();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_update_firmware, menu);
    }

    /**
     * Can only fire while a page is shown and Next is enabled, that is, while the page's selection
     * is not null.
     */
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // retrieve selected firmware
            final FirmwarePageFragment pageFragment = Objects.requireNonNull(
                    (FirmwarePageFragment) getChildFragmentManager().findFragmentById(R.id.select_fw_fragment_page_container));

            // put chosen firmware to the map
            final int devicePosition = Objects.requireNonNull(flowViewModel.getCurrentPosition().getValue());
            final DeviceInfo device = getDevices()[devicePosition];
            // A device that is visited again, for example after recreation, has its previous
            // choice replaced.
            updateRules.putFirmware(device, pageFragment.getSelectedFirmware());

            // advance to next fragment if any
            if (flowViewModel.hasNext()) {
                // Changing the position triggers showPage through the observer.
                flowViewModel.next();
            } else { // finalize device update request
                finishFlow();
            }
        }
    };

    private final View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // advance to next fragment if any
            if (flowViewModel.hasNext()) {
                flowViewModel.next();
                // do not update firmware map
            } else { // finalize device update request
                finishFlow();
            }
        }
    };

    /**
     * Builds view models whose constructor takes (Application, int). For SelectionFlowViewModel,
     * the int is the device count.
     */
    private static class SelectionFlowViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final Application application;
        private final int count;

        private SelectionFlowViewModelFactory(@NonNull Application application, final int count) {
            this.application = Objects.requireNonNull(application);
            this.count = count;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (AndroidViewModel.class.isAssignableFrom(modelClass)) {
                try {
                    // Integer.TYPE matches the primitive int parameter. A constructor taking
                    // Integer would not be found.
                    return modelClass.getConstructor(Application.class, Integer.TYPE)
                            .newInstance(application, count);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
                                | java.lang.InstantiationException e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                }
            }
            // Classes that are not AndroidViewModel subclasses fall back to their no-argument
            // constructor.
            return super.create(modelClass);
        }
    }

    /**
     * A page for one device. It reads its device index from the "ArgPagePosition" argument and
     * reaches the flow fragment as its parent.
     */
    protected abstract static class FirmwarePageFragment extends Fragment {
        private Integer pagePosition = null;
        private FirmwareUpdateFlowFragment flowFragment = null;
        private AvailableFirmwaresViewModel viewModel = null;

        FirmwarePageFragment() {
        }

        FirmwarePageFragment(@LayoutRes int layoutRes) {
            super(layoutRes);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Forward page changes slide along X one way, and reenter and return transitions slide
            // the other way.
            setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
            setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
            setReenterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
            setReturnTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            flowFragment = (FirmwareUpdateFlowFragment) requireParentFragment();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so that a later attach reads the position from the arguments again.
            pagePosition = null;
            flowFragment = null;
        }

        protected DeviceInfo getCurrentDevice() {
            if (pagePosition == null) {
                // Read lazily from the arguments and cached until onDetach clears it.
                pagePosition = requireArguments().getInt("ArgPagePosition");
            }
            return Objects.requireNonNull(flowFragment).getDevices()[pagePosition];
        }

        protected AvailableFirmwaresViewModel getFirmwaresViewModel() {
            // Scoped to the parent flow fragment, so every page shares one
            // AvailableFirmwaresViewModel and its per-revision cache.
            return viewModel != null ? viewModel : (viewModel = new ViewModelProvider(requireParentFragment())
                    .get(AvailableFirmwaresViewModel.class));
        }

        protected void setSelectedFirmware(Firmware selectedFirmware) {
            // Throws when the page is not attached to the flow fragment. A page that is leaving
            // (its exit transition can still check its buttons) no longer sets them.
            if (!isRemoving()) Objects.requireNonNull(flowFragment).updateButtons(selectedFirmware);
        }

        /**
         * Read by the Next listener. It must return the choice last passed to setSelectedFirmware,
         * which is not null whenever Next is enabled.
         */
        abstract Firmware getSelectedFirmware();
    }
}
