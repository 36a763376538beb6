/*
 * Material-styled wizard page for plugin installation. When the wizard finishes, it tells the
 * wizard activity about the installed plugin only if PluginInstallStep set restartNeeded, and then
 * uses the base finish logic.
 */
package de.zenrotec.smarttv.notifications.wizard.install;

import android.os.Bundle;

import de.zenrotec.smarttv.notifications.WizardActivityMaterial;
import de.zenrotec.smarttv.notifications.wizard.material.MaterialWizardStep;

public final class MaterialPluginInstallStep extends MaterialWizardStep {

	public static MaterialPluginInstallStep newInstance(final String title) {

		final Bundle args = new Bundle();
		args.putString("key", title);

		final MaterialPluginInstallStep fragment = new MaterialPluginInstallStep();

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public boolean onWizardFinish() {

		if (PluginInstallStep.restartNeeded) {
			WizardActivityMaterial.getInstance().onPluginInstalled();
		}

		return super.onWizardFinish();
	}

}
