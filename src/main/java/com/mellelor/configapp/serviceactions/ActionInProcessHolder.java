/*
 * Shows one device while an action runs: serial number, status line, percentage text and progress
 * bar. bind sets all of these at once, while updateStatus and updateProgress each change only
 * their own part for the adapter's partial updates. Statuses 2 and 6 put the bar in determinate
 * mode so progress can fill it, and every other status makes it indeterminate.
 */
package com.mellelor.configapp.serviceactions;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.configapp.R;

final class ActionInProcessHolder extends RecyclerView.ViewHolder {

	private final ProgressBar progressBar;
	private final TextView statusView;
	private final TextView serialNumberView;
	private final TextView percentView;

	public ActionInProcessHolder(View itemView) {
		super(itemView);

		serialNumberView = itemView.findViewById(R.id.action_process_reader_sn);
		statusView = itemView.findViewById(R.id.action_process_reader_status);
		percentView = itemView.findViewById(R.id.action_process_progress_percentage);
		progressBar = itemView.findViewById(R.id.action_process_progress_bar);
	}

	/**
	 * Statuses with no string resource, 4 and 5 among them, fall to a literal text with the
	 * number; the adapter sends those statuses to other row types.
	 */
	private String statusText(int status) {
		String text = "";
		switch (status) {

			case 1:
				text = itemView.getResources().getString(R.string.performing_state_connecting);
				break;

			case 2:
				text = itemView.getResources().getString(R.string.performing_state_uploading);
				break;

			case 6:
				text = itemView.getResources().getString(R.string.performing_state_data_update);
				break;

			case 3:
				text = itemView.getResources().getString(R.string.performing_state_applying);
				break;

			case 0:
				text = itemView.getResources().getString(R.string.performing_state_waiting);
				break;

			default:
				text = "Unexpected status: " + status;
				break;
		}
		return text;
	}

	public void bind(String serialNumber, int status, int percent) {

		serialNumberView.setText(serialNumber);
		statusView.setText(statusText(status));
		// percent is used as both the percentage text and the bar position.
		percentView.setText(itemView.getResources().getString(R.string.performing_progress_percents,
			percent));
		progressBar.setProgress(percent);

		// The bar is hidden while its mode switches and shown again at the end, whichever branch
		// ran.
		if(status == 2 || status == 6){

			progressBar.setVisibility(View.INVISIBLE);
			progressBar.setIndeterminate(false);

		} else {

			progressBar.setVisibility(View.INVISIBLE);
			progressBar.setIndeterminate(true);
		}

		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * progress is a fraction from 0 to 1, scaled once to the bar's max and once to a whole
	 * percent; with a max of 1000, 0.257 gives bar 257 and text 25, since both casts truncate.
	 */
	public void updateProgress(float progress) {

		var processProgress = (int)(progressBar.getMax() * progress);
		percentView.setText(itemView.getResources().getString(R.string.performing_progress_percents,
			(int)(progress * 100)));
		progressBar.setProgress(processProgress);
	}

	public void updateStatus(int status) {

		statusView.setText(statusText(status));
		if(status == 2 || status == 6){
			progressBar.setVisibility(View.INVISIBLE);
			progressBar.setIndeterminate(false);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			progressBar.setIndeterminate(true);
		}

		progressBar.setVisibility(View.VISIBLE);
	}
}
