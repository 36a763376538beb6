/*
 * Covers MainActivity's first start and the wizard's web interface step: restoring and toggling
 * fields, discovery and the device spinner, connecting with Next, and the dialogs for failed
 * connections. Most tests start a Receiver, point the preferences at it with Support.pointAt and
 * open the wizard with openWizard, which waits for the scan's first result. Outcomes are read from
 * the preferences and from the newest dialog. The @After hook sets the static scan cancel flag so
 * that a scan cannot run on into the next test.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.notifications.WizardActivityMaterial;
import de.zenrotec.smarttv.notifications.wizard.install.MaterialPluginInstallStep;
import de.zenrotec.smarttv.notifications.wizard.install.PluginInstallStep;
import de.zenrotec.smarttv.notifications.wizard.install.WebInterfaceWizardStep;

import enigma2.Receiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start and the wizard's web interface step, with discovery, against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	@After
	public void endSearch() throws Exception {
		Support.endSearch();
	}

	@Test
	public void firstStartOpensTheWizard() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A first start with empty preferences records install_date and starts the wizard activity
		// next.
		assertFalse(preferences().getString("install_date", "").isEmpty());
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(WizardActivityMaterial.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void webInterfaceStepRestoresAndSwitchesFields() throws Exception {
		try (Receiver receiver = pointAt(new Receiver().start())) {
			preferences().putString("edittext_port_internal", "80");
			View view = step(openWizard()).getView();
			EditText port = (EditText) view.findViewById(R.id.editTextWizardPort);
			assertEquals("80", port.getText().toString());
			// Checking HTTPS switches the port to 443, and unchecking switches it back to 80.
			view.findViewById(R.id.checkBoxWizardHTTPS).performClick();
			assertEquals("443", port.getText().toString());
			view.findViewById(R.id.checkBoxWizardHTTPS).performClick();
			assertEquals("80", port.getText().toString());

			// The user and password fields stay hidden until the login checkbox is ticked.
			assertEquals(View.GONE, view.findViewById(R.id.editTextWizardUser).getVisibility());
			view.findViewById(R.id.checkBoxWizardLogin).performClick();
			assertEquals(View.VISIBLE, view.findViewById(R.id.editTextWizardUser).getVisibility());
			assertEquals(View.VISIBLE, view.findViewById(R.id.editTextWizardPassword).getVisibility());
		}
	}

	@Test
	public void nextConnectsStoresTheReceiverAndShowsThePluginStep() throws Exception {
		try (Receiver receiver = pointAt(new Receiver().start())) {
			WizardActivityMaterial wizard = openWizard();
			next(wizard);
			waitFor("the plugin step", 10000, () -> step(wizard) instanceof PluginInstallStep);
			// After a successful connect the step stores the host in DEVICES, plus the webif
			// version and MAC from /web/deviceinfo, here the Receiver's defaults 2.8.0 and
			// 00:1D:EC:12:34:56.
			assertEquals("127.0.0.1", preferences().getString("DEVICES", null));
			assertEquals("2.8.0", preferences().getString("webif", null));
			assertEquals("00:1D:EC:12:34:56", preferences().getString("MAC", null));
		}
	}

	@Test
	public void discoveryFindsTheReceiverInTheNetwork() {
		// Built without openWizard, so the button can be checked while the scan is still running.
		WizardActivityMaterial wizard = Robolectric.buildActivity(WizardActivityMaterial.class).setup().get();
		Button autodetect = (Button) wizard.findViewById(R.id.buttonAutodetect);
		assertFalse(autodetect.isEnabled());
		assertEquals(string(R.string.button_searching), autodetect.getText().toString());

		EditText host = (EditText) step(wizard).getView().findViewById(R.id.editTextWizardServer);
		waitFor("the host", 10000, () -> host.getText().toString().equals("10.213.0.2"));
		// The host appears first, but the scan itself may run much longer, hence 30 seconds for
		// the button to come back.
		waitFor("the end of the scan", 30000, autodetect::isEnabled);
		assertEquals(string(R.string.autodetect), autodetect.getText().toString());

		// a second search with a typed host offers both in the spinner; Next stores the choice
		host.setText("127.0.0.1");
		((WebInterfaceWizardStep) step(wizard)).onStepShown();
		Spinner spinner = (Spinner) step(wizard).getView().findViewById(R.id.spinner_devices);
		// Entries arrive while the second scan runs, so the count is polled.
		waitFor("the spinner", 10000, () -> spinner.getCount() == 2);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		spinner.setSelection(1);
		next(wizard);
		// Next stores the second entry's address in edittext_host_internal, replacing the typed
		// host.
		assertEquals("10.213.0.2", preferences().getString("edittext_host_internal", null));
	}

	@Test
	public void aReopenedWizardShowsOnlyItsOwnScan() throws Exception {
		ActivityController<WizardActivityMaterial> closed = Robolectric.buildActivity(WizardActivityMaterial.class).setup();
		EditText host = (EditText) step(closed.get()).getView().findViewById(R.id.editTextWizardServer);
		waitFor("the host", 10000, () -> host.getText().toString().equals("10.213.0.2"));
		Support.endSearch();
		// Once its scan is cancelled and the first activity destroyed, only what it stored
		// remains.
		closed.pause().stop().destroy();

		View view = step(openWizard()).getView();
		// The new wizard shows the stored host and hides the spinner, so no result from the closed
		// activity's scan reaches it.
		assertEquals(View.GONE, view.findViewById(R.id.spinner_devices).getVisibility());
		assertEquals("10.213.0.2", ((EditText) view.findViewById(R.id.editTextWizardServer)).getText().toString());
	}

	@Test
	public void emptyHostIsRefused() {
		WizardActivityMaterial wizard = openWizard();
		((EditText) step(wizard).getView().findViewById(R.id.editTextWizardServer)).setText("");
		next(wizard);
		// 2000 ms is enough here because an empty host is refused before any network work, and the
		// step stays the same.
		assertEquals(string(R.string.host_empty_msg), dialogMessage(2000));
		assertTrue(step(wizard) instanceof WebInterfaceWizardStep);
	}

	@Test
	public void connectionErrorsShowTheirMessages() throws Exception {
		Receiver receiver = new Receiver();
		// With a webUser set, every request without the matching Basic credentials gets 401.
		receiver.webUser = "root";
		receiver.webPassword = "secret";
		try (Receiver r = pointAt(receiver.start())) {
			WebInterfaceWizardStep step = (WebInterfaceWizardStep) step(openWizard());
			preferences().putBoolean("check_useauthentication_internal", false);
			// The same 401 gives the needs-login message when authentication is off and the
			// wrong-password message when it is on.
			assertEquals(string(R.string.check_user_password_needlogin), failedConnectionMessage(step));
			preferences().putBoolean("check_useauthentication_internal", true);
			preferences().putString("edittext_password_internal", "wrong");
			assertEquals(string(R.string.check_user_password), failedConnectionMessage(step));

			receiver.forbidden = true;
			assertEquals(string(R.string.server_forbidden), failedConnectionMessage(step));

			// The .invalid top-level domain is reserved and never resolves, so the host lookup
			// fails.
			preferences().putString("edittext_host_internal", "receiver.invalid");
			assertEquals(string(R.string.server_unknownhost_msg), failedConnectionMessage(step));
			preferences().putString("edittext_host_internal", "my_receiver");
			assertEquals(string(R.string.underscore_not_allowed), failedConnectionMessage(step));

			// Details shows the error, and Send to support mails it
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			String details = dialogMessage(2000);
			// The details dialog contains the errorMessage that the connection kept from its last
			// failure.
			assertTrue(details, details.contains(DreamEPGConnection.getInstance().errorMessage));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent mail = shadowOf(step.getActivity()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			// Send to support starts an ACTION_SEND intent whose text includes the last message
			// shown.
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(string(R.string.underscore_not_allowed)));
		}
	}

	/** What ConnectTask does when the connection failed. */
	private static String failedConnectionMessage(WebInterfaceWizardStep step) {
		// loadDeviceInfo runs on the test thread and must return null for a failed connection
		// before the step is told of the failure.
		assertEquals(null, DreamEPGConnection.getInstance().loadDeviceInfo());
		step.showConnectionResult(false, false);
		return dialogMessage(2000);
	}

	@Test
	public void finishClosesTheWizard() {
		WizardActivityMaterial wizard = openWizard();
		// restartNeeded is static, so it is set to a known value here before the wizard continues
		// without a receiver.
		PluginInstallStep.restartNeeded = false;
		wizard.continueWithoutReceiver();
		assertTrue(step(wizard) instanceof MaterialPluginInstallStep);
		next(wizard);
		assertTrue(wizard.isFinishing());
	}
}
