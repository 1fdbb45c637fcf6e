/*
 * Edits an output interface setting: a dropdown picks Wiegand or OSDP mode, and in OSDP mode the
 * user also sets a baud rate, an address and two check boxes. Every edit, whether from a text
 * watcher or a check box, leads to updateState. updateState rebuilds an OutInterface from the
 * widgets and passes a valid or empty EditorState to setState. View state saving is turned off, so
 * widget values go through the bundle by hand; on first creation they come from editorInitialMode,
 * and the reset menu item applies editorDefaultMode. Adapters live from onCreate to onDestroy,
 * while view references and listeners live from onViewCreated to onDestroyView.
 */
package com.mellelor.configapp.outinterface

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.mellelor.configapp.R
import com.mellelor.configapp.outinterface.OutInterfacePageFragment.EditorFragment.EditorState

class ConfigEditorFragment :
    OutInterfacePageFragment.EditorFragment(R.layout.out_interface_editor) {

    init {
        setHasMenu(true)
    }

    /**
     * Views are held only between onViewCreated and onDestroyView, so every !! below assumes the
     * call comes within that window.
     */
    private var modeEditText: AutoCompleteTextView? = null
    private var baudRateInputLayout: TextInputLayout? = null
    private var baudRateEditText: AutoCompleteTextView? = null
    private var addressInputLayout: TextInputLayout? = null
    private var addressEditText: TextView? = null
    private var terminationCheckBox: CheckBox? = null
    private var securityCheckBox: CheckBox? = null

    /**
     * Created in onCreate and cleared in onDestroy, so each adapter outlives a recreation of the
     * view and is set again on the new dropdown.
     */
    private var modeAdapter: ArrayAdapter<String>? = null
    private var baudRateAdapter: ArrayAdapter<String>? = null

    /**
     * Lazy because requireContext throws before the fragment is attached; its first use is from a
     * focus change or from onDestroyView.
     */
    private val inputMethodManager: InputMethodManager by lazy {
        val context = requireContext()
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * The displayed label doubles as the mode key: updateState and the mode watcher compare the
     * dropdown text to these strings by value.
     */
    private val wiegandMode: String by lazy {
        requireContext().getString(R.string.out_interface_mode_wiegand)
    }

    private val osdpMode: String by lazy {
        requireContext().getString(R.string.out_interface_mode_osdp)
    }

    private val modeOptions: Array<String> by lazy { arrayOf(wiegandMode, osdpMode) }

    private val baud9600: String by lazy {
        requireContext().getString(R.string.osdp_baud_rate_9600)
    }

    private val baud19200: String by lazy {
        requireContext().getString(R.string.osdp_baud_rate_19200)
    }

    private val baud38400: String by lazy {
        requireContext().getString(R.string.osdp_baud_rate_38400)
    }

    private val baud57600: String by lazy {
        requireContext().getString(R.string.osdp_baud_rate_57600)
    }

    private val baud115200: String by lazy {
        requireContext().getString(R.string.osdp_baud_rate_115200)
    }

    /**
     * The first entry, baud9600, is the default baud rate that applyState writes in Wiegand mode
     * when overwriteDefaults is true.
     */
    private val baudOptions: Array<String> by lazy {
        arrayOf(
            baud9600,
            baud19200,
            baud38400,
            baud57600,
            baud115200
        )
    }

    /**
     * One string serves two roles: helper text when the address is valid and error text when it is
     * not.
     */
    private val addressHelpText: String by lazy {
        getString(R.string.osdp_address_helper_valid_range)
    }

    /**
     * Focus on either dropdown field hides the soft keyboard; the address field is compared by
     * reference and left alone, since it is typed into.
     */
    private val focusListener: View.OnFocusChangeListener =
        View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus && view != addressEditText) {
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

    private val modeTextWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // Runs for programmatic setText calls as well as user picks, because setText(text, false)
        // only turns off filtering and still fires watchers.
        override fun afterTextChanged(editable: Editable?) {
            if (editable == null) {
                return
            }

            val modeStr = editable.toString()

            // The four OSDP widgets show only when the text exactly equals osdpMode, so any other
            // text, Wiegand included, hides them.
            baudRateInputLayout!!.visibility =
                if (modeStr == osdpMode) View.VISIBLE else View.GONE
            addressInputLayout!!.visibility =
                if (modeStr == osdpMode) View.VISIBLE else View.GONE
            terminationCheckBox!!.visibility =
                if (modeStr == osdpMode) View.VISIBLE else View.GONE
            securityCheckBox!!.visibility =
                if (modeStr == osdpMode) View.VISIBLE else View.GONE

            updateState()
        }
    }

    private val addressTextWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            if (editable == null) {
                return
            }

            // toByteOrNull gives null for empty text or for values outside the Byte range; for
            // example "200" gives null because a Byte tops out at 127, so it takes the error
            // branch.
            val address = editable.toString().toByteOrNull()
            if (address != null && address in OutInterface.OsdpConfig.addressRange) {
                addressInputLayout!!.error = null
                addressInputLayout!!.helperText = addressHelpText
            } else {
                // While an error is set, TextInputLayout shows it in place of the helper text, so
                // the helper text is left as it is here.
                addressInputLayout!!.error = addressHelpText
            }

            updateState()
        }
    }

    /**
     * Baud rate text has no local check; it is parsed only inside updateState.
     */
    private val baudRateTextWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            if (editable == null) {
                return
            }

            updateState()
        }
    }

    /**
     * Shared by both check boxes, since either change just recomputes the state.
     */
    private val checkedChangeListener: CompoundButton.OnCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { _, _ -> updateState() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        modeAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            modeOptions
        )

        baudRateAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line,
            baudOptions
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        modeEditText = view.findViewById(R.id.out_interface_mode_edit_text)
        modeEditText!!.setAdapter(modeAdapter!!)
        modeEditText!!.addTextChangedListener(modeTextWatcher)
        modeEditText!!.onFocusChangeListener = focusListener
        // Disabling view state saving stops the framework's later view restore from overwriting,
        // and firing watchers again for, the values that restoreState or applyState set below.
        modeEditText!!.isSaveEnabled = false

        baudRateInputLayout = view.findViewById(R.id.baud_rate_input_layout)

        baudRateEditText = view.findViewById(R.id.baud_rate_edit_text)
        baudRateEditText!!.setAdapter(baudRateAdapter!!)
        baudRateEditText!!.addTextChangedListener(baudRateTextWatcher)
        baudRateEditText!!.onFocusChangeListener = focusListener
        baudRateEditText!!.isSaveEnabled = false

        addressInputLayout = view.findViewById(R.id.address_input_layout)

        addressEditText = view.findViewById(R.id.address_edit_text)
        addressEditText!!.addTextChangedListener(addressTextWatcher)
        addressEditText!!.onFocusChangeListener = focusListener
        addressEditText!!.isSaveEnabled = false

        terminationCheckBox = view.findViewById(R.id.termination_flag_check_box)
        terminationCheckBox!!.setOnCheckedChangeListener(checkedChangeListener)
        terminationCheckBox!!.isSaveEnabled = false

        securityCheckBox = view.findViewById(R.id.security_install_mode_check_box)
        securityCheckBox!!.setOnCheckedChangeListener(checkedChangeListener)
        securityCheckBox!!.isSaveEnabled = false
        securityCheckBox!!.visibility = View.VISIBLE

        // A saved bundle takes precedence; otherwise editorInitialMode is applied with
        // overwriteDefaults true, so Wiegand mode also fills the hidden OSDP fields.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        } else {
            applyState(editorInitialMode, true)
        }
    }

    private fun restoreState(savedInstanceState: Bundle) {
        // Each key must have been written by onSaveInstanceState, since a missing string fails the
        // !!. Each setText fires its watcher, so updateState runs after every field and sees only
        // the fields set so far.
        modeEditText!!.setText(savedInstanceState.getString(SAVED_STATE_MODE)!!, false)
        baudRateEditText!!.setText(savedInstanceState.getString(SAVED_STATE_OSDP_BAUD_RATE)!!, false)
        addressEditText!!.text = savedInstanceState.getString(SAVED_STATE_OSDP_ADDRESS)!!
        terminationCheckBox!!.isChecked = savedInstanceState.getBoolean(
            SAVED_STATE_OSDP_TERMINATION_FLAG
        )
        securityCheckBox!!.isChecked = savedInstanceState.getBoolean(
            SAVED_STATE_SECURITY_INSTALL_MODE
        )
    }

    /**
     * Disabled maps to Wiegand mode and OsdpConfig maps to OSDP mode with all of its fields
     * copied. A null or any other value leaves the widgets unchanged. With overwriteDefaults
     * false, a Wiegand value keeps whatever OSDP values are already in the fields.
     */
    private fun applyState(outInterface: OutInterface?, overwriteDefaults: Boolean) {
        if (outInterface == OutInterface.Disabled.INSTANCE) {
            modeEditText!!.setText(wiegandMode, false)
            if (overwriteDefaults) {
                baudRateEditText!!.setText(baudOptions[0], false)
                addressEditText!!.text = "1"
                terminationCheckBox!!.isChecked = false
                securityCheckBox!!.isChecked = false
            }
        } else if (outInterface is OutInterface.OsdpConfig) {
            modeEditText!!.setText(osdpMode, false)

            // The when has no else, so adding a BaudRate constant fails to compile until it is
            // mapped here.
            val baudRateStr = baudRateString(outInterface.baudRate)
            baudRateEditText!!.setText(baudRateStr, false)
            addressEditText!!.text = outInterface.address.toString()
            terminationCheckBox!!.isChecked = outInterface.terminationResistor
            securityCheckBox!!.isChecked = outInterface.securityInstallMode
        }
    }

    private fun baudRateString(baudRate: BaudRate): String {
        return when (baudRate) {
            BaudRate.BR9600 -> baud9600
            BaudRate.BR19200 -> baud19200
            BaudRate.BR38400 -> baud38400
            BaudRate.BR57600 -> baud57600
            BaudRate.BR115200 -> baud115200
        }
    }

    /**
     * Inverse of baudRateString; any text other than the five labels throws
     * IllegalArgumentException, which propagates out of updateState.
     */
    private fun toBaudRate(baudRateStr: String): BaudRate {
        return when (baudRateStr) {
            baud9600 -> BaudRate.BR9600
            baud19200 -> BaudRate.BR19200
            baud38400 -> BaudRate.BR38400
            baud57600 -> BaudRate.BR57600
            baud115200 -> BaudRate.BR115200
            else -> throw IllegalArgumentException("Illegal baud rate string=$baudRateStr")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Adds the reset item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.reset, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.reset_menu_item) {
            // Reset passes false, so resetting to a Wiegand default keeps the OSDP fields as they
            // are.
            applyState(editorDefaultMode, false)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saves the raw widget text under the same keys that restoreState reads, so an incomplete
        // OSDP edit survives recreation.
        outState.putString(SAVED_STATE_MODE, modeEditText!!.text.toString())
        outState.putString(SAVED_STATE_OSDP_BAUD_RATE, baudRateEditText!!.text.toString())
        outState.putString(SAVED_STATE_OSDP_ADDRESS, addressEditText!!.text.toString())
        outState.putBoolean(
            SAVED_STATE_OSDP_TERMINATION_FLAG,
            terminationCheckBox!!.isChecked
        )
        outState.putBoolean(
            SAVED_STATE_SECURITY_INSTALL_MODE,
            securityCheckBox!!.isChecked
        )
    }

    /**
     * Builds the state from the widgets. Wiegand text gives ConfigValidState(Disabled.INSTANCE).
     * OSDP text with an address that parses as a Byte inside addressRange gives
     * ConfigValidState(OsdpConfig); with address "300" it gives EmptyState. Any other mode text,
     * including empty text, throws IllegalStateException.
     */
    private fun updateState() {
        val outInterfaceMode = modeEditText!!.text.toString()
        val outInterface: OutInterface
        val state: EditorState =
            when (outInterfaceMode) {
                wiegandMode -> {
                    outInterface = OutInterface.Disabled.INSTANCE
                    EditorState.ConfigValidState(outInterface)
                }

                osdpMode -> {
                    val address = addressEditText!!.text.toString().toByteOrNull()
                    if (address != null && address in OutInterface.OsdpConfig.addressRange) {

                        // Baud rate and check boxes are read only after the address passes, so an
                        // invalid address yields EmptyState before toBaudRate can be reached.
                        val baudRate = toBaudRate(baudRateEditText!!.text.toString())
                        val terminationResistor = terminationCheckBox!!.isChecked
                        val securityInstallMode = securityCheckBox!!.isChecked

                        outInterface = OutInterface.OsdpConfig(
                            baudRate,
                            address,
                            terminationResistor,
                            securityInstallMode
                        )
                        EditorState.ConfigValidState(outInterface)
                    } else {
                        EditorState.EmptyState.INSTANCE
                    }
                }

                else ->
                    throw IllegalStateException(
                        "Illegal out interface mode field value=$outInterfaceMode"
                    )
            }

        setState(state)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Hides the keyboard through the address field's window token while that view is still
        // referenced.
        inputMethodManager.hideSoftInputFromWindow(addressEditText!!.windowToken, 0)

        // Listeners are detached before each reference is cleared; a late callback would otherwise
        // hit a null view through the !! in the watchers.
        securityCheckBox!!.setOnCheckedChangeListener(null)
        securityCheckBox = null

        terminationCheckBox!!.setOnCheckedChangeListener(null)
        terminationCheckBox = null

        addressEditText!!.onFocusChangeListener = null
        addressEditText!!.removeTextChangedListener(addressTextWatcher)
        addressEditText = null
        addressInputLayout = null

        baudRateEditText!!.onFocusChangeListener = null
        baudRateEditText!!.removeTextChangedListener(baudRateTextWatcher)
        // Detaching the adapter leaves it unattached so it can be set on the next view created
        // from onViewCreated.
        baudRateEditText!!.setAdapter(null)
        baudRateEditText = null
        baudRateInputLayout = null

        modeEditText!!.onFocusChangeListener = null
        modeEditText!!.removeTextChangedListener(modeTextWatcher)
        modeEditText!!.setAdapter(null)
        modeEditText = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cleared here rather than in onDestroyView because onCreate, which builds them, runs once
        // per fragment instance.
        baudRateAdapter = null
        modeAdapter = null
    }

    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and restoreState; renaming one on only one
         * side breaks restoration.
         */
        private const val SAVED_STATE_MODE = "SavedStateMode"
        private const val SAVED_STATE_OSDP_BAUD_RATE = "SavedStateOsdpBaudRate"
        private const val SAVED_STATE_OSDP_ADDRESS = "SavedStateOsdpAddress"
        private const val SAVED_STATE_OSDP_TERMINATION_FLAG = "SavedStateOsdpTerminationFlag"
        private const val SAVED_STATE_SECURITY_INSTALL_MODE = "SavedStateSecurityInstallMode"
    }
}
