package de.zenrotec.smarttv;

import android.annotation.SuppressLint;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.zenrotec.smarttv.model.DeviceInfo;
import de.zenrotec.smarttv.model.Standby;
import de.zenrotec.smarttv.parser.DeviceInfoParser;
import de.zenrotec.smarttv.parser.ResultHandler;
import de.zenrotec.smarttv.parser.SessionInfo;
import de.zenrotec.smarttv.parser.SessionParser;
import de.zenrotec.smarttv.parser.StandbyParser;
import de.zenrotec.smarttv.parser.callback.ParserCallback;
import de.zenrotec.smarttv.notifications.PreferenceStore;
import de.zenrotec.smarttv.notifications.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Connects to the receiver via its web interface and via SSH.
 */
@SuppressLint("DefaultLocale")
public final class DreamEPGConnection {
	public static String NETWORK_UNREACHABLE = "ENETUNREACH";

	/** The singleton instance. */
	private static DreamEPGConnection instance;

	public static int counter = 0;

	private boolean authPending;

	private DeviceInfo deviceInfo;
	private final String baseUrl = null;

	public String errorMessage = "Unknown";

	public String deviceInfoError = "Unknown";

	public static String lastMessage = "";

	private StringBuilder output = new StringBuilder();

	private String protocol = "SSL";

	private boolean verbose = true;
	private SSLSocketFactory receiverSocketFactory = null;
	private HostnameVerifier receiverHostVerifier = null;
	private SAXParser sp = null;

	boolean parserReady = false;

	/**
	 * Private constructor prevents instantiation from other classes.
	 */
	private DreamEPGConnection() {
		parserReady = true;

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		try {
			sp = spf.newSAXParser();
		} catch (ParserConfigurationException e1) {
			return;
		} catch (SAXException e2) {
			return;
		}
	}

	/**
	 * @return the singleton instance.
	 */
	public static DreamEPGConnection getInstance() {
		if (instance == null)
			instance = new DreamEPGConnection();

		return instance;
	}

	public void setError(String message) {
		errorMessage = message;
		if (message != null && message.length() > 0)
			Logger.log("ERROR: DreamEPGConnection " + message);
	}

	public DeviceInfo getDeviceInfo() {
		try {
			deviceInfoError = "";
			List<?> result = callUrl("/web/deviceinfo", new DeviceInfoParser("e2deviceinfo"));
			if (result != null && result.size() == 1)
				return (DeviceInfo) result.get(0);
		} catch (Exception e) {
			setError(e.getMessage());

			deviceInfoError = e.getMessage();

			if (deviceInfoError != null && deviceInfoError.length() > 0)
				Logger.log("ERROR: DreamEPGConnection " + deviceInfoError);
		}

		return null;
	}

	private static String buildUrl(boolean https, String host, String port) {
		if (https) {
			if (host.toLowerCase().startsWith("http://"))
				host = host.replace("http://", "https://");
			else if (!host.toLowerCase().startsWith("https://"))
				host = "https://" + host;
		} else if (!host.toLowerCase().startsWith("http://"))
			host = "http://" + host;

		// HTTPS falls back to port 443 if no port is set
		return https ? host + ":" + (port.length() == 0 ? "443" : port) : host + ":" + port;
	}

	public List<?> callUrl(String page, ResultHandler resultHandler) {
		return callUrlAndGetObjects(page,
				resultHandler,
				PreferenceStore.getInstance().getBoolean("check_https_internal", false),
				PreferenceStore.getInstance().getString("edittext_user_internal", ""),
				PreferenceStore.getInstance().getString("edittext_password_internal", ""),
				PreferenceStore.getInstance().getString("edittext_host_internal", ""),
				PreferenceStore.getInstance().getString("edittext_port_internal", ""),
				null,
				PreferenceStore.getInstance().getBoolean("check_useauthentication_internal", false),
				PreferenceStore.getInstance().getString("session_token", ""));
	}

	private synchronized List<?> callUrlAndGetObjects(String page,
			ResultHandler resultHandler,
			boolean https,
			String user,
			String password,
			String host,
			String port,
			ParserCallback callback,
			boolean useAuth,
			String sessionToken) {

		if (host == null || host.trim().length() == 0)
			return null;

		Logger.log("callURLAndGetObjects " + page);

		InputStream in = null;
		String address = page;
		HttpURLConnection conn = null;
		try {
			if (!page.startsWith("/"))
				address = "/" + page;

			if (https) {
				TrustManager[] trustAllCerts = { new TrustAllManager(this) };
				HostnameVerifier allHostsValid = new HostVerifier(this);

				SSLContext sc = null;
				try {
					sc = SSLContext.getInstance(protocol);
					sc.init(null, trustAllCerts, new java.security.SecureRandom());

					receiverSocketFactory = sc.getSocketFactory();
					receiverHostVerifier = allHostsValid;
				} catch (Exception e) {
					try {
						protocol = "TLS";
						sc = SSLContext.getInstance(protocol);
						sc.init(null, trustAllCerts, new java.security.SecureRandom());

						receiverSocketFactory = sc.getSocketFactory();
						receiverHostVerifier = allHostsValid;
					} catch (Exception e2) {
					}
				}
			}

			boolean usePost = false;

			conn = openConnection(buildUrl(https, host, port), address, sessionToken, usePost, useAuth, user, password, false);

			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_PRECON_FAILED) {
				// Security => Retrieve session id and call again
				Logger.log("Security enabled, retrieving session ID...");
				HttpURLConnection sessionConn = openConnection(buildUrl(https, host, port), "/web/session", "", usePost, useAuth, user, password, true, 5000, 5000);
				if (sessionConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream session = new BufferedInputStream(sessionConn.getInputStream());

					XMLReader xr = sp.getXMLReader();
					InputSource source = new InputSource(session);
					ResultHandler sessionParser = new SessionParser("e2sessionid");
					xr.setContentHandler(sessionParser);
					try {
						xr.parse(source);

						List<Object> sessionResults = sessionParser.results;
						if (sessionResults != null && sessionResults.size() == 1 && sessionResults.get(0) instanceof SessionInfo) {
							sessionToken = ((SessionInfo) sessionResults.get(0)).sessionId;
							PreferenceStore.getInstance().putString("session_token", sessionToken);
							Logger.log("Session ID received");
							conn.disconnect();
							conn = openConnection(buildUrl(https, host, port), address, sessionToken, usePost, useAuth, user, password, false);
						} else
							PreferenceStore.getInstance().putString("session_token", "");
					} catch (Exception e) {
						// A failed session request leaves the page's own 412 answer
					}
				}
				sessionConn.disconnect();
			}

			if (resCode == HttpURLConnection.HTTP_BAD_METHOD) {
				usePost = true;
				Logger.log("Need to use POST");
				conn = openConnection(buildUrl(https, host, port), address, sessionToken, usePost, useAuth, user, password, false);
			}

			Logger.log("Calling URL: " + buildUrl(https, host, port) + address);

			in = new BufferedInputStream(conn.getInputStream());

			if (resultHandler != null) {
				XMLReader xr = sp.getXMLReader();
				InputSource source = new InputSource(in);
				xr.setContentHandler(resultHandler);
				try {
					xr.parse(source);
				} catch (Exception e) {
					Logger.log("Invalid XML found, trying again with cleanup!");
					try {
						in.close();
					} catch (Exception e2) {

					}

					conn = openConnection(buildUrl(https, host, port), address, sessionToken, usePost, useAuth, user, password, false);

					in = new BufferedInputStream(conn.getInputStream());
					String buffer = getStreamContent(in, "UTF-8");

					// Create a pattern to match characters that are not allowed in XML
					String withoutIllegals = "[^\u0009\r\n\u0020-\uD7FF\uE000-\uFFFD\uD800\uDC00-\uDBFF\uDFFF]";
					Pattern p = Pattern.compile(withoutIllegals);

					// Remove these characters from the input
					Matcher m = p.matcher(buffer);
					buffer = m.replaceAll("");

					InputSource isx = new InputSource(new StringReader(buffer));
					resultHandler.results.clear();
					xr.setContentHandler(resultHandler);
					xr.parse(isx);
				}
				return resultHandler.results;
			}
		} catch (Exception e) {
			Logger.log("Error while handling answer" + e.getClass() + " " + e.getMessage() + " URL: " + address);

			try {
				setError(conn.getResponseCode() + "/" + conn.getResponseMessage() + " " + e.getClass() + " " + e.getMessage());
			} catch (Exception e2) {
				setError(address + " / " + e.getClass() + " " + e.getMessage());
			}

		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}

			if (conn != null)
				conn.disconnect();
		}

		return null;
	}

	private HttpURLConnection openConnection(String baseUrl, String url, String sessionToken, boolean usePost, boolean useAuth, String user, String password, boolean justSession)
			throws IOException {
		return openConnection(baseUrl, url, sessionToken, usePost, useAuth, user, password, false, 5000, 90000);
	}

	private HttpURLConnection openConnection(String baseUrl, String url, String sessionToken, boolean usePost, boolean useAuth, String user, String password, boolean justSession,
			int timeout, int readtimeout) throws IOException {
		if (sessionToken != null && sessionToken.length() > 0 && !justSession) {
			if (url.contains("?"))
				url += "&sessionid=" + sessionToken;
			else
				url += "?sessionid=" + sessionToken;
		}

		URL requestUrl = new URL(baseUrl + url);

		// set up new connection
		HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(readtimeout);
		if (conn instanceof HttpsURLConnection && receiverSocketFactory != null) {
			((HttpsURLConnection) conn).setSSLSocketFactory(receiverSocketFactory);
			((HttpsURLConnection) conn).setHostnameVerifier(receiverHostVerifier);
		}

		if (useAuth) {
			String authstring = user + ":" + password;
			byte[] authBytes = authstring.getBytes();
			byte[] encoded = org.apache.commons.codec.binary.Base64.encodeBase64(authBytes);
			String encodedAuthorization = new String(encoded);

			authPending = true;
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Answers only the first request after the credentials were set
					if (authPending) {
						authPending = false;
						return new PasswordAuthentication(user, password.toCharArray());
					}

					return null;
				}
			});

			conn.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
		}

		if (usePost) {
			conn.setRequestMethod("POST");
		}

		return conn;
	}

	public DeviceInfo loadDeviceInfo() {
		return fetchDeviceInfo(
				PreferenceStore.getInstance().getBoolean("check_https_internal", false),
				PreferenceStore.getInstance().getString("edittext_user_internal", ""),
				PreferenceStore.getInstance().getString("edittext_password_internal", ""),
				PreferenceStore.getInstance().getString("edittext_host_internal", ""),
				PreferenceStore.getInstance().getString("edittext_port_internal", ""));
	}

	private DeviceInfo fetchDeviceInfo(boolean https, String user, String password, String host, String port) {
		Logger.log("Getting device info: " + host + ":" + port + " Username: " + user);

		try {
			List<?> result = callUrlAndGetObjects("/web/deviceinfo",
					new DeviceInfoParser("e2deviceinfo"),
					https,
					user,
					password,
					host,
					port,
					null,
					PreferenceStore.getInstance().getBoolean("check_useauthentication_internal", false),
					PreferenceStore.getInstance().getString("session_token", ""));

			if (result != null && result.size() == 1) {
				deviceInfo = ((DeviceInfo) result.get(0));

				if (deviceInfo != null) {
					if (deviceInfo.getValidInterfaces().size() > 0) {
						String macI = deviceInfo.getValidInterfaces().get(0).mac;
						if (macI != null && macI.trim().length() > 0) {
							PreferenceStore.getInstance().putString("MAC", macI);
							try {
								InetAddress ip = InetAddress.getByName(host);
								String ipAddress = ip.getHostAddress();
								PreferenceStore.getInstance().putString("IP", ipAddress);
							} catch (Exception e) {
								Logger.log("No address for " + host + ": " + e.getMessage());
							}
						}
					}
				}

				if (deviceInfo != null && deviceInfo.frontends != null)
					PreferenceStore.getInstance().putInt("tuner_count", deviceInfo.frontends.size());

				return deviceInfo;
			}

		} catch (Exception e) {
		}
		return null;
	}

	private static String getStreamContent(InputStream inputStream, String encoding)
			throws IOException {
		try
		{
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream,encoding));
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {

				builder.append(line).append("\n");
			}
			return builder.toString();
		}
		catch(OutOfMemoryError oom)
		{
			Logger.log("Exception getStreamContent: Out of memory");

			return "";
		}
	}

	public PowerState getPowerState() {
		try {
			List<?> result = callUrl("/web/powerstate", new StandbyParser("e2powerstate"));
			if (result != null && result.size() == 1) {
				Standby standby = (Standby) result.get(0);

				if (standby.inStandby != null)
					if ("false".equalsIgnoreCase(standby.inStandby.trim()))
						return PowerState.ONLINE;
					else
						return PowerState.STANDBY;

				return PowerState.OFFLINE;
			}
		} catch (Exception e) {
		}

		return PowerState.OFFLINE;
	}

	public void setLastOutput(String lastOutput) {
		output = new StringBuilder(lastOutput);
	}

	public String getLastOutput() {
		if (output != null)
			return output.toString();

		return "";
	}

	public Session openSession() {
		output = new StringBuilder();
		try {
			String host = PreferenceStore.getInstance().getString("edittext_host_internal", "");

			int port = 22;

			try {
				Socket socket = new Socket();
				int timeout = (int) TimeUnit.SECONDS.toMillis(5);
				socket.connect(new InetSocketAddress(host, port), timeout);
				socket.close();
			} catch (Exception portcheck) {
				this.errorMessage = "PORT";
				return null;
			}

			JSch jsch = new JSch();
			if (host == null)
				throw new JSchException("host must not be null.");
			Session session = jsch.getSession("root", host, port);

			String defaultPW = PreferenceStore.getInstance().getString("edittext_password_ftp", "");
			if (defaultPW != null)
				session.setPassword(defaultPW);

			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);

			session.connect();

			return session;

		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("auth"))
				this.errorMessage = "AUTH";
			else
				this.errorMessage = e.getMessage();

			Logger.log("Exception SSH: " + e.getMessage());

			return null;
		}
	}

	public boolean executeCommand(String command, Session session) {
		Logger.log("Executing SSH command! " + command);
		output = new StringBuilder();
		try {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);

			channel.setErrStream(System.err, false);

			InputStream in = channel.getInputStream();
			InputStream err = channel.getErrStream();

			channel.connect(0);

			while (true) {
				if (channel.isClosed())
					break;

				String temp = readAvailable(in);
				if (temp != null && temp.trim().length() > 0) {
					output.append(temp);
					output.append("\n");
				}
			}

			String temp = readAvailable(in);
			if (temp != null && temp.trim().length() > 0)
				output.append(temp);

			int exitStatus = channel.getExitStatus();

			channel.disconnect();

			if (exitStatus != 0) {
				this.errorMessage = output.toString().trim() + readAvailable(err);
				Logger.log("ERROR: Executing SSH command finished with exit status " + exitStatus + "! " + command + " Response: " + this.errorMessage);
				return false;
			}

			Logger.log("Executing SSH command finished successfully! " + command + " Response: " + output.toString());

			return true;

		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("auth"))
				this.errorMessage = "AUTH";
			else
				this.errorMessage = e.getMessage();

			Logger.log("Exception SSH: " + e.getMessage());

		}

		return false;
	}

	private static String readAvailable(InputStream is) throws IOException {
		String out = "";

		while (is != null && is.available() > 0) {
			out += (char) is.read();
		}

		return out;
	}

	public static boolean isDreamboxMac(String mac) {
		if (mac == null)
			return false;

		List<String> list = new ArrayList<String>();
		list.add("00:1D:EC");
		list.add("00:16:B4");
		list.add("00:09:34");
		list.add("AC:DB:EF");
		list.add("00:15:C0");
		list.add("00:1E:A0");

		for (String prefix : list)
			if (mac.toUpperCase().startsWith(prefix))
				return true;

		return false;
	}


	public static final class Codes {

		protected Codes() {
		}

		public static final int CODE_1 = 1;

		public static final int CODE_2 = 2;

		public static final int CODE_3 = 3;

		public static final int CODE_4 = 4;

		public static final int CODE_5 = 5;

		public static final int CODE_6 = 6;

		private static final int[] CODES = new int[] { CODE_1, CODE_2, CODE_3,
				CODE_4, CODE_5, CODE_6 };

		public static int[] getCodes() {
			return CODES.clone();
		}

	}
}
