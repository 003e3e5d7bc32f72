/*
 * Stand-in for the login host (CommPay.LOGIN_HOST), a sign-in server that can't be had here.
 * It answers a POST to /miz_login.jsp?Action=loginback over HTTPS with 200 and the form body it received,
 * URL-decoded; any other path or Action gets 404. On 127.0.0.1 at the port given it is an HTTPS proxy that
 * tunnels each CONNECT to that server, and answers anything else with 405:
 *   java -Djavax.net.ssl.keyStore=target/login-host.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/LoginHost.java 18080
 * Its key and certificate for pay-host.example come from the JVM's javax.net.ssl.keyStore, which the build makes.
 * Clients reach it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=18080 and trust it through javax.net.ssl.trustStore.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

public class LoginHost {

	public static void main(String[] args) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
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
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (true) {
				try {
					tunnel(proxy.accept(), server.getAddress().getPort());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static void tunnel(Socket client, int port) throws IOException {
		InputStream in = client.getInputStream();
		OutputStream out = client.getOutputStream();
		StringBuilder head = new StringBuilder();
		for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1;) {
			head.append((char) c);
		}
		if (!head.toString().startsWith("CONNECT ")) {
			out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			client.close();
			return;
		}
		Socket server = new Socket("127.0.0.1", port);
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		pipe(in, server.getOutputStream(), server);
		pipe(server.getInputStream(), out, client);
	}

	private static void pipe(InputStream from, OutputStream to, Socket end) {
		new Thread(() -> {
			try (end) {
				from.transferTo(to);
			} catch (IOException e) {
				// the other side closed the tunnel
			}
		}).start();
	}
}
