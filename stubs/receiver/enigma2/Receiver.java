/*
 * Stand-in for the receiver: a small imitation of an Enigma2 satellite receiver, with its web
 * interface, the notification plugin's page and SSH. Used by the tests and the start command
 * only; it is never part of the app.
 */
package enigma2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public final class Receiver implements Closeable {
	public int webPort = 0;
	public boolean https = false;
	public String webUser = null;
	public String webPassword = null;
	public boolean forbidden = false;
	public boolean sessionRequired = false;
	public boolean postRequired = false;
	public boolean ssh = true;
	public String sshPassword = "dreambox";
	public boolean standby = false;
	public String webifVersion = "2.8.0";
	public String mac = "00:1D:EC:12:34:56";
	public boolean invalidXml = false;
	public final Path root;
	public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();

	private final String sessionId;
	private volatile boolean restarting = false;
	private HttpServer web;
	private ExecutorService webThreads;
	private SshServer sshServer;
	private boolean closed = false;

	public Receiver() throws IOException {
		root = Files.createTempDirectory("receiver");
		Files.createDirectories(root.resolve("usr/lib/enigma2/python/Plugins/Extensions"));
		Files.createDirectories(root.resolve("tmp"));
		sessionId = String.format("%016x", new SecureRandom().nextLong());
	}

	public Receiver start() throws Exception {
		try {
			startWeb();
			if (ssh) {
				startSsh();
			}
		} catch (Exception e) {
			close();
			throw e;
		}
		return this;
	}

	public int port() {
		return web.getAddress().getPort();
	}

	public Path pluginFolder() {
		return root.resolve("usr/lib/enigma2/python/Plugins/Extensions/DreamNotifications");
	}

	public void installPlugin() throws IOException {
		Files.createDirectories(pluginFolder());
		Files.writeString(pluginFolder().resolve("plugin.py"), "# DreamNotifications plugin\n");
	}

	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (sshServer != null) {
			try {
				sshServer.stop(true);
			} catch (IOException e) {
				System.out.println("receiver ssh: stop failed: " + e);
			}
		}
		if (web != null) {
			web.stop(0);
			webThreads.shutdownNow();
		}
		try {
			deleteTree(root);
		} catch (IOException e) {
			System.out.println("receiver: could not delete " + root + ": " + e);
		}
	}

	private static void deleteTree(Path top) throws IOException {
		try (Stream<Path> files = Files.walk(top)) {
			for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(p);
			}
		}
	}

	// ---- web interface ----

	private void startWeb() throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), webPort);
		if (https) {
			HttpsServer server = HttpsServer.create(address, 0);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			web = server;
		} else {
			web = HttpServer.create(address, 0);
		}
		webThreads = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "receiver-web");
			t.setDaemon(true);
			return t;
		});
		web.setExecutor(webThreads);
		web.createContext("/", this::handle);
		web.start();
	}

	private static SSLContext sslContext() throws Exception {
		Path file = Files.createTempFile("receiver", ".p12");
		Files.delete(file);
		String pw = Long.toHexString(new SecureRandom().nextLong()) + "pw";
		try {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "receiver", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
					"-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", file.toString(), "-storepass", pw, "-keypass", pw)
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed: " + out);
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(file)) {
				ks.load(in, pw.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} finally {
			Files.deleteIfExists(file);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			System.out.println("receiver web: " + method + " " + ex.getRequestURI());
			ex.getRequestBody().readAllBytes();
			Map<String, String> params = query(ex.getRequestURI().getRawQuery());
			if (forbidden) {
				send(ex, 403, "Forbidden");
				return;
			}
			if (webUser != null) {
				String expected = "Basic " + Base64.getEncoder().encodeToString(
						(webUser + ":" + (webPassword == null ? "" : webPassword)).getBytes(StandardCharsets.UTF_8));
				if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"enigma2\"");
					send(ex, 401, "Unauthorized");
					return;
				}
			}
			if (restarting) {
				send(ex, 503, "Service Unavailable");
				return;
			}
			if (!path.equals("/web/session")) {
				if (sessionRequired && !sessionId.equals(params.get("sessionid"))) {
					send(ex, 412, "Precondition Failed");
					return;
				}
				if (postRequired && method.equalsIgnoreCase("GET")) {
					send(ex, 405, "Method Not Allowed");
					return;
				}
			}
			switch (path) {
				case "/web/deviceinfo" -> xml(ex, deviceInfo());
				case "/web/powerstate" -> xml(ex, "<e2powerstate><e2instandby>" + standby
						+ "</e2instandby></e2powerstate>");
				case "/web/session" -> xml(ex, "<e2sessionid>" + sessionId + "</e2sessionid>");
				case "/web/epgservice" -> xml(ex, epg(params.getOrDefault("sRef", "")));
				case "/web/dreamnotifications" -> notification(ex, params);
				default -> send(ex, 404, "Not Found");
			}
		}
	}

	private void notification(HttpExchange ex, Map<String, String> params) throws IOException {
		if (!Files.exists(pluginFolder().resolve("plugin.py"))) {
			send(ex, 404, "Not Found");
			return;
		}
		String text = params.get("text");
		if (text != null) {
			Map<String, String> message = new LinkedHashMap<>(params);
			message.remove("sessionid");
			messages.add(message);
		}
		if ("Restart GUI".equals(text)) {
			restarting = true;
			Thread t = new Thread(() -> {
				try {
					Thread.sleep(2000);
					Files.createDirectories(pluginFolder());
					Files.writeString(pluginFolder().resolve("plugin.pyo"), "compiled DreamNotifications plugin\n");
				} catch (Exception e) {
					// receiver closed meanwhile
				} finally {
					restarting = false;
				}
			}, "receiver-restart");
			t.setDaemon(true);
			t.start();
		}
		xml(ex, "<e2simplexmlresult><e2state>True</e2state><e2statetext>OK</e2statetext></e2simplexmlresult>");
	}

	private String deviceInfo() {
		return "<e2deviceinfo><e2enigmaversion>2024-01-01</e2enigmaversion><e2imageversion>4.4</e2imageversion>"
				+ "<e2webifversion>" + esc(webifVersion) + "</e2webifversion><e2fpversion>None</e2fpversion>"
				+ "<e2devicename>dm920</e2devicename>\n"
				+ "<e2frontends><e2frontend><e2name>Tuner A</e2name><e2model>DVB-S2</e2model></e2frontend>"
				+ "<e2frontend><e2name>Tuner B</e2name><e2model>DVB-S2</e2model></e2frontend></e2frontends>\n"
				+ "<e2network><e2interface><e2name>eth0</e2name><e2mac>" + esc(mac) + "</e2mac><e2dhcp>True</e2dhcp>"
				+ "<e2ip>127.0.0.1</e2ip><e2gateway>127.0.0.1</e2gateway><e2netmask>255.0.0.0</e2netmask>"
				+ "</e2interface></e2network>\n"
				+ "<e2hdds><e2hdd><e2model>ATA ST1000</e2model><e2capacity>1000 GB</e2capacity><e2free>900 GB</e2free>"
				+ "</e2hdd></e2hdds></e2deviceinfo>";
	}

	private String epg(String sRef) {
		String[] titles = {"News", "Weather", "Sports"};
		String[] services = {"Das Erste HD", "Das Erste HD", "ZDF HD"};
		long now = System.currentTimeMillis() / 1000;
		StringBuilder sb = new StringBuilder("<e2eventlist>\n");
		for (int i = 0; i < 3; i++) {
			sb.append("<e2event><e2eventid>").append(1001 + i).append("</e2eventid>")
					.append("<e2eventstart>").append(1700000000L + 3600L * i).append("</e2eventstart>")
					.append("<e2eventduration>3600</e2eventduration>")
					.append("<e2eventcurrenttime>").append(now).append("</e2eventcurrenttime>")
					.append("<e2eventtitle>").append(titles[i]).append(invalidXml ? "\u0001" : "").append("</e2eventtitle>")
					.append("<e2eventdescription>").append(titles[i]).append(" of the day</e2eventdescription>")
					.append("<e2eventdescriptionextended>All about ").append(titles[i].toLowerCase())
					.append(".</e2eventdescriptionextended>")
					.append("<e2eventservicereference>").append(esc(sRef)).append("</e2eventservicereference>")
					.append("<e2eventservicename>").append(services[i]).append("</e2eventservicename></e2event>\n");
		}
		return sb.append("</e2eventlist>").toString();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return params;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		send(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n");
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (code != 200) {
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		}
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	// ---- SSH ----

	private void startSsh() throws IOException {
		sshServer = SshServer.setUpDefaultServer();
		sshServer.setHost("127.0.0.1");
		sshServer.setPort(22);
		sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshServer.setPasswordAuthenticator((user, pw, session) -> "root".equals(user) && sshPassword.equals(pw));
		sshServer.setCommandFactory((channel, line) -> new Shell(line));
		sshServer.start();
	}

	/** Failure of a command: its message goes to stderr, with this exit status. */
	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final class Shell extends AbstractCommandSupport {
		Shell(String line) {
			super(line, null);
		}

		@Override
		public void run() {
			String line = getCommand();
			System.out.println("receiver ssh: " + line);
			int status = 0;
			String out = "";
			String err = "";
			try {
				out = execute(CommandFactory.split(line));
			} catch (Failure f) {
				status = f.status;
				err = f.getMessage() + "\n";
			} catch (Exception e) {
				status = 1;
				err = e + "\n";
			}
			try {
				getOutputStream().write(out.getBytes(StandardCharsets.UTF_8));
				getOutputStream().flush();
				getErrorStream().write(err.getBytes(StandardCharsets.UTF_8));
				getErrorStream().flush();
			} catch (IOException e) {
				// client went away
			}
			onExit(status);
		}
	}

	private Path file(String path) {
		String relative = path.replaceFirst("^/+", "");
		return relative.isEmpty() ? root : root.resolve(relative).normalize();
	}

	private static String arg(List<String> args, int i) throws Failure {
		if (args.size() <= i) {
			throw new Failure(1, args.get(0) + ": missing operand");
		}
		return args.get(i);
	}

	private String execute(List<String> args) throws Exception {
		String cmd = args.isEmpty() ? "" : args.get(0);
		switch (cmd) {
			case "ls" -> {
				String p = arg(args, 1);
				if (!Files.exists(file(p))) {
					throw new Failure(1, "ls: " + p + ": No such file or directory");
				}
				return p + "\n";
			}
			case "rm" -> {
				boolean recursive = args.size() > 2 && args.get(1).equalsIgnoreCase("-r");
				String p = arg(args, recursive ? 2 : 1);
				Path f = file(p);
				if (!Files.exists(f)) {
					throw new Failure(1, "rm: can't remove '" + p + "': No such file or directory");
				}
				if (recursive) {
					deleteTree(f);
				} else if (Files.isDirectory(f)) {
					throw new Failure(1, "rm: can't remove '" + p + "': Is a directory");
				} else {
					Files.delete(f);
				}
				return "";
			}
			case "mkdir" -> {
				String p = arg(args, 1);
				if (Files.exists(file(p))) {
					throw new Failure(1, "mkdir: can't create directory '" + p + "': File exists");
				}
				Files.createDirectories(file(p));
				return "";
			}
			case "cd" -> {
				if (args.size() > 1 && !Files.isDirectory(file(args.get(1)))) {
					throw new Failure(1, "sh: cd: can't cd to " + args.get(1));
				}
				return "";
			}
			case "wget" -> {
				String dir = null;
				String url = null;
				for (String a : args.subList(1, args.size())) {
					if (a.startsWith("--directory-prefix=")) {
						dir = a.substring("--directory-prefix=".length());
					} else {
						url = a;
					}
				}
				if (dir == null || url == null) {
					throw new Failure(1, "usage: wget --directory-prefix=DIR URL");
				}
				String name = url.replaceFirst("[?#].*$", "").replaceFirst("/+$", "");
				name = name.substring(name.lastIndexOf('/') + 1);
				Files.createDirectories(file(dir));
				Files.writeString(file(dir).resolve(name), "downloaded from " + url + "\n");
				return "";
			}
			case "opkg", "ipkg" -> {
				String action = arg(args, 1);
				String target = arg(args, 2);
				if (action.equals("install")) {
					if (!Files.exists(file(target))) {
						throw new Failure(1, "Cannot find package " + target);
					}
					installPlugin();
					return "Installing enigma2-dreamnotifications\n";
				}
				if (action.equals("remove")) {
					if (Files.exists(pluginFolder())) {
						deleteTree(pluginFolder());
					}
					return "";
				}
				throw new Failure(1, cmd + ": unknown sub-command " + action);
			}
			case "unzip" -> {
				String zip = arg(args, 1);
				if (args.size() < 4 || !args.get(2).equals("-d")) {
					throw new Failure(1, "usage: unzip FILE -d DIR");
				}
				if (!Files.exists(file(zip))) {
					throw new Failure(1, "unzip: can't open " + zip);
				}
				Path dir = file(args.get(3));
				Files.createDirectories(dir);
				Files.writeString(dir.resolve("plugin.py"), "# DreamNotifications plugin\n");
				return "";
			}
			default -> throw new Failure(127, "sh: " + cmd + ": not found");
		}
	}

	// ---- by hand ----

	public static void main(String[] args) throws Exception {
		Receiver r = new Receiver();
		for (String a : args) {
			String value = a.contains("=") ? a.substring(a.indexOf('=') + 1) : "";
			switch (a.contains("=") ? a.substring(0, a.indexOf('=')) : a) {
				case "--port" -> r.webPort = Integer.parseInt(value);
				case "--https" -> r.https = true;
				case "--user" -> r.webUser = value;
				case "--password" -> r.webPassword = value;
				case "--session" -> r.sessionRequired = true;
				case "--post" -> r.postRequired = true;
				case "--ssh-password" -> r.sshPassword = value;
				case "--standby" -> r.standby = true;
				default -> {
					System.err.println("unknown argument: " + a);
					System.exit(2);
				}
			}
		}
		Runtime.getRuntime().addShutdownHook(new Thread(r::close));
		r.start();
		System.out.println("receiver: web " + (r.https ? "https" : "http") + "://127.0.0.1:" + r.port()
				+ " user=" + r.webUser + " password=" + r.webPassword + " session=" + r.sessionRequired
				+ " post=" + r.postRequired + " standby=" + r.standby + "; ssh 127.0.0.1:22 root/" + r.sshPassword
				+ "; file system at " + r.root);
		Thread.currentThread().join();
	}
}
