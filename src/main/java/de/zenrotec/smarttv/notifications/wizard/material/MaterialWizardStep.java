/*
 * Wizard step with the finish layout whose Next closes the wizard activity through onWizardFinish;
 * subclasses can override onWizardFinish to do more.
 */
package de.zenrotec.smarttv.notifications.wizard.material;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.notifications.wizard.steps.WizardStep;

/**
 * The wizard's last step: finishing closes the wizard.
 */
public abstract class MaterialWizardStep extends WizardStep {

	@Override
	public int getLayoutId() {
		return R.layout.wizard_04_finish;
	}

	@Override
	public boolean onNext() {
		return onWizardFinish();
	}

	public boolean onWizardFinish() {
		getWizardActivity().finish();
		return true;
	}
}
