/*
 * Drives the setup wizard from its web interface step through the plugin install step to the
 * finish, each test starting a Receiver on loopback and pointing the app's preferences at it with
 * Support.pointAt. Tests move on by clicking Next, then poll the main looper with waitFor until
 * the expected fragment or dialog appears, because the connection and SSH work run on background
 * threads. The Receiver's file tree and its recorded messages list show which plugin files were
 * written and which notifications arrived.
 */
package de.zenrotec.smarttv;

import static de.zenrotec.smarttv.Support.dialogMessage;
import static de.zenrotec.smarttv.Support.next;
import static de.zenrotec.smarttv.Support.openWizard;
import static de.zenrotec.smarttv.Support.pointAt;
import static de.zenrotec.smarttv.Support.preferences;
import static de.zenrotec.smarttv.Support.step;
import static de.zenrotec.smarttv.Support.string;
import static de.zenrotec.smarttv.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.notifications.WizardActivityMaterial;
import de.zenrotec.smarttv.notifications.wizard.install.MaterialPluginInstallStep;
import de.zenrotec.smarttv.notifications.wizard.install.PluginInstallStep;

import enigma2.Receiver;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The wizard's plugin step over SSH, the GUI restart and the finish, against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginInstallTest {

	@After
	public void endSearch() throws Exception {
		// Support.endSearch sets the wizard's static cancel flag, which outlives this test
		// instance, and then sleeps briefly so the scan thread can see it.
		Support.endSearch();
	}

	/** The plugin step, as the web interface step goes on to it once Next ended the scan. */
	private static WizardActivityMaterial pluginStep() throws Exception {
		WizardActivityMaterial wizard = openWizard();
		// continueAfterReceiverFound skips the Next click, so the scan that Next would end is
		// ended here by hand.
		Support.endSearch();
		wizard.continueAfterReceiverFound();
		return wizard;
	}

	@Test
	public void installsThePluginRestartsTheGuiAndFinishes() throws Exception {
		// try-with-resources closes the Receiver, which stops its servers and deletes its temp
		// tree, even when an assertion fails.
		try (Receiver receiver = pointAt(new Receiver().start())) {
			WizardActivityMaterial wizard = openWizard();
			next(wizard);
			waitFor("the plugin step", 10000, () -> step(wizard) instanceof PluginInstallStep);
			next(wizard);
			assertEquals(string(R.string.install_restartgui), dialogMessage(10000));
			assertTrue(Files.exists(receiver.pluginFolder().resolve("plugin.py")));

			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor("the finish step", 30000, () -> step(wizard) instanceof MaterialPluginInstallStep);
			assertEquals("Restart GUI", receiver.messages.get(0).get("text"));

			next(wizard);
			assertTrue(wizard.isFinishing());
			// The later notification comes from a background thread, so the test polls until
			// messages holds two entries.
			waitFor("the first notification", 5000, () -> receiver.messages.size() == 2);
		}
	}

	@Test
	public void aReceiverWhosePluginAnswersGoesStraightOn() throws Exception {
		try (Receiver receiver = pointAt(new Receiver().start())) {
			receiver.installPlugin();
			WizardActivityMaterial wizard = pluginStep();
			next(wizard);
			waitFor("the finish step", 10000, () -> step(wizard) instanceof MaterialPluginInstallStep);
		}
	}

	@Test
	public void theWaitForAPluginThatNeverLoadsEnds() throws Exception {
		try (Receiver receiver = pointAt(new Receiver().start())) {
			WizardActivityMaterial wizard = pluginStep();
			next(wizard);
			assertEquals(string(R.string.install_restartgui), dialogMessage(10000));
			// Without plugin.py, /web/dreamnotifications answers 404 for good, because the restart
			// writes only plugin.pyo, so the app's wait can never succeed.
			Files.delete(receiver.pluginFolder().resolve("plugin.py"));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The 90-second limit must cover the app's whole wait; afterwards the wizard must
			// still be on the plugin step.
			waitFor("the end of the wait", 90000, () -> !ShadowDialog.getLatestDialog().isShowing());
			assertTrue(step(wizard) instanceof PluginInstallStep);
		}
	}

	@Test
	public void sshFailuresShowTheirMessages() throws Exception {
		try (Receiver receiver = pointAt(new Receiver().start())) {
			WizardActivityMaterial wizard = pluginStep();
			((EditText) step(wizard).getView().findViewById(R.id.editTextWizardPassword)).setText("wrong");
			next(wizard);
			assertEquals(string(R.string.install_error_auth), dialogMessage(10000));
			// The typed password is stored even though the login failed.
			assertEquals("wrong", preferences().getString("edittext_password_ftp", null));
		}
		Receiver receiver = new Receiver();
		// With ssh off, start() runs only the web server, so nothing listens on the SSH port.
		receiver.ssh = false;
		try (Receiver r = pointAt(receiver.start())) {
			WizardActivityMaterial wizard = pluginStep();
			next(wizard);
			assertEquals(string(R.string.install_error_port), dialogMessage(10000));
		}
	}

	@Test
	public void twoWebInterfacesAreWarnedOf() throws Exception {
		Receiver receiver = new Receiver();
		receiver.webifVersion = "owif 1.4.9";
		for (String webif : new String[] { "OpenWebif", "WebInterface" }) {
			// resolveSibling puts each folder under Extensions, next to pluginFolder.
			Path folder = receiver.pluginFolder().resolveSibling(webif);
			Files.createDirectories(folder);
			Files.createFile(folder.resolve("plugin.pyo"));
		}
		try (Receiver r = pointAt(receiver.start())) {
			next(pluginStep());
			assertEquals(string(R.string.install_twowebifs), dialogMessage(10000));
		}
	}

	@Test
	public void manualSetupOpensTheGuideInTheUsersLanguage() throws Exception {
		View view = step(pluginStep()).getView();
		view.findViewById(R.id.radioButtonManual).performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.gridLayoutManual).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.gridLayoutAuto).getVisibility());

		view.findViewById(R.id.buttonManualSetup).performClick();
		Intent guide = shadowOf(step(WizardActivityMaterial.getInstance()).getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		// With no language preference set, the guide link ends in -de-01.
		assertTrue(guide.getDataString().endsWith("-de-01"));
		preferences().putString("language_id", "en");
		view.findViewById(R.id.buttonManualSetup).performClick();
		// After language_id becomes en, the same button gives the -en- link, so the language is
		// read on each click.
		assertTrue(shadowOf(WizardActivityMaterial.getInstance()).getNextStartedActivity().getDataString().endsWith("-en-01"));
	}
}
