/*
 * Lists the device tasks the app can start, each with a title and an action label resource, and
 * turns a Bundle of action data into an Intent for the service that runs that task. Each constant
 * copies only the extras its service reads, under that service's keys, so the Bundle given to
 * createIntent must hold the keys the chosen constant expects. fromOrdinal maps a stored ordinal
 * back to a constant, so reordering the constants changes which action a stored number selects.
 */
package com.mellelor.configapp.serviceactions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.R;
import com.mellelor.configapp.firmwares.FirmwareUpdateRules;
import com.mellelor.configapp.firmwares.UploadFirmwareService;
import com.mellelor.configapp.indication.NamedTimestamp;
import com.mellelor.configapp.indication.ResetIndConfigService;
import com.mellelor.configapp.indication.UploadIndConfigService;
import com.mellelor.configapp.outinterface.UploadOutConfigService;
import com.mellelor.configapp.outinterface.DeviceConfigMap;
import com.mellelor.configapp.readerconfig.ResetMrConfigService;
import com.mellelor.configapp.readerconfig.UploadMrConfigService;
import com.mellelor.configapp.readerconfig.ReaderConfigEntry;

import java.util.Arrays;
import java.util.Objects;

public enum ServiceAction {

  UPDATE_FIRMWARE(R.string.title_update_firmware, R.string.action_update_firmware) {
    @Override
    public Intent createIntent(Context context, Bundle actionData) {
      Intent i = new Intent(context, UploadFirmwareService.class);
      // The update rules are copied across under the same key; if the key is missing, a null extra
      // is stored.
      i.putExtra("ExtraUpdateRules",
          (FirmwareUpdateRules) actionData.getParcelable("ExtraUpdateRules"));
      return i;
    }
  },

  UPLOAD_IND_CONFIG(R.string.title_update_ind_config, R.string.action_update_ind_config) {
    @Override
    public Intent createIntent(Context context, Bundle actionData) {
      // getParcelableArray returns a Parcelable array that cannot be cast to DeviceInfo[], so
      // Arrays.copyOf builds a typed copy; a missing key leaves data null and data.length throws
      // NullPointerException, and an element that is not a DeviceInfo throws ArrayStoreException.
      Object[] data = actionData.getParcelableArray("ArgDiscoveredDevices");
      DeviceInfo[] devices = Arrays.copyOf(data, data.length, DeviceInfo[].class);
      Intent i = new Intent(context, UploadIndConfigService.class);
      i.putExtra("ExtraDevices", devices);
      // The metadata is cast to NamedTimestamp here, while UPLOAD_MR_CONFIG casts the same key to
      // ReaderConfigEntry, so the Bundle must carry the type that matches the chosen action.
      i.putExtra("ExtraConfigMeta",
          (NamedTimestamp) actionData.getParcelable("ExtraConfigMeta"));
      return i;
    }
  },

  RESET_IND_CONFIG(R.string.title_reset_ind_config, R.string.action_reset_ind_config) {
    @Override
    public Intent createIntent(Context context, Bundle actionData) {
      // The reset actions carry only the device list, with no config metadata.
      Object[] data = actionData.getParcelableArray("ArgDiscoveredDevices");
      DeviceInfo[] devices = Arrays.copyOf(data, data.length, DeviceInfo[].class);
      Intent i = new Intent(context, ResetIndConfigService.class);
      i.putExtra("ExtraDevices", devices);
      return i;
    }
  },

  UPLOAD_MR_CONFIG(R.string.title_update_mr_config, R.string.action_update_mr_config) {
    @Override
    public Intent createIntent(Context context, Bundle actionData) {
      Object[] data = actionData.getParcelableArray("ArgDiscoveredDevices");
      DeviceInfo[] devices = Arrays.copyOf(data, data.length, DeviceInfo[].class);
      Intent i = new Intent(context, UploadMrConfigService.class);
      i.putExtra("ExtraDevices", devices);
      i.putExtra("ExtraConfigMeta",
          (ReaderConfigEntry) actionData.getParcelable("ExtraConfigMeta"));
      return i;
    }
  },

  RESET_MR_CONFIG(R.string.title_reset_mr_config, R.string.action_reset_mr_config) {
    @Override
    public Intent createIntent(Context context, Bundle actionData) {
      Object[] data = actionData.getParcelableArray("ArgDiscoveredDevices");
      DeviceInfo[] devices = Arrays.copyOf(data, data.length, DeviceInfo[].class);
      Intent i = new Intent(context, ResetMrConfigService.class);
      i.putExtra("ExtraDevices", devices);
      return i;
    }
  },

  CONFIGURE_OUT_INTERFACE(R.string.configure_out_interface_process,
      R.string.configure_out_interface_action) {
    @Override
    public Intent createIntent(Context context, Bundle actionData) {
      // This action reads no device list; the rules object is read and written under the service's
      // own constant key.
      DeviceConfigMap configMap = actionData
          .getParcelable(UploadOutConfigService.EXTRA_UPDATE_RULES);
      Intent i = new Intent(context, UploadOutConfigService.class);
      i.putExtra(UploadOutConfigService.EXTRA_UPDATE_RULES, configMap);
      return i;
    }
  };

  private final int titleRes;
  private final int actionRes;

  ServiceAction(int titleRes, int actionRes) {
    this.titleRes = titleRes;
    this.actionRes = actionRes;
  }

  public abstract Intent createIntent(Context context, Bundle actionData);

  public static ServiceAction fromOrdinal(int ordinal) {
    // A linear scan over the six constants; for example ordinal 2 returns RESET_IND_CONFIG, and
    // any value outside 0 to 5 throws.
    for (ServiceAction action : values()) {
      if (action.ordinal() == ordinal) {
        return action;
      }
    }
    throw new IllegalArgumentException(ServiceAction.class.getName() + " for code " + ordinal
        + " does not exist.");
  }

  public CharSequence getTitle(Context context) {
    // A null context throws NullPointerException before the resource lookup.
    return Objects.requireNonNull(context).getText(titleRes);
  }

  public CharSequence getActionLabel(Context context) {
    // ActionListAdapter shows this label on each row.
    return Objects.requireNonNull(context).getText(actionRes);
  }

}
