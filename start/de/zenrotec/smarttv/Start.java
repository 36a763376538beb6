/*
 * Runs as a JUnit test only so that Robolectric supplies the Android runtime. It starts a
 * Receiver, writes its host and port into the preferences, follows the manifest's launch intent to
 * the main activity, then opens the wizard and presses Next. NATIVE graphics mode makes views
 * really draw, so screenshot can render each decor view into a bitmap and save it as PNG.
 */
package de.zenrotec.smarttv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.notifications.PreferenceStore;

import enigma2.Receiver;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): starts the app under Robolectric as Android starts it,
 * from the launcher activity that the manifest names, with its receiver setting pointing at the
 * receiver stand-in; then opens the setup wizard and goes on to the plugin step through the
 * stand-in. Leaves target/start-launcher.png and target/start-wizard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		try (Receiver receiver = new Receiver().start()) {
			Context app = RuntimeEnvironment.getApplication();
			PreferenceStore.getInstance(app).putString("edittext_host_internal", "127.0.0.1");
			PreferenceStore.getInstance(app).putString("edittext_port_internal", String.valueOf(receiver.port()));

			// The launch intent is resolved from the manifest, so a change of launcher activity is
			// followed without editing this code.
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity main = launch(launcher);
			screenshot(main, "target/start-launcher.png");

			main.findViewById(R.id.buttonWizard).performClick();
			Activity wizard = launch(shadowOf(main).getNextStartedActivity());
			wizard.findViewById(R.id.buttonNext).performClick();
			// Polls up to 100 times at 100 ms, about ten seconds, for radioButtonDefault; if it
			// never appears, the loop just ends and the screenshot shows whatever is on screen.
			for (int i = 0; i < 100 && wizard.findViewById(R.id.radioButtonDefault) == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			screenshot(wizard, "target/start-wizard.png");
		}
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		System.out.println("start: " + intent.getComponent().getClassName());
		// asSubclass throws ClassCastException if the class named in the intent is not an
		// Activity.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Passing the intent makes the activity's getIntent() return it, as on a real launch.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	private static void screenshot(Activity activity, String file) throws IOException {
		// Idling first lets posted layout work run before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// createBitmap needs a width and height above zero, so the decor view must already have
		// been laid out by setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: screenshot " + file);
	}
}
