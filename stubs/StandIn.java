// Stand-in for the outside servers that NLiveSync calls, for runs and tests on this machine only:
// the update server (http://update-server.example/, port 80) and the video site's sign-in and
// user pages (https://secure.nicovideo.jp/secure/login, https://www.nicovideo.jp/user/<id>, port
// 443). The sign-in is a plain stand-in: accounts.txt beside this file ("mail password" a line),
// users from users.txt ("id name" a line). Run from the project root, as root:
//   java stubs/StandIn.java <folder>
// where <folder> holds the served version number (file "version") and NLiveSync.jar. At start it
// makes stubs/standin.jks with keytool, the self-signed certificate that clients trust with
// -Djavax.net.ssl.trustStore=stubs/standin.jks; stubs/hosts points the names at this machine.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
	static final char[] PASS = "standin".toCharArray();

	public static void main(String[] args) throws Exception {
		Path served = Path.of(args[0]);
		Path stubs = Path.of("stubs");
		Path keys = stubs.resolve("standin.jks");
		Files.deleteIfExists(keys);
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", keys.toString(), "-storetype", "JKS", "-storepass", "standin",
				"-keypass", "standin", "-alias", "standin", "-keyalg", "RSA", "-validity", "30",
				"-dname", "CN=standin", "-ext", "SAN=dns:secure.nicovideo.jp,dns:www.nicovideo.jp")
				.inheritIO().start().waitFor();

		HttpServer update = HttpServer.create(new InetSocketAddress(80), 0);
		update.createContext("/", ex -> {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			System.out.println("update " + cookie);
			Path version = served.resolve("version");
			Path jar = served.resolve("NLiveSync.jar");
			if ("syrefen.sync=version".equals(cookie) && Files.exists(version)) {
				ex.getResponseHeaders().add("Set-Cookie", Files.readString(version).trim());
				ex.sendResponseHeaders(200, -1);
			} else if ("syrefen.sync=download".equals(cookie) && Files.exists(jar)) {
				ex.sendResponseHeaders(200, 0);
				ZipOutputStream zip = new ZipOutputStream(ex.getResponseBody());
				zip.putNextEntry(new ZipEntry("NLiveSync.jar"));
				Files.copy(jar, zip);
				zip.close();
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});

		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(new FileInputStream(keys.toFile()), PASS);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer site = HttpsServer.create(new InetSocketAddress(443), 0);
		site.setHttpsConfigurator(new HttpsConfigurator(ssl));
		site.createContext("/secure/login", ex -> {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String mail = null, password = null;
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
				if (kv[0].equals("mail")) mail = value;
				if (kv[0].equals("password")) password = value;
			}
			List<String> accounts = Files.readAllLines(stubs.resolve("accounts.txt"));
			int account = accounts.indexOf(mail + " " + password);
			System.out.println("login " + mail + (account < 0 ? " refused" : " accepted"));
			// An accepted sign-in redirects to the top page, with the session and one more cookie.
			if (account >= 0) {
				ex.getResponseHeaders().add("Set-Cookie", "user_session=user_session_" + (account + 1) + "_"
						+ System.currentTimeMillis() + "; Path=/");
				ex.getResponseHeaders().add("Set-Cookie", "nicosid=" + System.currentTimeMillis() + "; Path=/");
				ex.getResponseHeaders().add("Location", "https://www.nicovideo.jp/");
			}
			ex.sendResponseHeaders(account >= 0 ? 302 : 200, -1);
			ex.close();
		});
		site.createContext("/user/", ex -> {
			String id = ex.getRequestURI().getPath().substring("/user/".length());
			System.out.println("user " + id);
			for (String line : Files.readAllLines(stubs.resolve("users.txt"))) {
				if (line.startsWith(id + " ")) {
					send(ex, 200, "<html><body><h2><strong>" + line.substring(id.length() + 1)
							+ "</strong>さん</h2></body></html>");
					return;
				}
			}
			send(ex, 404, "<html><body>not found</body></html>");
		});
		update.start();
		site.start();
		System.out.println("ready");
	}

	static void send(HttpExchange ex, int status, String page) throws IOException {
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
