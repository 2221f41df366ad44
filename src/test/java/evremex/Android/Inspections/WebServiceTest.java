/*
 * An HttpServer on a loopback port chosen by the system stands in for the web service. Each test
 * sets status and reply before making a call; the single handler answers every path with them and
 * records the request body in lastBody so the test can check what was sent.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import XML.SAX;

/**
 * ReST and the SAX login against a tiny server whose status and reply each test chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	private HttpServer http;
	private int status;
	private String reply;
	private String lastBody;

	@Before
	public void setUp() throws IOException {
		AppRunner.reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// The body is read before the reply goes out, so lastBody is set by the time the
			// client call returns.
			lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			// The declared length matches the UTF-8 bytes written just below.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		http.start();
		// The trailing slash makes the base URL match the root context.
		Global.config.webServiceURL = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		Global.config.username = "jdoe";
		Global.config.password = "secret";
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once.
		http.stop(0);
	}

	@Test
	public void restThrowsOnANonOkStatus() throws Exception {
		status = 500;
		reply = "server down";
		HttpURLConnection conn = (HttpURLConnection) new URL(Global.config.webServiceURL).openConnection();
		try {
			// With null as the last argument, the body is expected to carry no Param2 field.
			ReST.getXMLInputStream(conn, "GetInspections", "2024-03-15", null);
			fail("a 500 reply must throw");
		} catch (IOException ex) {
			// The exception message is expected to include the HTTP status code.
			assertTrue(ex.getMessage().contains("500"));
		}
		// The request body was still sent as form fields even though the reply failed.
		assertTrue(lastBody.contains("Operation=GetInspections"));
		assertTrue(lastBody.contains("Param1=2024-03-15"));
		assertTrue(!lastBody.contains("Param2"));
	}

	@Test
	public void loginReplyWithAnErrorCodeThrowsItsMessage() throws Exception {
		status = 200;
		// Only ErrorMessage is asserted; ErrorCode 1 is what makes the login call throw.
		reply = "<LoginResponse><ErrorCode>1</ErrorCode><ErrorMessage>Invalid user name or password</ErrorMessage>"
				+ "<WipeAction>1</WipeAction><ServerVersion>7.4</ServerVersion><Response></Response></LoginResponse>";
		try {
			SAX.LoginRequest();
			fail("ErrorCode 1 must throw");
		} catch (Exception ex) {
			assertEquals("Invalid user name or password", ex.getMessage());
		}

	}
}
