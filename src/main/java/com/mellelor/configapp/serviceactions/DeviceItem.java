/*
 * Holds the changing run state of one device in the action list: status, fractional progress and
 * error code, read by the adapter and by the fragment's diff. equals and hashCode cover all four
 * fields, so any state change makes two snapshots unequal.
 */
package com.mellelor.configapp.serviceactions;

import com.dralevel.android.mrframework.DeviceInfo;

import java.util.Objects;

public class DeviceItem {

	private int status;
	private int errorCode;
	private final DeviceInfo device;
	private float progress;

	public DeviceItem(DeviceInfo device) {
		this.device = device;
		this.status = 0;
		this.progress = 0f;
		// -1 marks no error code yet; the adapter's payload path skips the error bind while it
		// stays -1.
		this.errorCode = -1;
	}

	public DeviceInfo getDevice() {
		return device;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public float getProgress() {
		return progress;
	}

	public int getStatus() {
		return status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DeviceItem)) return false;
		DeviceItem that = (DeviceItem) o;
		if(!device.equals(that.device)) {
			return false;
		}
		if(that.status != this.status) {
			return false;
		}
		if(that.errorCode != this.errorCode) {
			return false;
		}
		return that.progress == this.progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	@Override
	public int hashCode() {
		return Objects.hash(device, status, errorCode, progress);
	}
}
