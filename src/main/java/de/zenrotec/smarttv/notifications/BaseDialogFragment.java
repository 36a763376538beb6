/*
 * DialogFragment base that hands subclasses the host Activity and its Resources, both read through
 * getActivity() at the time of the call.
 */
package de.zenrotec.smarttv.notifications;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Resources;

/**
 * Base of the app's dialogs.
 */
public class BaseDialogFragment extends DialogFragment {

	public Activity getHostActivity() {
		return getActivity();
	}

	public Resources getAppResources() {
		return getActivity().getResources();
	}
}
