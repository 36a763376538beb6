/*
 * Checks how the start of MainActivity handles the trial and the in-app purchase: each test sets
 * install_date a number of days back, then builds MainActivity and idles the main looper.
 * PremiumChecker's static answers are read afterwards. The billing bind either finds no service,
 * so the store counts as not available, or gets a Stub registered through Robolectric's shadow
 * application.
 */
package de.zenrotec.smarttv;

import static de.zenrotec.smarttv.Support.preferences;
import static de.zenrotec.smarttv.Support.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.notifications.BillingManager;
import de.zenrotec.smarttv.notifications.PremiumChecker;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The trial and the purchase at the start. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

	@Before
	public void freshStart() throws Exception {
		// a new process: no BillingManager yet
		Field instance = BillingManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static singleton makes each test's BillingManager start afresh instead of
		// carrying its state over from an earlier test in the same JVM.
		instance.set(null, null);
		preferences().putString("edittext_host_internal", "127.0.0.1");
	}

	private static void installedDaysAgo(int days) {
		Calendar date = Calendar.getInstance();
		// add on DAY_OF_YEAR also carries into the year: 4 days back from January 2 gives December
		// 29 of the year before.
		date.add(Calendar.DAY_OF_YEAR, -days);
		preferences().putString("install_date", new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()));
	}

	private static void start() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Idling runs whatever the start posted, so any dialog it shows exists by the time the
		// test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theTrialLeavesTheAppFree() {
		installedDaysAgo(4);
		start();
		// Four days in, no dialog appears and the trial is still running; the limit lies between
		// the 4 days here and the 6 below.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(PremiumChecker.isTrialExpired());
	}

	@Test
	public void anExpiredTrialAsksToBuyAndTheStoreAnswersUnpaid() {
		installedDaysAgo(6);
		start();
		// With no billing service registered, the dialog shows the store-not-available message.
		assertEquals(string(R.string.store_na_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(PremiumChecker.isPremium());
		assertTrue(PremiumChecker.isTrialExpired());
	}

	@Test
	public void aPurchaseIsRestoredWhenTheServiceConnects() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric hands this Stub to the connection when the app binds with an equal intent,
		// action and package both matching.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), new IInAppBillingService.Stub() {
					@Override
					public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
						// Not needed for restoring a purchase; an empty Bundle satisfies the
						// interface.
						return new Bundle();
					}

					@Override
					public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
						Bundle owned = new Bundle();
						// Response code 0 together with the premium entitlement in
						// INAPP_PURCHASE_ITEM_LIST makes isPremium true and clears the expired
						// trial.
						owned.putInt("RESPONSE_CODE", 0);
						owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",
								new ArrayList<>(Arrays.asList("de.zenrotec.dreamnotifications.google.premium.entitlement")));
						return owned;
					}
				});
		installedDaysAgo(6);
		start();
		assertTrue(PremiumChecker.isPremium());
		assertFalse(PremiumChecker.isTrialExpired());
	}
}
