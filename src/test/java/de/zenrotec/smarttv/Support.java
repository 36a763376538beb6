/*
 * Static helpers the wizard tests share: pointAt writes the Receiver's web and SSH settings into
 * the app's PreferenceStore, and waitFor pumps Robolectric's paused main looper while background
 * threads finish, with dialogMessage and openWizard built on it. Tests call pointAt before opening
 * the wizard, since the steps read these preferences when they load. endSearch runs after each
 * test because the scan's cancel flag is static and shared across tests.
 */
package de.zenrotec.smarttv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;


import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.notifications.PreferenceStore;
import de.zenrotec.smarttv.notifications.WizardActivityMaterial;
import de.zenrotec.smarttv.notifications.wizard.install.WebInterfaceWizardStep;

import enigma2.Receiver;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests: the app's preferences pointed at the receiver stand-in, waiting, dialogs. */
final class Support {
	private Support() {
	}

	static PreferenceStore preferences() {
		return PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Points the app's web interface and SSH settings at the stand-in. */
	static Receiver pointAt(Receiver receiver) {
		PreferenceStore p = preferences();
		p.putString("edittext_host_internal", "127.0.0.1");
		// port() reads the bound port, so a Receiver whose webPort is 0 gets a free port the
		// system chose; start() must run before pointAt.
		p.putString("edittext_port_internal", String.valueOf(receiver.port()));
		p.putBoolean("check_https_internal", receiver.https);
		p.putBoolean("check_useauthentication_internal", receiver.webUser != null);
		p.putString("edittext_user_internal", receiver.webUser == null ? "" : receiver.webUser);
		p.putString("edittext_password_internal", receiver.webPassword == null ? "" : receiver.webPassword);
		p.putString("edittext_password_ftp", receiver.sshPassword);
		// Clears any session_token that a former connection stored.
		p.putString("session_token", "");
		return receiver;
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	static void waitFor(String what, long millis, BooleanSupplier condition) {
		// Wall-clock deadline: with millis 10000 the loop fails once more than ten seconds have
		// passed, checking about every 50 ms.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Robolectric's main looper is paused, so callbacks posted from background tasks run
			// only when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is checked before the deadline, so a condition met on the final pass
			// still counts.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// null when the dialog has no such view, such as a dialog without a message.
		return view == null ? null : view.getText().toString();
	}

	/** The message of the newest dialog showing, once there is one with a message. */
	static String dialogMessage(long millis) {
		waitFor("a dialog", millis, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Progress dialogs are excluded so that one shown while work runs is not taken for the
			// result dialog.
			return d != null && d.isShowing() && text(d, android.R.id.message) != null && !(d instanceof android.app.ProgressDialog);
		});
		// Reads the newest dialog again; it is the one that met the condition unless another
		// opened in between.
		return text(ShadowDialog.getLatestDialog(), android.R.id.message);
	}

	/**
	 * Opens the wizard as the app does and waits until its scan found the receiver in the second
	 * network namespace, so that no late discovery reaches a later test.
	 */
	static WizardActivityMaterial openWizard() {
		WizardActivityMaterial wizard = Robolectric.buildActivity(WizardActivityMaterial.class).setup().get();
		View view = step(wizard).getView();
		// Ends the wait on whichever the scan gives first: a host starting with 10. in the field,
		// or a second entry in the device spinner.
		waitFor("the discovery", 10000, () -> ((TextView) view.findViewById(R.id.editTextWizardServer)).getText().toString().startsWith("10.")
				|| ((Spinner) view.findViewById(R.id.spinner_devices)).getCount() > 1);
		return wizard;
	}

	/** Ends the wizard's scan, as Next does, so that the next test's scan need not wait for it. */
	static void endSearch() throws Exception {
		// searchCancelled is private and static, so reflection sets it for whatever step instance
		// is scanning.
		Field cancelled = WebInterfaceWizardStep.class.getDeclaredField("searchCancelled");
		cancelled.setAccessible(true);
		cancelled.set(null, true);
		// The pause gives the scan threads time to see the flag before the next test starts.
		Thread.sleep(200);
	}

	static Fragment step(WizardActivityMaterial wizard) {
		// The current step is the fragment in wizardContent, which changes as Next moves on.
		return wizard.getFragmentManager().findFragmentById(R.id.wizardContent);
	}

	static void next(WizardActivityMaterial wizard) {
		wizard.findViewById(R.id.buttonNext).performClick();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
