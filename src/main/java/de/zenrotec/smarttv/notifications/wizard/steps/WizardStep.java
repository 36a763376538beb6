/*
 * Fragment base for wizard steps. onCreateView inflates getLayoutId() and hands the view to
 * onViewCreated(View) before returning it, while the wizard calls onStepShown and onNext. Steps
 * reach the activity through its static instance, so getWizardActivity, getWizard and
 * getAppContext need a wizard to have been created.
 */
package de.zenrotec.smarttv.notifications.wizard.steps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zenrotec.smarttv.notifications.WizardActivityMaterial;

/**
 * A step of the setup wizard: its layout, shown in the wizard activity.
 */
public abstract class WizardStep extends Fragment {

	public abstract int getLayoutId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		// This one-argument overload is the app's own hook and runs inside onCreateView, before
		// Fragment's two-argument onViewCreated.
		onViewCreated(view);
		return view;
	}

	/**
	 * Sets up the step's freshly inflated view.
	 */
	public void onViewCreated(View view) {
	}

	/**
	 * Called when the step is shown.
	 */
	public void onStepShown() {
	}

	/**
	 * @return whether the wizard moves on to the next step.
	 */
	public boolean onNext() {
		return true;
	}

	public static WizardActivityMaterial getWizardActivity() {
		return WizardActivityMaterial.getInstance();
	}

	public static WizardActivityMaterial getWizard() {
		return WizardActivityMaterial.getInstance();
	}

	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public Context getAppContext() {
		return getWizardActivity().getApplicationContext();
	}
}
