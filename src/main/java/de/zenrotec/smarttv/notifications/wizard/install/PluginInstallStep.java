/*
 * Wizard page that collects the receiver's login, installs the receiver plugin over SSH and
 * decides whether the wizard may move on. onViewCreated fills and wires the form and keeps the
 * view in a static field. onNext saves the credentials and starts InstallPluginTask, which checks,
 * downloads and installs the plugin off the UI thread and records the outcome in flags. Its
 * onPostExecute turns those flags into one dialog, or advances directly. Some dialog buttons start
 * WaitForRestartTask, which polls the receiver and advances once it answers again. Both tasks set
 * the static restartNeeded before advancing, and MaterialPluginInstallStep reads that flag.
 */
package de.zenrotec.smarttv.notifications.wizard.install;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.jcraft.jsch.Session;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.DreamEPGConnection;
import de.zenrotec.smarttv.model.DeviceInfo;
import de.zenrotec.smarttv.notifications.PreferenceStore;
import de.zenrotec.smarttv.notifications.Logger;
import de.zenrotec.smarttv.notifications.queue.NotificationMessage;
import de.zenrotec.smarttv.notifications.queue.NotificationPriority;
import de.zenrotec.smarttv.notifications.queue.NotificationQueue;
import de.zenrotec.smarttv.notifications.wizard.steps.WizardStep;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PluginInstallStep extends WizardStep implements PropertyChangeListener {

	private static CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<Object>();

	private static boolean manualSetup = false;
	/**
	 * Set to true just before either task calls nextStep, after a completed install or restart
	 * wait. MaterialPluginInstallStep reads it when the wizard finishes.
	 */
	public static boolean restartNeeded = false;
	private static boolean restartPending = false;
	/**
	 * Holds the last view passed to onViewCreated. onNext and the radio listeners find their
	 * widgets through it, and onNext skips saving credentials while it is null.
	 */
	private static View wizardView = null;

	/**
	 * The title is stored in the fragment arguments under "key", so it survives when the framework
	 * re-creates the fragment.
	 */
	public static PluginInstallStep newInstance(final String title) {

		final Bundle args = new Bundle();

		args.putString("key", title);

		final PluginInstallStep fragment = new PluginInstallStep();

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Runs the check and install in doInBackground and records the result in fields, which
	 * onPostExecute reads on the UI thread. The order of precedence there is: not installed,
	 * pluginNotAvailable, twoWebifs, pluginFound, otherwise advance.
	 */
	final class InstallPluginTask extends AsyncTask<Object, Void, Object> {

		private final DialogInterface dialog;
		private boolean installed = false;
		private boolean pluginFound = false;
		private final PluginInstallStep step;
		private boolean twoWebifs = false;
		private boolean pluginNotAvailable = false;

		public InstallPluginTask(final PluginInstallStep step, final DialogInterface dialog) {
			super();
			this.step = step;
			this.dialog = dialog;
		}

		@Override
		protected Object doInBackground(final Object[] params) {
			// The returned Boolean or null is ignored by onPostExecute, which works only from the
			// fields.
			return installPlugin();
		}

		private Boolean installPlugin() {

			// If the plugin already answers on the stored internal host, no SSH session is opened.
			// installed is true and every other flag stays false, so onPostExecute advances the
			// wizard at once.
			if (Logger.getInstance(PluginInstallStep.getWizardActivity()).isPluginReachable(PreferenceStore.getInstance(PluginInstallStep.getWizardActivity()).getString("edittext_host_internal", ""))) {
				installed = true;
				return null;
			}

			// Declared outside the try so the finally block can disconnect it on every return
			// path.
			Session session = null;

			try {

				session = DreamEPGConnection.getInstance().openSession();

				// A null session means the connection failed. installed stays false, so
				// onPostExecute shows the error dialog, picking its text from the connection's
				// errorMessage.
				if (session == null) {
					installed = false;
					return null;
				} else {
					// The flag is cleared before use, so only this one run removes the package
					// through both package managers and deletes the plugin directory before the
					// presence check.
					if (Logger.forceReinstall) {
						Logger.forceReinstall = false;
						DreamEPGConnection.getInstance().executeCommand("opkg remove enigma2-dreamnotifications", session);
						DreamEPGConnection.getInstance().executeCommand("ipkg remove enigma2-dreamnotifications", session);
						DreamEPGConnection.getInstance().executeCommand("rm -R /usr/lib/enigma2/python/Plugins/Extensions/DreamNotifications/", session);
					}
					// The compiled plugin.pyo is detected by searching the command's stored output
					// for the file name, not by the command's return value.
					DreamEPGConnection.getInstance().executeCommand("ls /usr/lib/enigma2/python/Plugins/Extensions/DreamNotifications/plugin.pyo", session);
					final boolean plugin = DreamEPGConnection.getInstance().getLastOutput().contains("plugin.pyo");

					if (plugin) {
						// test if there are two Webifs and warn the user not to use the plugin then
						DreamEPGConnection.getInstance().executeCommand("ls /usr/lib/enigma2/python/Plugins/Extensions/OpenWebif/plugin.pyo", session);
						boolean openwebif = DreamEPGConnection.getInstance().getLastOutput().contains("plugin.pyo");

						DreamEPGConnection.getInstance().executeCommand("ls /usr/lib/enigma2/python/Plugins/Extensions/WebInterface/plugin.pyo", session);
						boolean enigma2webif = DreamEPGConnection.getInstance().getLastOutput().contains("plugin.pyo");

						// Both web interfaces on disk count as two web interfaces only if the
						// device also reports a webifVersion containing "owif" in any case. For
						// example, a version of "OWIF 1.2" sets twoWebifs.
						if (openwebif && enigma2webif) {

							final DeviceInfo deviceInfo = DreamEPGConnection.getInstance().getDeviceInfo();

							if (deviceInfo != null && deviceInfo.webifVersion != null && deviceInfo.webifVersion.toLowerCase().contains("owif")) {
								twoWebifs = true;
							}

						}

						// With no second web interface, pluginNotAvailable is set, so the dialog
						// offering a GUI restart is shown. With twoWebifs set, the
						// two-web-interfaces warning is shown instead.
						if (!twoWebifs)
							pluginNotAvailable = true;

						installed = true;

						return true;
					}

					// Only the uncompiled plugin.py is present. This path sets only pluginFound
					// and returns, and installed keeps its initial false value.
					DreamEPGConnection.getInstance().executeCommand("ls /usr/lib/enigma2/python/Plugins/Extensions/DreamNotifications/plugin.py", session);
					final boolean pluginpy = DreamEPGConnection.getInstance().getLastOutput().contains("plugin.py");

					if (pluginpy) {
						pluginFound = true;
						return true;
					}

				}

				// Removing an old copy first means wget saves the download under the plain file
				// name that the install commands use, not under a numbered variant.
				DreamEPGConnection.getInstance().executeCommand("rm /tmp/enigma2-dreamnotifications.ipk", session);

				boolean success = DreamEPGConnection.getInstance().executeCommand(
						"wget --directory-prefix=/tmp https://tvapp.example/enigma2-dreamnotifications.ipk"
						, session);

				// The old package is removed with its result ignored. The opkg install is then
				// checked by looking for plugin.py. If that file is missing, ipkg is tried and the
				// file is checked again, and a second miss sets success to false.
				if (success) {
					DreamEPGConnection.getInstance().executeCommand("opkg" + " remove enigma2-dreamnotifications", session);

					success = DreamEPGConnection.getInstance()
							.executeCommand("opkg" + " install /tmp/enigma2-dreamnotifications.ipk", session);

					DreamEPGConnection.getInstance().executeCommand("ls /usr/lib/enigma2/python/Plugins/Extensions/DreamNotifications/plugin.py", session);
					final boolean pluginpy = DreamEPGConnection.getInstance().getLastOutput().contains("plugin.py");

					if (!pluginpy) {
						success = DreamEPGConnection.getInstance().executeCommand("ipkg" + " install /tmp/enigma2-dreamnotifications.ipk", session);

						DreamEPGConnection.getInstance().executeCommand("ls /usr/lib/enigma2/python/Plugins/Extensions/DreamNotifications/plugin.py", session);
						final boolean pluginpy2 = DreamEPGConnection.getInstance().getLastOutput().contains("plugin.py");

						if (!pluginpy2) {
							success = false;
						}
					}

					// The zip fallback creates the plugin directory and unpacks the archive into
					// it. From here on, success reflects only the unzip command.
					if (!success) {
						Logger.log("Trying fallback");

						DreamEPGConnection.getInstance().executeCommand("cd", session);
						DreamEPGConnection.getInstance().executeCommand("rm /tmp/enigma2-dreamnotifications.zip", session);
						DreamEPGConnection.getInstance().executeCommand(
								"wget --directory-prefix=/tmp https://tvapp.example/enigma2-dreamnotifications.zip"
								, session);
						DreamEPGConnection.getInstance().executeCommand("cd /tmp", session);
						DreamEPGConnection.getInstance().executeCommand("mkdir /usr/lib/enigma2/python/Plugins/Extensions/DreamNotifications/", session);
						success = DreamEPGConnection.getInstance()
								.executeCommand("unzip /tmp/enigma2-dreamnotifications.zip -d /usr/lib/enigma2/python/Plugins/Extensions/DreamNotifications/"
										, session);

						DreamEPGConnection.getInstance().executeCommand("rm /tmp/enigma2-dreamnotifications.zip", session);

					}

				}

				// Deleting the downloaded package is part of success, so a failing rm makes
				// installed false.
				if (success) {
					success = DreamEPGConnection.getInstance()
							.executeCommand("rm /tmp/enigma2-dreamnotifications.ipk"
									, session);
				}

				// After a successful install, pluginFound is set only when plugin.pyo is absent,
				// which leads to the restart-GUI dialog. If plugin.pyo is present, pluginFound is
				// false and, unless another flag is set, the wizard advances directly.
				if (success) {
					DreamEPGConnection.getInstance().executeCommand("ls /usr/lib/enigma2/python/Plugins/Extensions/DreamNotifications/plugin.pyo", session);
					final boolean pyo = DreamEPGConnection.getInstance().getLastOutput().contains("plugin.pyo");

					if (pyo) {

						pluginFound = false;

					} else {
						pluginFound = true;
					}

					DreamEPGConnection.getInstance().setLastOutput("");
				}

				{
					// test if there are two Webifs and warn the user not to use the plugin then
					DreamEPGConnection.getInstance().executeCommand("ls /usr/lib/enigma2/python/Plugins/Extensions/OpenWebif/plugin.pyo", session);
					// The web-interface check runs again on the install path, whether or not the
					// install succeeded. The rule is the same as above, but pluginNotAvailable is
					// never set here.
					boolean openwebif = DreamEPGConnection.getInstance().getLastOutput().contains("plugin.pyo");

					DreamEPGConnection.getInstance().executeCommand("ls /usr/lib/enigma2/python/Plugins/Extensions/WebInterface/plugin.pyo", session);
					boolean enigma2webif = DreamEPGConnection.getInstance().getLastOutput().contains("plugin.pyo");

					if (openwebif && enigma2webif) {

						final DeviceInfo deviceInfo = DreamEPGConnection.getInstance().getDeviceInfo();

						if (deviceInfo != null && deviceInfo.webifVersion != null && deviceInfo.webifVersion.toLowerCase().contains("owif")) {
							twoWebifs = true;
						}

					}

				}

				// installed mirrors the final success value. The returned null is unused.
				installed = success;
				return null;

			} finally {

				// Runs for the early returns as well, so the session is always closed once it is
				// open.
				if (session != null)
					session.disconnect();

			}
		}

		/**
		 * Picks exactly one outcome from the flags set in the background. Exceptions from
		 * dismissing or showing dialogs are swallowed, so a closed activity window does not crash
		 * the task.
		 */
		@Override
		protected void onPostExecute(final Object result) {

			try {

				if (dialog != null)
					dialog.dismiss();

			} catch (final Exception e) {
			}

			// Holds a code such as "PORT" or "AUTH" left by the connection, which selects the
			// error message. Anything else, including null, gets the generic message.
			final String errorCode = DreamEPGConnection.getInstance().errorMessage;

			if (!installed) {
				final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(PluginInstallStep.getWizardActivity(),
						android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
				dlgAlert.setTitle(R.string.install_error);
				if (errorCode != null && "PORT".equals(errorCode)) {
					dlgAlert.setMessage(R.string.install_error_port);
				} else if (errorCode != null && "AUTH".equals(errorCode)) {
					dlgAlert.setMessage(R.string.install_error_auth);
				} else {
					dlgAlert.setMessage(PluginInstallStep.getWizardActivity().getString(R.string.install_error_unknown) + " ");
				}
				dlgAlert.setPositiveButton(R.string.close, null);
				final AlertDialog alert = dlgAlert.create();
				try {
					alert.show();
				} catch (final Exception e) {
				}
			} else if (pluginNotAvailable) {
				final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(PluginInstallStep.getWizardActivity(),
						android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
				dlgAlert.setTitle(R.string.install_finished);
				dlgAlert.setMessage(R.string.install_pluginnotavailable);

				// "Restart GUI" first queues a restart notification for the receiver and then
				// waits. The OK button below skips the notification but still runs the same wait.
				dlgAlert.setNegativeButton(R.string.restart_gui, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {

						NotificationQueue.getInstance(PluginInstallStep.getWizardActivity()).add(
								new NotificationMessage("Restart GUI", NotificationPriority.Level.NORMAL_BEFORE));

						final Activity activity = PluginInstallStep.getWizardActivity();
						Logger.getInstance(PluginInstallStep.getWizardActivity());
						final ProgressDialog dialog = Logger.showProgressDialog(R.string.please_wait,
								R.string.wait_for_restart, PluginInstallStep.getWizardActivity());

						// step.new is needed because WaitForRestartTask is an inner class and
						// needs an enclosing PluginInstallStep instance.
						step.new WaitForRestartTask(activity, step, dialog).execute();
					}
				});

				dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {

						final Activity activity = PluginInstallStep.getWizardActivity();
						Logger.getInstance(PluginInstallStep.getWizardActivity());
						final ProgressDialog dialog = Logger.showProgressDialog(R.string.please_wait,
								R.string.wait_for_restart, PluginInstallStep.getWizardActivity());

						step.new WaitForRestartTask(activity, step, dialog).execute();
					}
				});

				final AlertDialog alert = dlgAlert.create();
				try {
					alert.show();
				} catch (final Exception e) {
				}
			} else if (twoWebifs) {
				final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(PluginInstallStep.getWizardActivity(),
						android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
				dlgAlert.setTitle(R.string.install_finished);
				dlgAlert.setMessage(R.string.install_twowebifs);
				dlgAlert.setPositiveButton(R.string.close, null);
				final AlertDialog alert = dlgAlert.create();
				try {
					alert.show();
				} catch (final Exception e) {
				}
			} else if (pluginFound) {
				final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(PluginInstallStep.getWizardActivity(),
						android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
				dlgAlert.setTitle(R.string.install_finished);
				dlgAlert.setMessage(R.string.install_restartgui);
				dlgAlert.setNegativeButton(R.string.restart_gui, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						NotificationQueue.getInstance(PluginInstallStep.getWizardActivity()).add(
								new NotificationMessage("Restart GUI", NotificationPriority.Level.NORMAL_BEFORE));

						final Activity activity = PluginInstallStep.getWizardActivity();
						Logger.getInstance(PluginInstallStep.getWizardActivity());
						final ProgressDialog dialog = Logger.showProgressDialog(R.string.please_wait,
								R.string.wait_for_restart, PluginInstallStep.getWizardActivity());

						step.new WaitForRestartTask(activity, step, dialog).execute();
					}
				});

				dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						final Activity activity = PluginInstallStep.getWizardActivity();
						Logger.getInstance(PluginInstallStep.getWizardActivity());
						final ProgressDialog dialog = Logger.showProgressDialog(R.string.please_wait,
								R.string.wait_for_restart, PluginInstallStep.getWizardActivity());

						step.new WaitForRestartTask(activity, step, dialog).execute();
					}

				});

				final AlertDialog alert = dlgAlert.create();
				try {
					alert.show();
				} catch (final Exception e) {
				}
			} else {
				// Reached when the install worked and no flag asks for attention, for example when
				// the plugin was already reachable.
				restartNeeded = true;
				PluginInstallStep.getWizard().nextStep();
			}
		}

	}

	/**
	 * Waits for the receiver to come back after a restart and advances the wizard only once both
	 * the device info and the plugin respond.
	 */
	final class WaitForRestartTask extends AsyncTask<Object, Void, Object> {

		private final Activity activity;
		private final DialogInterface dialog;
		private boolean connected = false;
		private boolean hostReachable = false;
		private final PluginInstallStep step;

		public WaitForRestartTask(final Activity activity, final PluginInstallStep step, final DialogInterface dialog) {
			super();
			this.step = step;
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		protected Object doInBackground(final Object[] params) {
			return waitForConnection();

		}

		/**
		 * Two phases, each of at most 60 one-second sleeps. The first loads device info and also
		 * sleeps once after a success. The second polls plugin reachability. For example, if info
		 * arrives on the third try, three seconds pass before the second phase, so the worst case
		 * is about 120 seconds plus call time.
		 */
		private Boolean waitForConnection() {
			int seconds = 60;
			DeviceInfo info = null;
			while (info == null && seconds > 0) {
				info = DreamEPGConnection.getInstance().loadDeviceInfo();
				try {
					Thread.sleep(1000);
				} catch (final InterruptedException e) {
				}
				seconds--;
			}
			seconds = 60;
			while (seconds > 0 && !Logger.getInstance(PluginInstallStep.getWizardActivity()).isPluginReachable(PreferenceStore.getInstance(PluginInstallStep.getWizardActivity()).getString("edittext_host_internal", ""))) {
				try {
					Thread.sleep(1000);
				} catch (final InterruptedException e) {
				}
				seconds--;
			}

			// The plugin is checked once more, because the second loop may have run out of time.
			// Without device info, hostReachable stays false.
			connected = info != null;
			if (connected) {
				hostReachable = Logger.getInstance(PluginInstallStep.getWizardActivity()).isPluginReachable(PreferenceStore.getInstance(PluginInstallStep.getWizardActivity()).getString("edittext_host_internal", ""));
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Object result) {

			try {

				if (dialog != null)
					dialog.dismiss();

			} catch (final Exception e) {
			}

			// If either check failed, only the progress dialog closes and the user stays on this
			// step with no message.
			final boolean success = connected && hostReachable;
			if (success) {
				restartNeeded = true;
				PluginInstallStep.getWizard().nextStep();
			}
		}

	}

	@Override
	public int getLayoutId() {
		return R.layout.wizard_03_plugininstallation;
	}

	/**
	 * Saves the trimmed user name and the untrimmed password under the FTP preference keys before
	 * starting the install. Returning false leaves advancing to the tasks, which call nextStep
	 * themselves.
	 */
	@Override
	public boolean onNext() {

		if (wizardView != null) {

			final EditText pw = (EditText) wizardView.findViewById(R.id.editTextWizardPassword);
			final EditText user = (EditText) wizardView.findViewById(R.id.editTextWizardUser);

			PreferenceStore.getInstance(PluginInstallStep.getWizardActivity()).putString("edittext_user_ftp", user.getText().toString().trim());
			PreferenceStore.getInstance(PluginInstallStep.getWizardActivity()).putString("edittext_password_ftp", pw.getText().toString());

		}

		final Activity activity = PluginInstallStep.getWizardActivity();
		Logger.getInstance(activity);
		final ProgressDialog dialog = Logger.showProgressDialog(R.string.please_wait,
				R.string.installing_plugin, PluginInstallStep.getWizardActivity());

		new InstallPluginTask(this, dialog).execute();

		return false;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent pce) {
	}

	/**
	 * Stores the view for onNext and the radio listeners, sizes the password field, pre-fills both
	 * fields, wires the auto/manual toggle and links the manual-setup button to a help page.
	 */
	@Override
	public void onViewCreated(final View view) {

		wizardView = view;

		final int width = getScreenWidth();

		final EditText pw = (EditText) view.findViewById(R.id.editTextWizardPassword);
		final EditText user = (EditText) view.findViewById(R.id.editTextWizardUser);

		final ViewGroup.LayoutParams layoutParams = pw.getLayoutParams();
		// Half the screen width, truncated. For example, 1921 pixels gives 960.5, which becomes
		// 960.
		layoutParams.width = Double.valueOf(width * 0.5d).intValue();
		pw.invalidate();
		
		// The user name defaults to "root". The password falls back to the internal password
		// preference and then to an empty string.
		user.setText(PreferenceStore.getInstance(PluginInstallStep.getWizardActivity()).getString("edittext_user_ftp", "root"));
		pw.setText(PreferenceStore.getInstance(PluginInstallStep.getWizardActivity()).getString("edittext_password_ftp", PreferenceStore.getInstance(PluginInstallStep.getWizardActivity()).getString("edittext_password_internal", "")));
		pw.requestFocus();

		final RadioButton buttonDefault = (RadioButton) view.findViewById(R.id.radioButtonDefault);
		final RadioButton buttonManual = (RadioButton) view.findViewById(R.id.radioButtonManual);

		// This listener and the one for the manual button write opposite visibilities, so
		// whichever of them fires last sets the layout shown.
		buttonDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean buttonDefaultChecked) {
				wizardView.findViewById(R.id.gridLayoutAuto).setVisibility(buttonDefaultChecked ? View.VISIBLE : View.GONE);
				wizardView.findViewById(R.id.textViewAutoMsg).setVisibility(buttonDefaultChecked ? View.VISIBLE : View.GONE);
				wizardView.findViewById(R.id.gridLayoutManual).setVisibility(buttonDefaultChecked ? View.GONE : View.VISIBLE);
			}
		});

		buttonManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean buttonManualChecked) {
				wizardView.findViewById(R.id.gridLayoutAuto).setVisibility(buttonManualChecked ? View.GONE : View.VISIBLE);
				wizardView.findViewById(R.id.textViewAutoMsg).setVisibility(buttonManualChecked ? View.GONE : View.VISIBLE);
				wizardView.findViewById(R.id.gridLayoutManual).setVisibility(buttonManualChecked ? View.VISIBLE : View.GONE);
			}
		});

		final Button buttonManualSetup = (Button) view.findViewById(R.id.buttonManualSetup);
		buttonManualSetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				try {

					String link = "https://tvapp.example/index.php/dn-install-de-01";
					final String lang = PreferenceStore.getInstance(getWizardActivity()).getString("language_id", "");
					// The German page is used unless language_id is exactly "en".
					if ("en".equals(lang)) {
						link = "https://tvapp.example/index.php/dn-install-en-01";
					}

					final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					getWizardActivity().startActivity(browserIntent);

				} catch (final Exception e1) {

					Logger.log("Exception: " + e1.getMessage());

				}
			}
		});

	}
}
