/*
 * Runs a three-step wizard of fragments in one activity. onCreate builds the steps and wires the
 * buttons, onPostCreate shows the first step, and showStep swaps each step into wizardContent.
 * Steps reach the activity through the static instance to move on with nextStep or jump with
 * continueAfterReceiverFound and continueWithoutReceiver. The autodetect button is driven from
 * elsewhere through Logger's property-change events.
 */
package de.zenrotec.smarttv.notifications;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.notifications.wizard.install.MaterialPluginInstallStep;
import de.zenrotec.smarttv.notifications.wizard.install.PluginInstallStep;
import de.zenrotec.smarttv.notifications.wizard.install.WebInterfaceWizardStep;
import de.zenrotec.smarttv.notifications.wizard.steps.WizardStep;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The setup wizard: the receiver's web interface, the plugin's installation, the finish.
 */
public final class WizardActivityMaterial extends AppCompatActivity implements PropertyChangeListener {
	/**
	 * Set in onCreate and never cleared, so it points to the most recently created wizard.
	 */
	private static WizardActivityMaterial instance;

	private final List<WizardStep> steps = new ArrayList<WizardStep>();
	/**
	 * -1 until onPostCreate shows step 0; both button handlers index steps with it.
	 */
	private int currentStep = -1;
	private boolean initialSetup;
	private Button buttonAutodetect;
	private Button buttonNext;

	public static WizardActivityMaterial getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_wizard);
		// Read before any step has been shown, so it records whether the wizard began without a
		// stored host.
		initialSetup = PreferenceStore.getInstance(this).getString("edittext_host_internal", "").length() == 0;

		steps.add(WebInterfaceWizardStep.newInstance("webinterface"));
		steps.add(PluginInstallStep.newInstance("plugin"));
		steps.add(MaterialPluginInstallStep.newInstance("finish"));

		buttonAutodetect = (Button) findViewById(R.id.buttonAutodetect);
		buttonAutodetect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Autodetect re-runs the current step's onStepShown rather than a separate action.
				steps.get(currentStep).onStepShown();
			}
		});
		buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A step returning false from onNext keeps the wizard on that step.
				if (steps.get(currentStep).onNext())
					nextStep();
			}
		});
		// Registered on this application's Logger and removed in onDestroy, so the bus doesn't
		// keep a finished activity.
		Logger.getInstance(this).addPropertyChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		Logger.getInstance(this).removePropertyChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// the steps' views exist from here on
		showStep(0);
	}

	private void showStep(int index) {
		currentStep = index;
		// stepNumber is one-based: index 0 stores 1.
		PreferenceStore.getInstance(this).stepNumber = index + 1;
		// Every step starts with autodetect hidden; a step can show it again through the
		// WIZARD_CHANGE_BUTTON_VISIBILITY event.
		buttonAutodetect.setVisibility(View.GONE);
		buttonNext.setText(index == steps.size() - 1 ? R.string.finish : R.string.next);
		// commitNow runs the transaction at once, so the step's view exists before onStepShown on
		// the next line.
		getFragmentManager().beginTransaction().replace(R.id.wizardContent, steps.get(index)).commitNow();
		steps.get(index).onStepShown();
	}

	public void nextStep() {
		// On the last step this does nothing.
		if (currentStep + 1 < steps.size())
			showStep(currentStep + 1);
	}

	public void continueAfterReceiverFound() {
		showStep(1);
	}

	public void continueWithoutReceiver() {
		showStep(2);
	}

	/**
	 * Sends the first notification through the freshly installed plugin.
	 */
	public void onPluginInstalled() {
		Logger.sendNotification(this, 0);
	}

	/**
	 * @return whether the wizard started with no receiver stored.
	 */
	public boolean isInitialSetup() {
		return initialSetup;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Events may be fired from any thread, so the button is changed on the UI thread. The new
		// value must be a Boolean for state and visibility and a String for the title.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("WIZARD_CHANGE_BUTTON_STATE".equals(event.getPropertyName()))
					buttonAutodetect.setEnabled((Boolean) event.getNewValue());
				else if ("WIZARD_CHANGE_BUTTON_TITLE".equals(event.getPropertyName()))
					buttonAutodetect.setText((String) event.getNewValue());
				else if ("WIZARD_CHANGE_BUTTON_VISIBILITY".equals(event.getPropertyName()))
					buttonAutodetect.setVisibility((Boolean) event.getNewValue() ? View.VISIBLE : View.GONE);
			}
		});
	}
}
