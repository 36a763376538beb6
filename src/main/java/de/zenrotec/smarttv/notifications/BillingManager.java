/*
 * Keeps one shared connection to the Play Store in-app billing service (API version 3) and uses it
 * to buy a single premium SKU and, once per instance, to restore it. The constructor starts the
 * binding. The connection callback then fills billingService, and only after that can buyPremium
 * open the store flow. A restored purchase is saved as the "premium" flag in PreferenceStore,
 * which PremiumChecker reads.
 */
package de.zenrotec.smarttv.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import de.zenrotec.dreamnotifications.google.R;

import java.util.ArrayList;
import java.util.UUID;

public final class BillingManager {
	// Singleton
	private static BillingManager instance;

	/**
	 * Replaced on every getInstance call, so dialogs and the purchase flow use the latest
	 * activity, while the binding stays on the activity that built the instance.
	 */
	Activity activity;
	String premiumSku = "de.zenrotec.dreamnotifications.google.premium.entitlement";
	IInAppBillingService billingService;

	private boolean purchasePending;
	private String developerPayload;
	/**
	 * Set before the first restore query, so the query runs at most once per instance, even after
	 * a reconnect or an exception.
	 */
	private boolean restored;

	private BillingManager(Activity act) {
		this.activity = act;
		bindBillingService();
	}

	/**
	 * Only the first call creates the instance and binds the service; later calls keep the
	 * existing binding and just point the instance at the new activity.
	 */
	public static BillingManager getInstance(Activity act) {
		if (instance == null)
			instance = new BillingManager(act);
		else
			instance.activity = act;

		return instance;
	}

	/**
	 * Binding is asynchronous: the result arrives in serviceConnection. A failure here is only
	 * logged, which leaves billingService null.
	 */
	public void bindBillingService() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		try {
			activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
			Logger.log("Exception binding service: " + ex.getMessage());
		}
	}

	/**
	 * Always returns true, whether the store flow started, the unavailable-store dialog appeared
	 * or an exception was logged. A fresh UUID payload goes with each request, and a missing
	 * service and a null BUY_INTENT both show the same store_na dialog.
	 */
	public boolean buyPremium() {
		try {
			developerPayload = UUID.randomUUID().toString();

			if (null != billingService) {
				Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), premiumSku, "inapp",
						developerPayload);
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if (pendingIntent != null) {
					// The purchase result comes back to the activity's onActivityResult under
					// request code 1001.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.store_na_title);
					builder.setMessage(R.string.store_na_msg);
					builder.setPositiveButton(R.string.ok, null);
					AlertDialog a = builder.create();
					// Any exception from show is ignored, so the buy call itself does not end in
					// the outer catch.
					try {
						a.show();
					} catch (Exception ex) {
					}
				}
			} else {
				Logger.log("mService is NULL");
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.store_na_title);
				builder.setMessage(R.string.store_na_msg);
				builder.setPositiveButton(R.string.ok, null);
				AlertDialog a = builder.create();
				try {
					a.show();
				} catch (Exception ex) {
				}
			}

		} catch (Exception ex) {
			Logger.log("Exception while buying " + ex.getMessage());
		}
		return true;
	}

	/**
	 * A disconnect clears billingService, so buyPremium shows the unavailable-store dialog until
	 * the next connect.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			Logger.log("onServiceConnected");

			billingService = IInAppBillingService.Stub.asInterface(service);

			// Cleared before buying, so a later reconnect does not start the purchase a second
			// time.
			if (purchasePending) {
				purchasePending = false;
				buyPremium();
			} else {
				// Restore purchases once per instance
				if (!restored && !PremiumChecker.getInstance().isPremium() && billingService != null) {
					restored = true;
					try {
						Bundle ownedItems = billingService.getPurchases(3, activity.getPackageName(), "inapp", null);
						int response = ownedItems.getInt("RESPONSE_CODE");
						Logger.log("restorePurchases() Response: " + response);

						// Only RESPONSE_CODE 0 is parsed. Any other code is logged and dropped,
						// and restored stays true.
						if (response == 0) {
							ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							if (purchaseDataList != null) {
								// Got items
								for (String current : purchaseDataList) {
									Logger.log("Purchase: " + current);
								}

								// Each entry is compared to premiumSku without regard to case. The
								// first match stores the premium flag and sends one BUY_COMPLETE
								// event, and the loop stops, so duplicate entries count once.
								for (String current : purchaseDataList) {
									if (premiumSku.equalsIgnoreCase(current)) {
										Logger.log("Premium OK" + current);
										PreferenceStore.getInstance(activity).putBoolean("premium", true);
										Logger.getAnalytics(activity).send("BUY_COMPLETE", null);
										break;
									}
								}
							}
						}
					} catch (Exception ex) {
						Logger.log("restorePurchases() Exception: " + ex.getMessage());
					}

				}
			}
		}

	};

}
