/*
 * Drives a step-by-step configuration of the output interface across a fixed, non-empty list of
 * devices and collects one chosen mode per device. On creation every device page starts Idle, and
 * a coroutine fills each page by getting a key (from typed credentials or storage), reading the
 * device's current configuration over a pooled connection, and publishing Configuring,
 * CredentialsRequired or Error. The index into the device array decides the current page, and
 * every change to it is mirrored into pageIndex. Moving past the last device turns the collected
 * modes and their keys into an ApplyingState.
 */
package com.mellelor.configapp.outinterface

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import ble.ConnectionPool
import app.ble.capabilities.CapabilitiesClient
import com.dralevel.android.mrframework.DeviceInfo
import storage.ConfigStore
import errors.DeviceErrorSource
import app.firmware.FileManagerDevice
import app.firmware.FirmwareInfo
import java.io.BufferedInputStream
import java.nio.ByteOrder
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import auth.AuthException
import auth.FirmwareData

/**
 * View model class that processes master keys and selected device configurations.
 * It also communicates device and storage requests and errors.
 * @param devices configuration session's devices set
 */
internal class FlowViewModel(private val devices: Array<DeviceInfo>, application: Application) : AndroidViewModel(application) {

    /**
     * Its observer writes _pageIndex, so index must not be assigned before _pageIndex is set up.
     * The delegate's initial value does not fire the observer, so reading it below for _pageIndex
     * is fine.
     */
    private var index: Int by PageIndexObserver(0, this)

    /**
     * Mode chosen per device through applyConfig. Only devices in here are sent for applying, so a
     * skipped device keeps its configuration.
     */
    private val rules: MutableMap<DeviceInfo, OutInterface> = HashMap()
    private val _flowState: MutableLiveData<ConfigState>
    private val _pageIndex = MutableLiveData(index)
    private val _isStepBackAllowed = MutableLiveData(false)
    private val passwordsProvider = ConfigStore(application)
    private val enteredCredentials = HashMap<DeviceInfo, Credentials>()
    /**
     * Caches each device's read configuration, so a refresh or retry talks to the device only
     * while no read has succeeded yet.
     */
    private val remoteConfigurations = HashMap<DeviceInfo, DeviceConfiguration>()
    private val pageStates: MutableMap<DeviceInfo, MutableLiveData<FlowState>>

    init {
        if (devices.isEmpty()) {
            throw IllegalArgumentException("devices array is empty")
        }
        // The last flag is null because no step has been taken yet. skipDevice passes true and
        // stepBack passes false. rules is declared above this block, so isSkippable can already
        // read it here.
        _flowState = MutableLiveData(ConfigState.ConfiguringState(currentDevice, isSkippable(), isLast(), null))
        pageStates = HashMap()
        for (device in devices) {
            pageStates[device] = MutableLiveData(FlowState.Idle.instance)
        }
        viewModelScope.launch {
            for (device in devices) {
                this@FlowViewModel.actualizePageState(device)
            }
        }
    }

    val flowState: LiveData<ConfigState>
        get() = _flowState

    val pageIndex: LiveData<Int>
        get() = _pageIndex

    val isStepBackAllowed: LiveData<Boolean>
        get() = _isStepBackAllowed

    fun getPageState(device: DeviceInfo): LiveData<FlowState> {
        // Throws for a device that was not in the constructor array, because pages exist only for
        // those devices.
        return pageStates[device]!!
    }

    private val currentDevice: DeviceInfo
        get() = devices[index]

    private fun getDefaultMode(capabilities: CapabilitiesClient): OutInterface? {
        // Capability 16 is one of those that readRemoteDeviceConfiguration requires, so the null
        // branch is only reached when that call would not pass.
        if (capabilities.supports(16)) {
            return DEFAULT_MODE_V1
        }
        return null
    }

    private fun isLast(): Boolean {
        return index >= devices.lastIndex
    }

    private fun isSkippable(): Boolean {
        // False only on the last device while no rule has been collected. For example, with 3
        // devices, index 2 and empty rules, the result is false, and one applied rule makes it
        // true.
        return !isLast() || rules.isNotEmpty()
    }

    private suspend fun actualizePageState(info: DeviceInfo) {
        withContext(Dispatchers.Main) {
            val pageState = pageStates[info]!!
            // Resets the page to Idle first, so the UI shows Idle while the key and the
            // configuration are being fetched.
            pageState.value = FlowState.Idle.instance
            val credentials = enteredCredentials[info]

            // Typed credentials win over the stored key, even when they were not saved.
            val key =
                if (credentials != null) {
                    passwordsProvider.deriveKey(credentials.password)
                } else {
                    readKey(info)
                }

            if (key == null) {
                // Passes along the credentials that failed (or null), so the form can show them
                // again.
                pageStates[info]!!.value = FlowState.CredentialsRequired(credentials)
                return@withContext
            }

            try {
                val configuration = remoteConfigurations[info] ?: withContext(Dispatchers.IO) {
                    readRemoteDeviceConfiguration(info, key)
                }.also {
                    remoteConfigurations[info] = it
                }

                val defaultMode = configuration.defaultMode

                pageStates[info]!!.value = FlowState.Configuring(
                    defaultMode,
                    rules[info] ?: configuration.currentMode ?: defaultMode
                )
            } catch (exception: ProtocolException) {
                Logger.warn(TAG, "", exception)
                pageStates[info]!!.value = FlowState.Error(exception)
            } catch (exception: AuthException) {
                Logger.error(TAG, "", exception)
                // A rejected key is deleted from storage so that the next attempt asks for
                // credentials instead of using it again.
                passwordsProvider.apply {
                    removeKey(info.bluetoothDevice.address)
                    flush()
                }
                pageStates[info]!!.value = FlowState.CredentialsRequired(credentials)
            } catch (exception: DeviceErrorSource) {
                Logger.error(TAG, "", exception)
                pageStates[info]!!.value =
                    FlowState.Error(ProtocolException.CodedProtocolException(exception.errorCode))
            }
        }
    }

    private suspend fun readKey(info: DeviceInfo): ByteArray? {
        return withContext(Dispatchers.IO) {
            passwordsProvider.getKey(info.bluetoothDevice.address)
        }
    }

    private suspend fun overwritePassword(info: DeviceInfo, password: String) {
        return withContext(Dispatchers.IO) {
            passwordsProvider.apply {
                savePassword(info.bluetoothDevice.address, password)
                flush()
            }
        }
    }

    private suspend fun makeUpdateRules(): DeviceConfigMap {
        return withContext(Dispatchers.IO) {
            val resultRules = HashMap<DeviceInfo, UpdateRule>()

            for ((deviceInfo, rule) in rules) {
                val credentials = enteredCredentials[deviceInfo]

                val key: ByteArray = if (credentials != null) {
                    passwordsProvider.deriveKey(credentials.password)
                } else {
                    // Assumes each device with a rule has a key, either typed or stored. A missing
                    // one makes this throw and stops the whole apply step.
                    readKey(deviceInfo)!!
                }

                resultRules[deviceInfo] = UpdateRule(key, rule)
            }

            DeviceConfigMap(resultRules)
        }
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    private fun readRemoteDeviceConfiguration(device: DeviceInfo, key: ByteArray): DeviceConfiguration {

        val connectionPool = ConnectionPool.getInstance(getApplication())
        val connection = connectionPool.getConnection(device.bluetoothDevice)

        try {
            // All three capabilities are checked before any file access. A device that lacks one
            // fails with UNSPECIFIED, and actualizePageState shows it as an Error page.
            CapabilitiesClient.create(connection, device, false).use { capabilities ->
                if (!capabilities.supports(8))
                    throw ProtocolException.UnspecifiedProtocolException.UNSPECIFIED
                if (!capabilities.supportsAny(15))
                    throw ProtocolException.UnspecifiedProtocolException.UNSPECIFIED
                if (!capabilities.supportsAny(16))
                    throw ProtocolException.UnspecifiedProtocolException.UNSPECIFIED

                val defaultMode = getDefaultMode(capabilities)!!

                FirmwareData(1, key, capabilities).use { firmware ->
                    FileManagerDevice(capabilities).use { fileManager ->
                        val infos = HashSet<FirmwareInfo>()
                        fileManager.listFiles(infos, firmware)

                        // Major 3, minor 1 is the out-interface configuration file, the slot
                        // UploadOutConfigService writes. If it is absent, currentMode stays null
                        // and the page falls back to the default mode.
                        val configurationFileName =
                            infos.find { it.major.toInt() == 3 && it.minor.toInt() == 1 }

                        val currentMode = configurationFileName?.let {
                            BufferedInputStream(fileManager.readFile(it, firmware)).use { stream ->
                                try {
                                    OutInterfaceConfigKt.toOutInterface(OutInterfaceConfigKt.readConfig(stream, ByteOrder.LITTLE_ENDIAN))
                                } catch (exception: DeviceErrorSource) {
                                    // Rethrown unchanged so the generic catch below does not wrap
                                    // an error the device already reported.
                                    throw exception
                                } catch (exception: Exception) {
                                    // A file that does not parse is the app's I/O failure (code 1).
                                    throw DeviceErrorSource(exception, 0, 0, 1)
                                }
                            }
                        }

                        return DeviceConfiguration(defaultMode, currentMode)
                    }
                }
            }
        } finally {
            // Runs on success and on every exception, including the early returns from inside the
            // use blocks.
            connectionPool.releaseConnection(device.bluetoothDevice)
        }
    }

    fun applyConfig(config: OutInterface) = viewModelScope.launch {
        // currentDevice is read before the suspension, so the rule belongs to the page the user
        // saw even if the index moves meanwhile.
        rules[currentDevice] = config
        actualizePageState(currentDevice)
        // Runs only after the page has been refreshed. It starts its own coroutine, so it does not
        // wait for the refresh to finish.
        skipDevice()
    }

    fun onCredentialsEntered(device: DeviceInfo, credentials: Credentials) =
        viewModelScope.launch {
            enteredCredentials[device] = credentials
            if (credentials.shouldBeRemembered) {
                // Saving happens before the refresh, so a failed authentication afterwards deletes
                // the key that was just stored.
                overwritePassword(device, credentials.password)
            }
            actualizePageState(device)
        }

    fun onTryAgainPressed(device: DeviceInfo) =
        viewModelScope.launch {
            actualizePageState(device)
        }

    fun skipDevice() = viewModelScope.launch {
        // With 2 devices, index 0 moves to 1 and isLast becomes true. The next call finds 2 < 2
        // false and switches to applying.
        if (index + 1 < devices.size) {
            index++
            _flowState.value = ConfigState.ConfiguringState(currentDevice, isSkippable(), isLast(), true)
            _isStepBackAllowed.value = index > 0
        } else {
            _flowState.value = ConfigState.ApplyingState(makeUpdateRules())
            // Stepping back is blocked once applying starts. Note that stepBack itself does not
            // check this flag.
            _isStepBackAllowed.value = false
        }
    }

    fun stepBack() {
        // Does nothing on the first device, which keeps index from going below 0.
        if (index <= 0) return
        index--
        _flowState.value = ConfigState.ConfiguringState(currentDevice, isSkippable(), isLast(), false)
        _isStepBackAllowed.value = index > 0
    }

    private class PageIndexObserver(initial: Int, private val model: FlowViewModel) :
        ObservableProperty<Int>(initial) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Int,
            newValue: Int
        ) {
            // Called on every assignment to index, including one that keeps the same value.
            model._pageIndex.value = newValue
        }
    }

    private data class DeviceConfiguration(val defaultMode: OutInterface, val currentMode: OutInterface?)

    private companion object {
        private val TAG = FlowViewModel::class.java.simpleName
        private val DEFAULT_MODE_V1 = OutInterface.Disabled.INSTANCE
    }
}
