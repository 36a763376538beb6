/*
 * Builds the resolution setup dialog. It has three spinners for screen type, window size and font
 * size, plus a button that calls Logger.sendNotification. Each spinner starts from a numeric
 * string in PreferenceStore and writes its new position back on every selection, so nothing is
 * saved on close. Logger.sendNotification also runs once while the dialog is built.
 */
package de.zenrotec.smarttv.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import de.zenrotec.dreamnotifications.google.R;

public final class ResolutionDialog extends BaseDialogFragment {

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater factory = LayoutInflater.from(getHostActivity());
		final View fragmentView = factory.inflate(R.layout.fragment_dialog_resolution, null);
		final Spinner spinnerScreen = (Spinner) fragmentView.findViewById(R.id.spinner_screentype);
		final Spinner spinnerWindow = (Spinner) fragmentView.findViewById(R.id.spinner_windowsize);
		final Spinner spinnerFont = (Spinner) fragmentView.findViewById(R.id.spinner_fontsize);
		Button buttonSendNoti = (Button) fragmentView.findViewById(R.id.buttonSendNotification);

		buttonSendNoti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.sendNotification(getHostActivity(), 0);
			}
		});

		// Init value
		spinnerScreen.setSelection(Integer
				.valueOf(PreferenceStore.getInstance(getHostActivity()).getString("global_screen", "0")));
		// Stores the spinner position as a string, which is what Integer.valueOf reads back above.
		// The default "0" selects the first item.
		spinnerScreen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				PreferenceStore.getInstance(getHostActivity()).putString("global_screen", pos + "");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}

		});

		// Init value
		spinnerWindow.setSelection(Integer.valueOf(PreferenceStore.getInstance(getHostActivity())
				.getString("global_windowsize", "0")));
		// Same scheme as the screen spinner, under the key global_windowsize.
		spinnerWindow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				PreferenceStore.getInstance(getHostActivity()).putString("global_windowsize", pos + "");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}

		});

		// Init value; the font size spinner is offset by 5
		spinnerFont
				.setSelection(Integer.valueOf(PreferenceStore.getInstance(getHostActivity()).getString("global_fontsize", "0")) + 5);
		// Reverses the load offset by subtracting 5. For example, position 2 stores "-3", and
		// position 5 stores "0", which the loader turns back into position 5.
		spinnerFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				PreferenceStore.getInstance(getHostActivity()).putString("global_fontsize", "" + (pos - 5));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}

		});

		// The Close button has no listener and only dismisses the dialog, because every spinner
		// has already saved its value.
		AlertDialog alertDialog = new AlertDialog.Builder(getHostActivity()).setTitle(R.string.resolution_setup_title)
				.setView(fragmentView).setCancelable(true).setPositiveButton(R.string.close, null).create();

		Logger.sendNotification(getHostActivity(), 0);

		return alertDialog;
	}

}
