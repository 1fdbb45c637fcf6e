/*
 * The fragment runs a step-by-step configuration over the selected devices. A FlowViewModel built
 * from those devices publishes the flow state, whether stepping back is allowed, and the page
 * index as LiveData, and the fragment observes them once its activity is created. Each configuring
 * state replaces the child page in the container with a new page fragment; the page's arguments
 * carry the device and its skippable and last flags. The applying state pops the parent back stack
 * and shows a PerformActionFragment that carries the collected rules. Pages reach the shared view
 * model through their parent fragment, which they hold only between attach and detach.
 */
package com.mellelor.configapp.outinterface

import android.content.Context
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.core.os.ConfigurationCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.transition.Transition
import com.google.android.material.transition.MaterialFadeThrough
import com.google.android.material.transition.MaterialSharedAxis
import com.dralevel.android.mrframework.DeviceInfo
import com.mellelor.configapp.MainFragment
import com.mellelor.configapp.R
import com.mellelor.configapp.serviceactions.ServiceAction
import com.mellelor.configapp.serviceactions.PerformActionFragment
import util.hex.Bytes

/**
 * Fragment responsible for controlling and displaying pages of the configuration flow.
 *
 * Expects selected devices to be delivered as an argument. Instantiates and controls pages of the
 * configuration flow.
 */
class OutInterfaceFlowFragment : MainFragment.DeviceArgsFragment(R.layout.empty_container) {

    /**
     * ViewModel that controls the state of the configuration flow.
     */
    private val viewModel: FlowViewModel by viewModels {
        DeviceInfoViewModelFactory(selectedDevices, requireActivity().application)
    }

    /**
     * The callback starts disabled, so system back handling applies until the view model reports
     * that stepping back is allowed; onPageIndexChanged and the other observers run separately
     * from it.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            viewModel.stepBack()
        }
    }

    /**
     * Transition used when switching to the page of this state: a shared axis in the known
     * direction, otherwise a fade through.
     */
    private fun ConfigState.toTransition(): Transition {
        return when (this) {
            is ConfigState.ConfiguringState -> {
                // `next` is a nullable Boolean used as the shared-axis forward flag: true slides
                // forward, false slides backward, and null falls back to a fade through.
                next?.let<Boolean, Transition> { MaterialSharedAxis(MaterialSharedAxis.X, it) } ?: MaterialFadeThrough()
            }
            is ConfigState.ApplyingState -> MaterialSharedAxis(MaterialSharedAxis.X, true)
        }
    }

    /**
     * Observes and displays the current state of the configuration flow.
     */
    private fun onFlowStateChanged(flowState: ConfigState) {
        when (flowState) {
            is ConfigState.ConfiguringState -> {
                // Looks up the page currently shown, if any, before it is replaced, so that its
                // exit transition can be set.
                val actFragment = childFragmentManager.findFragmentById(R.id.container)
                val pageFragment = pageFragmentClass.newInstance().apply {
                    arguments = Bundle().also {
                        it.putParcelable("ArgPageDevice", flowState.device)
                        it.putBoolean("ArgPageIsSkippable", flowState.skippable)
                        it.putBoolean("ArgPageIsLast", flowState.last)
                    }
                }
                // Transitions are set only when a page is being replaced, so the first page
                // appears without animation; each toTransition call builds a separate transition
                // object for the exit and the enter.
                if (actFragment != null) {
                    actFragment.exitTransition = flowState.toTransition()
                    pageFragment.enterTransition = flowState.toTransition()
                }
                childFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, pageFragment)
                    .setPrimaryNavigationFragment(pageFragment)
                    .commitNow()
            }
            is ConfigState.ApplyingState -> {
                val applyFragment = PerformActionFragment().apply {
                    arguments = bundleOf(
                        "ArgActionCode" to ServiceAction.CONFIGURE_OUT_INTERFACE.ordinal,
                        "ArgDiscoveredDevices" to flowState.rules.configs.keys.toTypedArray(),
                        UploadOutConfigService.EXTRA_UPDATE_RULES to flowState.rules
                    )
                }
                // Pops every entry down to and including the one named
                // "SelectActionBackStackState" before the apply screen is added with its own
                // unnamed back stack entry.
                parentFragmentManager.popBackStack("SelectActionBackStackState", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                parentFragmentManager
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.fragment_container, applyFragment)
                    .setPrimaryNavigationFragment(applyFragment)
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    /**
     * Enables the back button callback depending on whether the state can be stepped back.
     */
    private fun onStepBackAllowedChanged(allowed: Boolean) {
        backCallback.isEnabled = allowed
    }

    /**
     * Sets the title to the serial number of the current device and the subtitle to the position
     * of the page in the page navigation sequence (no subtitle for a single device).
     */
    private fun onPageIndexChanged(index: Int) {
        // The serial number must be present, or this throws; index must lie within
        // selectedDevices.
        val sn = selectedDevices[index].getByteArray(DeviceInfo.KEY_SERIAL_NUMBER)!!
        val locale = ConfigurationCompat.getLocales(resources.configuration)[0]
        val serialNumber = Bytes.toHex(sn).uppercase(locale)

        // With index 1 of 3 devices, the counter string gets the arguments 2 and 3; with one
        // device there is no subtitle.
        val subtitle = if (selectedDevices.size == 1) null else getString(R.string.out_interface_page_counter, index + 1, selectedDevices.size)

        title = serialNumber
        this.subtitle = subtitle
    }

//region lifecycle

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val isFirstInit = savedInstanceState == null

        // Observers are bound to the view lifecycle, so they stop delivering when the view is
        // destroyed; the flag passed is true only when there is no saved instance state.
        LiveDataObserveKt.observeSkippingFirst(viewModel.flowState, viewLifecycleOwner, isFirstInit) { onFlowStateChanged(it) }
        viewModel.isStepBackAllowed.observe(viewLifecycleOwner) { onStepBackAllowedChanged(it) }
        viewModel.pageIndex.observe(viewLifecycleOwner) { onPageIndexChanged(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registering with this fragment as the lifecycle owner removes the callback when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

//endregion

    /**
     * Base class of pages shown sequentially in the configuration flow.
     */
    abstract class BasePageFragment : Fragment {

        private var flowFragment: OutInterfaceFlowFragment? = null
        /**
         * Valid only between onAttach and onDetach; any access outside that window throws a
         * NullPointerException.
         */
        private val viewModel: FlowViewModel get() = flowFragment!!.viewModel

        /**
         * Reads the device that onFlowStateChanged put in the arguments; a missing value throws.
         */
        protected val device: DeviceInfo get() = requireArguments().getParcelable("ArgPageDevice")!!

        protected val pageState: LiveData<FlowState>
            get() = viewModel.getPageState(device)

        protected val isLastPage: Boolean
            get() {
                val args = requireArguments()
                // check throws IllegalStateException when the flag was never written, instead of
                // quietly defaulting to false.
                check(args.containsKey("ArgPageIsLast"))
                return args.getBoolean("ArgPageIsLast")
            }

        protected val isSkippable: Boolean
            get() {
                val args = requireArguments()
                check(args.containsKey("ArgPageIsSkippable"))
                return args.getBoolean("ArgPageIsSkippable")
            }

        constructor()

        constructor(contentLayoutId: Int) : super(contentLayoutId)

        protected fun applyConfig(config: OutInterface) {
            viewModel.applyConfig(config)
        }

        protected fun submitCredentials(credentials: Credentials) {
            viewModel.onCredentialsEntered(device, credentials)
        }

        protected fun skipDevice() {
            viewModel.skipDevice()
        }

        protected fun tryAgain() {
            viewModel.onTryAgainPressed(device)
        }

//region lifecycle

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // Pages must be children of OutInterfaceFlowFragment; the cast throws
            // ClassCastException otherwise.
            flowFragment = parentFragment as OutInterfaceFlowFragment
        }

        override fun onDetach() {
            super.onDetach()
            flowFragment = null
        }

//endregion

    }

    private companion object {

        /**
         * For each configuring state, this class is instantiated through newInstance, so it needs
         * an accessible no-argument constructor.
         */
        val pageFragmentClass: Class<out BasePageFragment> = OutInterfacePageFragment::class.java

    }

}
