/*
 * Runs DreamEPGConnection against a local enigma2 Receiver passed through Support.pointAt. It
 * checks device info with the stored MAC, IP and tuner count, HTTPS with login and session token,
 * the POST retry, power states, EPG parsing, SSH commands and MAC recognition. Each receiver runs
 * in try-with-resources and is closed at the end, which the power-state test uses to see OFFLINE.
 */
package de.zenrotec.smarttv;

import static de.zenrotec.smarttv.Support.pointAt;
import static de.zenrotec.smarttv.Support.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.Session;

import de.zenrotec.smarttv.model.DeviceInfo;
import de.zenrotec.smarttv.model.EpgEvent;
import de.zenrotec.smarttv.parser.EpgParser;

import enigma2.Receiver;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DreamEPGConnection against the receiver stand-in: web interface rules, parsers, SSH. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private final DreamEPGConnection connection = DreamEPGConnection.getInstance();

	@Test
	public void loadDeviceInfoStoresMacIpAndTuners() throws Exception {
		try (Receiver receiver = pointAt(new Receiver().start())) {
			DeviceInfo info = connection.loadDeviceInfo();
			assertEquals("dm920", info.deviceName);
			assertEquals("2.8.0", info.webifVersion);
			// loadDeviceInfo writes these into the preferences as it goes; Logger.checkReceiver
			// later reads the MAC from there.
			assertEquals("00:1D:EC:12:34:56", preferences().getString("MAC", null));
			assertEquals("127.0.0.1", preferences().getString("IP", null));
			assertEquals(2, preferences().getInt("tuner_count", 0));
		}
	}

	@Test
	public void httpsWithLoginAndSessionToken() throws Exception {
		Receiver receiver = new Receiver();
		receiver.https = true;
		receiver.webUser = "root";
		receiver.webPassword = "secret";
		receiver.sessionRequired = true;
		try (Receiver r = pointAt(receiver.start())) {
			assertEquals("dm920", connection.getDeviceInfo().deviceName);
			// A non-empty session_token shows that the token the receiver required was fetched and
			// stored.
			assertFalse(preferences().getString("session_token", "").isEmpty());
			// trusting the receiver's own certificate leaves the app's other HTTPS connections checked
			HttpsURLConnection other = (HttpsURLConnection) new URL("https://127.0.0.1:" + r.port() + "/web/powerstate").openConnection();
			assertThrows(SSLHandshakeException.class, other::getResponseCode);

			// A wrong web password makes getDeviceInfo return null and leaves an errorMessage
			// starting with the status 401.
			preferences().putString("edittext_password_internal", "wrong");
			assertNull(connection.getDeviceInfo());
			assertTrue(connection.errorMessage, connection.errorMessage.startsWith("401/"));
		}
	}

	@Test
	public void postWhenGetIsRefused() throws Exception {
		Receiver receiver = new Receiver();
		// With postRequired the receiver refuses GET, so this passes only if the connection
		// retries with POST.
		receiver.postRequired = true;
		try (Receiver r = pointAt(receiver.start())) {
			assertEquals("dm920", connection.getDeviceInfo().deviceName);
		}
	}

	@Test
	public void powerStates() throws Exception {
		Receiver receiver = new Receiver();
		try (Receiver r = pointAt(receiver.start())) {
			assertEquals(PowerState.ONLINE, connection.getPowerState());
			receiver.standby = true;
			assertEquals(PowerState.STANDBY, connection.getPowerState());
		}
		// Outside the try the receiver is closed, and a host that doesn't answer is reported as
		// OFFLINE instead of throwing.
		assertEquals(PowerState.OFFLINE, connection.getPowerState());
	}

	@Test
	public void epgEventsWithEndTimesAndLinkedEvents() throws Exception {
		Receiver receiver = new Receiver();
		// The events below must still come out with invalidXml set on the receiver.
		receiver.invalidXml = true;
		try (Receiver r = pointAt(receiver.start())) {
			List<?> events = connection.callUrl("/web/epgservice?sRef=1:0:1", new EpgParser("e2event", false));
			assertEquals(3, events.size());
			EpgEvent first = (EpgEvent) events.get(0);
			assertEquals("News", first.title);
			Field endTime = EpgEvent.class.getDeclaredField("endTime");
			endTime.setAccessible(true);
			// endTime is private, so it is read by reflection; the expected value is (1700000000 +
			// 3600) seconds turned into milliseconds.
			assertEquals(new Date((1700000000L + 3600) * 1000), endTime.get(first));
			assertNull(first.linkedEvent);

			// With the second EpgParser argument true the same page yields two events, the first
			// carrying a linked event titled Weather.
			List<?> secondary = connection.callUrl("/web/epgservice?sRef=1:0:1", new EpgParser("e2event", true));
			assertEquals(2, secondary.size());
			assertEquals("Weather", ((EpgEvent) secondary.get(0)).linkedEvent.title);
			assertEquals("Sports", ((EpgEvent) secondary.get(1)).title);
		}
	}

	@Test
	public void sshCommandsAndTheirErrors() throws Exception {
		Receiver receiver = new Receiver();
		try (Receiver r = pointAt(receiver.start())) {
			Session session = connection.openSession();
			// executeCommand returns true on success and keeps the output for getLastOutput; a
			// failing ls returns false with the receiver's error text in errorMessage.
			assertTrue(connection.executeCommand("ls /tmp", session));
			assertTrue(connection.getLastOutput().contains("/tmp"));
			assertFalse(connection.executeCommand("ls /tmp/none", session));
			assertTrue(connection.errorMessage, connection.errorMessage.contains("No such file"));
			assertFalse(connection.executeCommand("tar -xf /tmp/plugin.tar", session));
			session.disconnect();

			preferences().putString("edittext_password_ftp", "wrong");
			// A wrong SSH password gives null with errorMessage AUTH; below, a receiver without
			// SSH gives null with PORT.
			assertNull(connection.openSession());
			assertEquals("AUTH", connection.errorMessage);
		}
		receiver = new Receiver();
		receiver.ssh = false;
		try (Receiver r = pointAt(receiver.start())) {
			assertNull(connection.openSession());
			assertEquals("PORT", connection.errorMessage);
		}
	}

	@Test
	public void receiversAreToldByTheirMac() {
		// A lower-case MAC is accepted, another one is refused, and null returns false instead of
		// throwing.
		assertTrue(DreamEPGConnection.isDreamboxMac("00:1d:ec:00:00:02"));
		assertFalse(DreamEPGConnection.isDreamboxMac("52:54:00:12:34:56"));
		assertFalse(DreamEPGConnection.isDreamboxMac(null));
	}
}
