/*
 * Runs the wizard page where the user enters the receiver's web interface host, port, HTTPS and
 * login settings, and can search the local subnet for receivers. When the step is shown, a
 * DeviceSearchTask probes addresses in the background and announces each match as a
 * NETWORK_DEVICE_DISCOVERED event on the Logger property-change bus; propertyChange turns these
 * events into a filled host field or, from two hosts on, a spinner. onNext writes the form into
 * PreferenceStore, cancels the search and starts ConnectTask, whose outcome reaches
 * showConnectionResult. Views and search state sit in static fields, so onViewCreated must run
 * before onNext, onStepShown or propertyChange touch the views.
 */
package de.zenrotec.smarttv.notifications.wizard.install;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.DreamEPGConnection;
import de.zenrotec.smarttv.model.DeviceInfo;
import de.zenrotec.smarttv.notifications.PreferenceStore;
import de.zenrotec.smarttv.notifications.WizardActivityMaterial;
import de.zenrotec.smarttv.notifications.Logger;
import de.zenrotec.smarttv.notifications.wizard.steps.WizardStep;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Listens on the Logger bus only between onViewCreated, which registers it, and onDestroyView,
 * which removes it.
 */
public final class WebInterfaceWizardStep extends WizardStep implements PropertyChangeListener {

	/**
	 * Static so the search task and event callbacks can reach the views; onViewCreated replaces it
	 * with each new view.
	 */
	private static View rootView = null;
	/**
	 * True while a search runs; onStepShown starts a new search only when this is false, and
	 * onNext and DeviceSearchTask.onPostExecute clear it.
	 */
	static boolean searching = false;
	/**
	 * findDevices checks this between addresses, so setting it ends the scan at the next address
	 * rather than during a probe.
	 */
	private static boolean searchCancelled = false;
	/**
	 * Kept so onNext can cancel a running search; DeviceSearchTask.onPostExecute clears it.
	 */
	static AsyncTask<String, Void, Boolean> searchTask = null;
	/**
	 * Synchronized because search events can arrive on the background thread while the UI runnable
	 * reads the list; the spinner adapter also reads this same list.
	 */
	private List<String> discoveredDevices = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Set once a second device makes the spinner replace the host field; onNext then reads the
	 * host from the spinner selection instead of the text field.
	 */
	private static boolean useSpinner = false;
	private ConnectTask connectTask = null;

	/**
	 * Remembers whether the trimmed host text is empty, so a visibility event fires only when that
	 * state flips.
	 */
	private boolean hostEmpty = true;

	/**
	 * Puts the step key in the fragment arguments, which Android keeps when it recreates the
	 * fragment.
	 */
	public static WebInterfaceWizardStep newInstance(final String pKey) {
		final Bundle args = new Bundle();
		args.putString("key", pKey);
		final WebInterfaceWizardStep fragment = new WebInterfaceWizardStep();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns false on every path; moving on is left to showConnectionResult, which runs after
	 * ConnectTask finishes.
	 */
	@Override
	public boolean onNext() {
		// Puts the shared wizard button back to its enabled autodetect state, since a search may
		// have left it disabled with the searching title.
		WebInterfaceWizardStep.searching = false;
		Logger.getInstance(getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_STATE", Boolean.TRUE);
		Logger.getInstance(getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_TITLE", getWizardActivity().getString(R.string.autodetect));
		final EditText hostText = (EditText) WebInterfaceWizardStep.rootView.findViewById(R.id.editTextWizardServer);
		final EditText passText = (EditText) WebInterfaceWizardStep.rootView.findViewById(R.id.editTextWizardPassword);
		final EditText portText = (EditText) WebInterfaceWizardStep.rootView.findViewById(R.id.editTextWizardPort);
		final EditText userText = (EditText) WebInterfaceWizardStep.rootView.findViewById(R.id.editTextWizardUser);
		final CheckBox checkHTTPS = (CheckBox) WebInterfaceWizardStep.rootView.findViewById(R.id.checkBoxWizardHTTPS);
		final CheckBox checkLogin = (CheckBox) WebInterfaceWizardStep.rootView.findViewById(R.id.checkBoxWizardLogin);

		final Spinner spinner = (Spinner) WebInterfaceWizardStep.rootView.findViewById(R.id.spinner_devices);

		// With the spinner shown, the host comes from the selected item; a missing or blank
		// selection keeps the previously stored host, and the empty-host check below is skipped.
		if (WebInterfaceWizardStep.useSpinner) {
			try {
				final String ip = (String) spinner.getSelectedItem();
				if (ip != null && ip.trim().length() > 0) {
					PreferenceStore.getInstance(getWizardActivity()).putString("edittext_host_internal", ip);
				}
			} catch (Exception e) {
			}
		} else {
			// An empty host shows a dialog and returns before anything is stored or a connection
			// is tried.
			if (hostText.getText().toString().trim().length() == 0) {
				Logger.getInstance(getWizardActivity());
				Logger.showDialog(R.string.host_empty_title, R.string.host_empty_msg, getWizardActivity());
				return false;
			} else {
				PreferenceStore.getInstance(getWizardActivity()).putString("edittext_host_internal", hostText.getText().toString().trim());
			}
		}

		// The port is stored as typed, trimmed, with no numeric check.
		PreferenceStore.getInstance(getWizardActivity()).putString("edittext_port_internal", portText.getText().toString().trim());

		// User and password are saved only when login is checked, so unchecking keeps the old
		// stored values; the password is not trimmed, keeping any spaces.
		if (checkLogin.isChecked()) {
			PreferenceStore.getInstance(getWizardActivity()).putString("edittext_user_internal", userText.getText().toString().trim());
			PreferenceStore.getInstance(getWizardActivity()).putString("edittext_password_internal", passText.getText().toString());
			passText.requestFocus();
		}

		PreferenceStore.getInstance(getWizardActivity()).putBoolean("check_https_internal", checkHTTPS.isChecked());
		PreferenceStore.getInstance(getWizardActivity()).putBoolean("check_useauthentication_internal", checkLogin.isChecked());

		// Cancels the search before connecting; the flag also makes the findDevices loop stop at
		// its next address.
		if (WebInterfaceWizardStep.searchTask != null) {
			WebInterfaceWizardStep.searchTask.cancel(true);
			WebInterfaceWizardStep.searchCancelled = true;
			WebInterfaceWizardStep.searching = false;
		}

		final Activity activity = getWizardActivity();
		Logger.getInstance(getWizardActivity());
		// The progress dialog is handed to ConnectTask, which dismisses it when the connection
		// check ends.
		final ProgressDialog connectProgress = Logger.showProgressDialog(R.string.please_wait, R.string.check_connection, getWizardActivity());
		connectTask = new ConnectTask(activity, this, connectProgress);
		connectTask.execute();

		return false;
	}

	/**
	 * Called from ConnectTask.onPostExecute on the UI thread. On success it records the host and
	 * picks the next wizard path from pReceiverFound; on failure it turns
	 * DreamEPGConnection.errorMessage into a readable message and shows it in a dialog.
	 */
	public void showConnectionResult(final boolean pConnected, final boolean pReceiverFound) {
		if (pConnected) {
			// Store the connected host as the known device
			String host = PreferenceStore.getInstance(getWizardActivity()).getString("edittext_host_internal", "");
			PreferenceStore.getInstance().putString("DEVICES", host);

			// The receiver result also sets PluginInstallStep.restartNeeded, true only when a
			// receiver was found.
			if (pReceiverFound) {
				PluginInstallStep.restartNeeded = true;
				WizardActivityMaterial.getInstance().continueAfterReceiverFound();
			} else {
				PluginInstallStep.restartNeeded = false;
				WizardActivityMaterial.getInstance().continueWithoutReceiver();
			}
		} else {

			String msg = "";

			// Tests run on the upper-cased message in this order and the first match wins. For
			// example, "HTTP 401/Unauthorized" contains "401/", so it gives check_user_password
			// when authentication is on and check_user_password_needlogin when it is off.
			if (DreamEPGConnection.getInstance().errorMessage != null) {
				if (DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("403/")) {
					msg = getWizardActivity().getString(R.string.server_forbidden);
				} else if (DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("401/")) {
					if (PreferenceStore.getInstance(getWizardActivity()).getBoolean("check_useauthentication_internal", false)) {
						msg = getWizardActivity().getString(R.string.check_user_password);
					} else {
						msg = getWizardActivity().getString(R.string.check_user_password_needlogin);
					}
				} else if (DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("412/")) {
					msg = getWizardActivity().getString(R.string.check_user_password_token);
				} else if (DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("SSLHANDSHAKE")) {
					msg = getWizardActivity().getString(R.string.server_msg_ssl);
				} else if (DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("UNKNOWNHOSTEXCEPTION")) {
					msg = getWizardActivity().getString(R.string.server_unknownhost_msg);
				} else if (DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("EHOSTUNREACH") || DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("NULLPOINTEREXCEPTION")) {
					msg = getWizardActivity().getString(R.string.server_unreachable_msg);
				} else if (DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("EOFEXCEPTION") || DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("ECONNREFUSED")) {
					msg = getWizardActivity().getString(R.string.server_msg_https);
				} else if (DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("FILENOTFOUNDEXCEPTION")) {
					if (PreferenceStore.getInstance(getWizardActivity()).getBoolean("check_useauthentication_internal", false)) {
						msg = getWizardActivity().getString(R.string.check_user_password);
					} else {
						msg = getWizardActivity().getString(R.string.check_user_password_needlogin);
					}
				} else if (DreamEPGConnection.getInstance().errorMessage.toUpperCase().contains("SOCKETTIMEOUTEXCEPTION")) {
					msg = getWizardActivity().getString(R.string.server_unreachable_port_msg);
				} else if (DreamEPGConnection.getInstance().errorMessage.toUpperCase().equals("UNKNOWN")) {
					msg = getWizardActivity().getString(R.string.server_unreachable_msg);
				} else {
					// Any unmatched error falls back to the generic hint followed by the raw
					// message.
					msg = Logger.formatMessage(getWizardActivity(), getWizardActivity().getString(R.string.please_check_data) + " " + DreamEPGConnection.getInstance().errorMessage);
				}
			} else
				msg = Logger.formatMessage(getWizardActivity(), getWizardActivity().getString(R.string.please_check_data) + " " + DreamEPGConnection.getInstance().errorMessage);

			// An underscore in the stored host replaces whatever message was chosen above.
			if (PreferenceStore.getInstance(getWizardActivity()).getString("edittext_host_internal", "").contains("_")) {
				msg = getWizardActivity().getString(R.string.underscore_not_allowed);
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(getWizardActivity(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
			alert.setTitle(R.string.connection_failed_msg);
			alert.setMessage(msg);
			// A final copy so the support listener can include the text the user saw.
			final String errorText = msg;

			alert.setPositiveButton(R.string.close, null);
			// Details shows the raw device-info error and error message; from there the user can
			// send both, plus the shown text and the result flag, to support.
			alert.setNegativeButton("Details", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					AlertDialog.Builder detailsDialog = new AlertDialog.Builder(getWizardActivity(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
					detailsDialog.setTitle(getWizardActivity().getString(R.string.connection_failed_msg) + " Details:");
					detailsDialog.setMessage(DreamEPGConnection.getInstance().deviceInfoError + " " + DreamEPGConnection.getInstance().errorMessage);
					detailsDialog.setPositiveButton(R.string.close, null);

					detailsDialog.setNegativeButton(R.string.send_to_support, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Logger.getInstance(getWizardActivity());
							Logger.sendToSupport("Result: " + pConnected + " \nDevice Error: " + DreamEPGConnection.getInstance().deviceInfoError + "\n" + errorText + "\n" + DreamEPGConnection.getInstance().errorMessage);
						}
					});
					AlertDialog alertDialog = detailsDialog.create();
					// A failure to show the details dialog is ignored.
					try {
						alertDialog.show();
					} catch (Exception e) {

					}
				}
			});
			AlertDialog alertDialog = alert.create();
			// A failure to show the result dialog is ignored.
			try {
				alertDialog.show();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Runs for each new view: resets the static search state, sizes the fields to the screen,
	 * registers for bus events, loads stored settings and wires the listeners.
	 */
	@Override
	public void onViewCreated(final View pRootView) {
		rootView = pRootView;
		hostEmpty = true;
		WebInterfaceWizardStep.searching = false;
		WebInterfaceWizardStep.useSpinner = false;

		int screenWidth = getScreenWidth();
		final EditText hostText = (EditText) pRootView.findViewById(R.id.editTextWizardServer);
		final EditText passText = (EditText) pRootView.findViewById(R.id.editTextWizardPassword);

		Spinner spinner = (Spinner) pRootView.findViewById(R.id.spinner_devices);

		ViewGroup.LayoutParams params = spinner.getLayoutParams();
		// Fields scale with screen width; for a width of 1080 px, the spinner and host field get
		// 756 px and the password field gets 432 px.
		Double width = screenWidth * 0.7;
		params.width = width.intValue();

		params = hostText.getLayoutParams();
		params.width = width.intValue();
		hostText.invalidate();

		params = passText.getLayoutParams();
		width = screenWidth * 0.4;
		params.width = width.intValue();

		// Registered here and removed in onDestroyView, so discovery events reach only the view
		// that is live.
		Logger.getInstance(getWizardActivity()).addPropertyChangeListener(WebInterfaceWizardStep.this);

		final EditText portText = (EditText) pRootView.findViewById(R.id.editTextWizardPort);
		final EditText userText = (EditText) pRootView.findViewById(R.id.editTextWizardUser);
		final CheckBox checkHTTPS = (CheckBox) pRootView.findViewById(R.id.checkBoxWizardHTTPS);
		final CheckBox checkLogin = (CheckBox) pRootView.findViewById(R.id.checkBoxWizardLogin);

		hostText.setText(PreferenceStore.getInstance(getWizardActivity()).getString("edittext_host_internal", ""));
		// Defaults apply when nothing is stored yet: port 80, user root, empty host and password.
		portText.setText(PreferenceStore.getInstance(getWizardActivity()).getString("edittext_port_internal", "80"));
		userText.setText(PreferenceStore.getInstance(getWizardActivity()).getString("edittext_user_internal", "root"));
		passText.setText(PreferenceStore.getInstance(getWizardActivity()).getString("edittext_password_internal", ""));

		checkLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				WebInterfaceWizardStep.setAuthFieldsVisible(pRootView, isChecked);
				passText.requestFocus();
			}
		});
		// These enabled states are set again by setAuthFieldsVisible below, which also hides or
		// shows the fields.
		userText.setEnabled(PreferenceStore.getInstance(getWizardActivity()).getBoolean("check_useauthentication_internal", false));
		passText.setEnabled(PreferenceStore.getInstance(getWizardActivity()).getBoolean("check_useauthentication_internal", false));

		checkHTTPS.setChecked(PreferenceStore.getInstance(getWizardActivity()).getBoolean("check_https_internal", false));
		final boolean useAuth = PreferenceStore.getInstance(getWizardActivity()).getBoolean("check_useauthentication_internal", false);
		checkLogin.setChecked(useAuth);

		WebInterfaceWizardStep.setAuthFieldsVisible(pRootView, useAuth);

		// Switch between the default HTTP and HTTPS ports
		checkHTTPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Only the exact default port is swapped, 80 to 443 or back; a custom port such as
				// 8080 is left as is.
				if (isChecked && "80".equals(portText.getText().toString())) {
					portText.setText("443");
				} else if (!isChecked && "443".equals(portText.getText().toString())) {
					portText.setText("80");
				}
			}
		});

		final TextView textViewDesciption = (TextView) pRootView.findViewById(R.id.textViewDesciption);

		if (WizardActivityMaterial.getInstance().isInitialSetup()) {
			int stepNo = PreferenceStore.getInstance(getWizardActivity()).stepNumber;
		}

		textViewDesciption.setText(getAppContext().getString(R.string.web_interface_host_internal));

		// The host's initial empty state is sent once here; after that the text watcher sends only
		// changes.
		if (hostText.getText().toString().trim().length() == 0) {
			hostEmpty = true;
		} else {
			hostEmpty = false;
		}

		// The event value is true when the host is empty.
		Logger.getInstance(getActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_VISIBILITY", Boolean.valueOf(hostEmpty));

		hostText.addTextChangedListener(new TextWatcher() {

			// Fires only on a change of emptiness; typing "a" into an empty field sends one event
			// with false, and further characters send none.
			public void afterTextChanged(final Editable pS) {
				final boolean lastEmpty = hostEmpty;

				if (hostText.getText().toString().trim().length() == 0) {
					hostEmpty = true;
				} else {
					hostEmpty = false;
				}

				if (lastEmpty != hostEmpty) {
					Logger.getInstance(getActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_VISIBILITY", Boolean.valueOf(hostEmpty));
				}
			}

			public void beforeTextChanged(final CharSequence pS,
					final int pStart, final int pCount, final int pAfter) {
			}

			public void onTextChanged(final CharSequence pS, final int pStart,
					final int pBefore, final int pCount) {}
		});
	}

	/**
	 * Stops listening so events from a later search don't touch this view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.getInstance(getWizardActivity()).removePropertyChangeListener(WebInterfaceWizardStep.this);
	}

	// Service discovery support
	public void propertyChange(final PropertyChangeEvent pEvt) {
		// Only discovery events are handled here. They can arrive from the background search
		// thread, so all view work is posted to the UI thread.
		if ("NETWORK_DEVICE_DISCOVERED".equals(pEvt.getPropertyName())) {
			discoveredDevices.add((String) pEvt.getNewValue());
			if (discoveredDevices.size() > 0) {
				getWizardActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EditText hostText = (EditText) WebInterfaceWizardStep.rootView.findViewById(R.id.editTextWizardServer);
						EditText portText = (EditText) WebInterfaceWizardStep.rootView.findViewById(R.id.editTextWizardPort);

						// The first device fills the host field. From the second one on, the host
						// field is hidden and a spinner shows the list; a host typed earlier and
						// fired from onStepShown counts as the first entry.
						if (discoveredDevices.size() == 1) {
							hostText.setText(discoveredDevices.get(0));
							portText.requestFocus();
						} else {
							Spinner sp = (Spinner) WebInterfaceWizardStep.rootView.findViewById(R.id.spinner_devices);
							hostText.setVisibility(View.GONE);
							sp.setVisibility(View.VISIBLE);

							ArrayAdapter<String> adapter =
									new ArrayAdapter<String>(getWizardActivity(), android.R.layout.simple_spinner_dropdown_item, discoveredDevices);

							sp.setAdapter(adapter);

							WebInterfaceWizardStep.useSpinner = true;
						}
					}
				});
			}
		}
	}

	/**
	 * Shows and enables, or hides and disables, the user and password fields together with their
	 * labels.
	 */
	protected static void setAuthFieldsVisible(final View pRootView, final boolean pUseAuth) {
		final EditText userText = (EditText) pRootView.findViewById(R.id.editTextWizardUser);
		final EditText passText = (EditText) pRootView.findViewById(R.id.editTextWizardPassword);
		final TextView userLabel = (TextView) pRootView.findViewById(R.id.textViewUsername);
		final TextView passLabel = (TextView) pRootView.findViewById(R.id.textViewPassword);

		if (pUseAuth) {
			userText.setEnabled(true);
			passText.setEnabled(true);
			userText.setVisibility(View.VISIBLE);
			passText.setVisibility(View.VISIBLE);
			userLabel.setVisibility(View.VISIBLE);
			passLabel.setVisibility(View.VISIBLE);
		} else {
			userText.setEnabled(false);
			passText.setEnabled(false);
			userText.setVisibility(View.GONE);
			passText.setVisibility(View.GONE);
			userLabel.setVisibility(View.GONE);
			passLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Disables the wizard button, shows the searching title and starts a search unless one is
	 * already running; showing the step again during a search leaves that search running.
	 */
	@Override
	public void onStepShown() {
		super.onStepShown();
		Logger.getInstance(this.getActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_STATE", Boolean.FALSE);
		Logger.getInstance(getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_TITLE", getWizardActivity().getString(R.string.button_searching));

		if (!WebInterfaceWizardStep.searching) {
			WebInterfaceWizardStep.searching = true;
			WebInterfaceWizardStep.searchCancelled = false;
			discoveredDevices.clear();

			// Check if entered so far
			final EditText hostText = (EditText) WebInterfaceWizardStep.rootView.findViewById(R.id.editTextWizardServer);
			String value = hostText.getText().toString().trim();

			// A host already in the field is announced first, so it becomes the first entry in the
			// discovered list.
			if (value != null && value.length() > 0) {
				Logger.getInstance(getWizardActivity()).firePropertyChange("NETWORK_DEVICE_DISCOVERED", value);
			}

			// The task is kept in searchTask so onNext can cancel it.
			WebInterfaceWizardStep.searchTask = new DeviceSearchTask(this).execute();
		}
	}

	public static List<String> findDevices(final Activity pContext) {
		final List<String> result = new ArrayList<String>();

		String ip = WebInterfaceWizardStep.getLocalIpAddress();
		// With no usable local IPv4 address the scan is skipped and an empty list is returned.
		if (ip != null && ip.lastIndexOf(".") > 0) {
			ip = ip.substring(0, ip.lastIndexOf(".") + 1);

			for (int iTest = 1; iTest < 256; iTest++) {
				if (WebInterfaceWizardStep.searchCancelled)
					break;

				final String currTestHost = ip + iTest;
				Logger.log("Search device: " + currTestHost);
				try {
					final InetAddress currTestInet = InetAddress.getByName(currTestHost);
					if (currTestInet != null) {
						// Ping to fill the ARP table; the result itself is not used
						currTestInet.isReachable(50);
						// The MAC is read after the probe, so the ARP entry the probe produced can
						// be found.
						final String mac = WebInterfaceWizardStep.lookupMacAddress(currTestHost);
						Logger.log("Mac: " + mac);
						if (DreamEPGConnection.isDreamboxMac(mac)) {
							Logger.log("Receiver found: " + currTestHost);
							result.add(currTestHost);
							Logger.getInstance(pContext).firePropertyChange("NETWORK_DEVICE_DISCOVERED", currTestHost);
						}
					}
				} catch (final Exception ex) {
					Logger.log("Exception while searching devices: " + ex.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
	 * there is none or enumeration fails.
	 */
	private static String getLocalIpAddress() {
		try {
			for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				final NetworkInterface intf = en.nextElement();
				for (final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					final InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (final Exception ex) {
		}
		return null;
	}

	/**
	 * Looks the host up in the kernel ARP table, whose columns are IP address, HW type, flags, HW
	 * address, mask and device, so field 0 is the IP and field 3 the MAC. Returns null when the
	 * host isn't listed, the MAC doesn't match the pattern, or reading fails.
	 */
	private static String lookupMacAddress(final String pHost) {
		if (pHost == null) {
			return null;
		} else {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader("/proc/net/arp"));
				String line = null;
				while ((line = br.readLine()) != null) {
					final String[] splitted = line.split(" +");
					if (splitted != null && splitted.length >= 4) {
						// Basic sanity check
						final String device = splitted[0];
						if (pHost.equals(device)) {
							// Not the most robust way, but return if the mac is ok
							final String mac = splitted[3];
							// The pattern needs six two-character groups separated by colons; any
							// character counts in each position.
							if (mac.matches("..:..:..:..:..:..")) {
								br.close();
								return mac;
							} else {
								br.close();
								return null;
							}
						}
					}
				}
				br.close();
			} catch (final Exception ex) {
			} finally {
				// Closes the reader on every exit path; errors from this second close are ignored.
				try {
					br.close();
				} catch (final Exception ex) {
				}
			}
		}
		return null;
	}

	@Override
	public int getLayoutId() {
		return R.layout.wizard_02_webinterface;
	}

	/**
	 * Runs findDevices off the UI thread. onPostExecute re-enables the button and clears the
	 * search state so the next onStepShown can search again; a cancelled AsyncTask skips
	 * onPostExecute, which is why onNext clears the same flags itself.
	 */
	final class DeviceSearchTask extends AsyncTask<String, Void, Boolean> {

		private List<String> foundDevices;
		private WebInterfaceWizardStep owner;

		public DeviceSearchTask(final WebInterfaceWizardStep pOwner) {
			owner = pOwner;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			Logger.getInstance(WebInterfaceWizardStep.this.getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_STATE", Boolean.TRUE);
			Logger.getInstance(WebInterfaceWizardStep.this.getWizardActivity()).firePropertyChange("WIZARD_CHANGE_BUTTON_TITLE", WebInterfaceWizardStep.this.getWizardActivity().getString(R.string.autodetect));

			WebInterfaceWizardStep.searchTask = null;
			WebInterfaceWizardStep.searching = false;
		}

		@Override
		protected Boolean doInBackground(final String... pValue) {
			// Start asynch discovery
			foundDevices = WebInterfaceWizardStep.findDevices(owner.getWizardActivity());
			return null;
		}
	}

	/**
	 * Checks the connection off the UI thread, then hands the outcome to showConnectionResult and
	 * dismisses the progress dialog.
	 */
	final class ConnectTask extends AsyncTask<Void, Boolean, Boolean> {
		private final Activity activity;
		private final DialogInterface dialog;
		private boolean connected = false;
		private boolean receiverChecked = false;
		private final WebInterfaceWizardStep owner;

		public ConnectTask(final Activity pActivity, final WebInterfaceWizardStep pOwner, final DialogInterface pDialog) {
			owner = pOwner;
			this.activity = pActivity;
			this.dialog = pDialog;
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			// A null device info counts as a failed connection; otherwise its web interface
			// version and the MAC of its first valid interface are stored.
			DeviceInfo info = DreamEPGConnection.getInstance().loadDeviceInfo();
			if (info != null) {
				PreferenceStore.getInstance(activity).putString("webif", info.webifVersion);

				try {
					// Storing the MAC is optional; any error here is ignored so it can't turn a
					// working connection into a failure.
					if (info.getValidInterfaces().size() > 0) {
						PreferenceStore.getInstance().putString("MAC", info.getValidInterfaces().get(0).mac);
					}
				} catch (Exception e) {
				}
			}

			connected = info != null;

			if (connected) {
				// The receiver check runs only after a connection succeeds, against the stored
				// host.
				receiverChecked = Logger.getInstance(owner.getWizardActivity()).checkReceiver(PreferenceStore.getInstance(owner.getWizardActivity()).getString("edittext_host_internal", ""));
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			// The dialog is dismissed first, and any error while dismissing is ignored so the
			// result still reaches showConnectionResult.
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
			} catch (Exception e) {
			}

			// Uses the flags set in doInBackground, not the task's return value, which is null.
			owner.showConnectionResult(connected, receiverChecked);
		}
	}
}
