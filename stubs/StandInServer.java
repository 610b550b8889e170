// Stand-in for the manager server's access-token check and for the Getui push server, neither of
// which can be had here. JDK only; run it with: java stubs/StandInServer.java PORT SECRET TOKEN:COMPANY...
// - GET /client/v3/mobile/access_token/verify?accessToken=T[&companyId=C], header access-token: a JWT.
//   {"errCode":"E1002"} when the JWT is not signed (HS256) with SECRET, HTTP 403 when T is not one of
//   the tokens given, {"errCode":"E1003"} when C is given and T belongs to another company, else {"errCode":"0"}.
// - POST /getui: takes a push and prints it, one line "push <json>" a push.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		byte[] secret = args[1].getBytes(StandardCharsets.UTF_8);
		Map<String, String> tokenCompanies = new HashMap<>();
		for (int i = 2; i < args.length; i++) {
			tokenCompanies.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/client/v3/mobile/access_token/verify", exchange -> {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String company = tokenCompanies.get(query.get("accessToken"));
			if (!verifiesWith(exchange.getRequestHeaders().getFirst("access-token"), secret)) {
				answer(exchange, 200, "{\"errCode\":\"E1002\"}");
			} else if (company == null) {
				answer(exchange, 403, "{\"errCode\":\"403\"}");
			} else if (query.containsKey("companyId") && !company.equals(query.get("companyId"))) {
				answer(exchange, 200, "{\"errCode\":\"E1003\"}");
			} else {
				answer(exchange, 200, "{\"errCode\":\"0\"}");
			}
		});
		server.createContext("/getui", exchange -> {
			String push = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("push " + push.replace('\n', ' '));
			answer(exchange, 200, "{\"result\":\"ok\"}");
		});
		server.start();
		System.out.println("stand-in manager and push server listening on port " + port);
	}

	private static boolean verifiesWith(String jwt, byte[] secret) {
		if (jwt == null || jwt.split("\\.").length != 3) {
			return false;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			byte[] expected = mac.doFinal(jwt.substring(0, jwt.lastIndexOf('.')).getBytes(StandardCharsets.US_ASCII));
			return MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(jwt.split("\\.")[2]));
		} catch (Exception ex) {
			return false;
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
