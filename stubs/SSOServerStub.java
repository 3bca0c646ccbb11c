// Stand-in for the SSO server that the filters talk to (/userSys on localhost:8090), not the real one:
// a sign-in form that takes any user name, and a token service answering the serialized User or null.
// Start after the build: java -cp target/classes stubs/SSOServerStub.java
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torridex.sso.pojo.User;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SSOServerStub {

	static Map<String, User> tokens = new HashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
		server.createContext("/userSys/login.geek", SSOServerStub::login);
		server.createContext("/userSys/token", SSOServerStub::token);
		server.start();
		System.out.println("SSO server stand-in on http://localhost:8090/userSys");
	}

	static Map<String, String> params(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
		}
		return params;
	}

	static void login(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String userName = p.getOrDefault("userName", "");
		String suri = p.getOrDefault("suri", "");
		String uri = p.getOrDefault("uri", "");
		if (userName.isEmpty()) {
			byte[] form = ("<html><body><form>User name: <input name=\"userName\">"
					+ "<input type=\"hidden\" name=\"suri\" value=\"" + attr(suri) + "\">"
					+ "<input type=\"hidden\" name=\"uri\" value=\"" + attr(uri) + "\">"
					+ "<button>Sign in</button></form></body></html>").getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, form.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(form);
			}
			return;
		}
		String location = uri;
		if (!suri.isEmpty()) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, new User(userName));
			location = suri + "?token=" + token + "&uri=" + URLEncoder.encode(uri, UTF_8);
		}
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	static String attr(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	static void token(HttpExchange ex) throws IOException {
		User user = tokens.get(params(ex).get("token"));
		ex.sendResponseHeaders(200, 0);
		try (ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody())) {
			out.writeObject(user);
		}
	}

}
