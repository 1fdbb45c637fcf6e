/*
 * Holds one device plus a Bundle payload that carries either a status, with an error code for
 * failures, or a progress ratio, and can be sent through a Parcel. The payload type key tells
 * readers which getters hold set values. Keys that the chosen constructor did not set read back as
 * -1 from their getters.
 */
package com.mellelor.configapp.serviceactions;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dralevel.android.mrframework.DeviceInfo;

import errors.DeviceErrorSource;

public class DeviceActionResult implements Parcelable {

  /**
   * getPayloadType returns one of these tags, and the tag shows which of the getters below carry a
   * set value.
   */
  private static final int PAYLOAD_PROGRESS_RATIO = 2;
  private static final int PAYLOAD_STATUS = 1;

  private static final String BUNDLE_PAYLOAD_TYPE = "ArgPayloadType";
  private static final String BUNDLE_STATUS_CODE = "ArgStatusCode";
  private static final String BUNDLE_ERROR_CODE = "ArgErrorCode";
  private static final String BUNDLE_PROGRESS_RATIO = "ArgProgressRatio";

  private final DeviceInfo device;
  private final Bundle data;

  public DeviceActionResult(DeviceInfo device, int statusCode) {
    this.device = device;
    this.data = new Bundle(DeviceActionResult.class.getClassLoader());
    this.data.putInt(BUNDLE_PAYLOAD_TYPE, PAYLOAD_STATUS);
    this.data.putInt(BUNDLE_STATUS_CODE, statusCode);
  }

  /**
   * Creates a failed-status result carrying the error's code.
   *
   * @param device device that caused an error
   * @param error the error whose code is stored
   */
  public DeviceActionResult(DeviceInfo device, DeviceErrorSource error) {
    this.device = device;
    this.data = new Bundle(DeviceActionResult.class.getClassLoader());
    this.data.putInt(BUNDLE_PAYLOAD_TYPE, PAYLOAD_STATUS);
    // Every error result gets this same fixed status code whatever the error; the error's own code
    // goes under a separate key.
    this.data.putInt(BUNDLE_STATUS_CODE, 5);
    this.data.putInt(BUNDLE_ERROR_CODE, error.getErrorCode());
  }

  /**
   * Reads the device first and the Bundle second, the same order writeToParcel uses; changing one
   * order without the other breaks unparcelling.
   */
  protected DeviceActionResult(Parcel in) {
    device = in.readParcelable(DeviceInfo.class.getClassLoader());
    data = in.readBundle(DeviceActionResult.class.getClassLoader());
  }

  public DeviceActionResult(DeviceInfo device, float progressRatio) {
    this.device = device;
    this.data = new Bundle(DeviceActionResult.class.getClassLoader());
    this.data.putInt(BUNDLE_PAYLOAD_TYPE, PAYLOAD_PROGRESS_RATIO);
    this.data.putFloat(BUNDLE_PROGRESS_RATIO, progressRatio);
  }

  public int getPayloadType() {
    // Returns 0 if the bundle has no type key, which matches neither payload tag.
    return data.getInt(BUNDLE_PAYLOAD_TYPE);
  }

  public DeviceInfo getDevice() {
    return device;
  }

  public static final Creator<DeviceActionResult> CREATOR =
      new Creator<DeviceActionResult>() {
        @Override
        public DeviceActionResult createFromParcel(Parcel in) {
          return new DeviceActionResult(in);
        }

        @Override
        public DeviceActionResult[] newArray(int size) {
          return new DeviceActionResult[size];
        }
      };

  @Override
  public int describeContents() {
    return 0;
  }

  public int getErrorCode() {
    // For example, a result made from a plain status code or from a progress ratio returns -1
    // here.
    return data.getInt(BUNDLE_ERROR_CODE, -1);
  }

  public float getProgressRatio() {
    // Status results never set this key, so they get -1.
    return data.getFloat(BUNDLE_PROGRESS_RATIO, -1);
  }

  /**
   * Returns status code from task. Should be checked for errors.
   *
   * @return status code
   */
  public int getStatusCode() {
    return data.getInt(BUNDLE_STATUS_CODE, -1);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The device is written as a nested Parcelable before the Bundle.
    dest.writeParcelable(device, flags);
    dest.writeBundle(data);
  }
}
