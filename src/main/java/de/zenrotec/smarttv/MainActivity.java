/*
 * Sets up the launcher screen and decides what else opens with it. On creation it records the
 * first-run date once and asks BillingManager to sell premium when PremiumChecker reports the
 * trial over. It opens the setup wizard while no internal host is stored. It also wires the three
 * buttons to the settings dialog, the resolution dialog and the wizard.
 */
package de.zenrotec.smarttv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.dialog.SettingsDialog;
import de.zenrotec.smarttv.notifications.BillingManager;
import de.zenrotec.smarttv.notifications.PreferenceStore;
import de.zenrotec.smarttv.notifications.PremiumChecker;
import de.zenrotec.smarttv.notifications.ResolutionDialog;
import de.zenrotec.smarttv.notifications.WizardActivityMaterial;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The launcher: premium check, and the way to the settings, the resolution and the setup wizard.
 */
public final class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		PreferenceStore preferences = PreferenceStore.getInstance(this);
		// The date is written only while the key is still missing, so later launches keep the
		// first one; Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device language is.
		if (preferences.getString("install_date", null) == null)
			preferences.putString("install_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));

		BillingManager billingManager = BillingManager.getInstance(this);
		if (PremiumChecker.isTrialExpired())
			billingManager.buyPremium();

		// An empty host is the same test WizardActivityMaterial uses for its initial-setup flag;
		// the wizard then starts over this activity, which stays underneath.
		if (preferences.getString("edittext_host_internal", "").length() == 0)
			startActivity(new Intent(this, WizardActivityMaterial.class));

		findViewById(R.id.buttonSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SettingsDialog().show(getFragmentManager(), "settings");
			}
		});
		findViewById(R.id.buttonResolution).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ResolutionDialog().show(getFragmentManager(), "resolution");
			}
		});
		findViewById(R.id.buttonWizard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, WizardActivityMaterial.class));
			}
		});
	}
}
