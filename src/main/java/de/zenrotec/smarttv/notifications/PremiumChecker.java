/*
 * Answers whether the app is premium and whether the free trial is over, both from PreferenceStore
 * values: the "premium" flag and a yyyy-MM-dd "install_date".
 */
package de.zenrotec.smarttv.notifications;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class PremiumChecker {
	// Singleton
	private static PremiumChecker instance;

	private PremiumChecker() {
	}

	public static PremiumChecker getInstance() {
		if (instance == null)
			instance = new PremiumChecker();
		return instance;
	}

	public static boolean isPremium() {
		return PreferenceStore.getInstance().getBoolean("premium", false);
	}

	/**
	 * Expired means the install date lies before now minus five days. A date five calendar days
	 * back already counts, because it parses to midnight while the cutoff keeps today's time. A
	 * missing or unparsable date gives false.
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean isTrialExpired() {
		if (PreferenceStore.getInstance().getBoolean("premium", false))
			return false;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String datestring = PreferenceStore.getInstance().getString("install_date", null);
			Calendar cal = GregorianCalendar.getInstance();
			Calendar cal2 = GregorianCalendar.getInstance();
			cal2.add(Calendar.DAY_OF_YEAR, -5);
			if (datestring != null) {
				cal.setTime(dateFormat.parse(datestring));
			}

			if (cal.before(cal2)) {
				return true;
			}
		} catch (ParseException e) {
		}

		return false;

	}

}
