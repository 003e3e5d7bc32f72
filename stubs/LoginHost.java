/*
 * Stand-in for the login host (CommPay.LOGIN_HOST), a sign-in server that can't be had here.
 * It answers a POST to /miz_login.jsp?Action=loginback with 200 and the form body it received,
 * URL-decoded; any other path or Action gets 404. Listens on 127.0.0.1 at the port given:
 *   java stubs/LoginHost.java 18080
 * Point the code's host name at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LoginHost {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean login = "POST".equals(exchange.getRequestMethod())
					&& "/miz_login.jsp".equals(exchange.getRequestURI().getPath())
					&& "Action=loginback".equals(exchange.getRequestURI().getQuery());
			byte[] reply = login ? URLDecoder.decode(body, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(login ? 200 : 404, reply.length > 0 ? reply.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}
}
