/*
 * Tests the client SSO filter against a real HTTP token service started once per class on a
 * loopback port. The service records each lookup's raw query in query and replies with whatever
 * answer holds, written with Java serialization. A test sets answer before calling request().
 * setUp points the filter's validate URL at that service and resets query, and it resets answer to
 * a User named alice. request() stubs the request URL and an optional token cookie, then runs
 * doFilter. The tests check redirects, cookies, whether the chain was called and session
 * attributes.
 */
package com.torridex.sso.client.filter;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.sun.net.httpserver.HttpServer;
import com.torridex.sso.pojo.User;

import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class ClientSSOFilterTest {

	/**
	 * The expected login redirect is the configured login URL, with suri set to the
	 * percent-encoded reviceAndSetToken URL and uri set to the percent-encoded requested page.
	 */
	static final String LOGIN = "http://localhost/login?suri=http%3A%2F%2Flocalhost%2FreviceAndSetToken&uri=http%3A%2F%2Flocalhost%2Fpage";
	static HttpServer tokenService;
	/**
	 * Static so the handler thread sees what the test set; null makes the service send a
	 * serialized null.
	 */
	static Object answer;
	static String query;

	/**
	 * Deep stubs make req.getSession() return the same mock on every call, so a later verify on it
	 * sees the filter's setAttribute.
	 */
	HttpServletRequest req = mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);
	HttpServletResponse resp = mock(HttpServletResponse.class);
	FilterChain chain = mock(FilterChain.class);
	ClientSSOFilter filter = new ClientSSOFilter();

	@BeforeClass
	public static void startTokenService() throws Exception {
		// Port 0 lets the system pick a free port, which setUp reads back.
		tokenService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tokenService.createContext("/token", ex -> {
			query = ex.getRequestURI().getRawQuery();
			// A length of 0 sends a chunked body, so the serialized object may be any size.
			ex.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody())) {
				out.writeObject(answer);
			}
		});
		tokenService.start();
	}

	@AfterClass
	public static void stopTokenService() {
		tokenService.stop(0);
	}

	static FilterConfig config(String validate) {
		FilterConfig config = mock(FilterConfig.class);
		when(config.getInitParameter("login")).thenReturn("http://localhost/login");
		when(config.getInitParameter("validate")).thenReturn(validate);
		when(config.getInitParameter("reviceAndSetToken")).thenReturn("http://localhost/reviceAndSetToken");
		when(config.getInitParameter("noFilterUlr")).thenReturn("public");
		return config;
	}

	@Before
	public void setUp() throws Exception {
		filter.init(config("http://127.0.0.1:" + tokenService.getAddress().getPort() + "/token"));
		query = null;
		answer = new User("alice");
	}

	void request(String url, String token) throws Exception {
		when(req.getRequestURL()).thenReturn(new StringBuffer(url));
		// With no token, getCookies returns null, as a container does for a request without
		// cookies.
		when(req.getCookies()).thenReturn(token == null ? null : new Cookie[] { new Cookie("token", token) });
		filter.doFilter(req, resp, chain);
	}

	@Test
	public void validTokenPutsUserInSession() throws Exception {
		request("http://localhost/page", "t1");
		// The lookup is expected to carry the encoded page URL and the cookie's token.
		assertEquals("uri=http%3A%2F%2Flocalhost%2Fpage&token=t1", query);
		verify(chain).doFilter(req, resp);
		ArgumentCaptor<User> user = ArgumentCaptor.forClass(User.class);
		verify(req.getSession()).setAttribute(eq("loginUser"), user.capture());
		assertEquals("alice", user.getValue().getUserName());
	}

	@Test
	public void missingOrUnknownTokenRedirectsToLogin() throws Exception {
		request("http://localhost/page", null);
		verify(resp).sendRedirect(LOGIN);
		// A null answer stands for a token the service does not know; the filter is then expected
		// to blank the cookie and redirect again, so redirects total two.
		answer = null;
		request("http://localhost/page", "gone");
		verify(resp).addCookie(argThat(c -> c.getName().equals("token") && c.getValue().isEmpty()));
		verify(resp, times(2)).sendRedirect(LOGIN);
		verify(chain, never()).doFilter(req, resp);
	}

	@Test
	public void publicStaticAndReviceUrlsPassUnchecked() throws Exception {
		// The public path, the .css file and the exact reviceAndSetToken URL are expected to pass;
		// a path under reviceAndSetToken with no token is expected to redirect to login. A null
		// query shows that none of the four looked up a token.
		request("http://localhost/public/x", "t1");
		request("http://localhost/a.css", "t1");
		request("http://localhost/reviceAndSetToken", "t1");
		request("http://localhost/reviceAndSetToken/page", null);
		verify(chain, times(3)).doFilter(req, resp);
		verify(resp).sendRedirect(startsWith("http://localhost/login?"));
		assertNull(query);
	}

	@Test(expected = InvalidClassException.class)
	public void foreignClassFromTokenServiceIsRefused() throws Exception {
		// A File is not a User, so the filter is expected to refuse it during deserialization and
		// let InvalidClassException escape doFilter.
		answer = new File("x");
		request("http://localhost/page", "t1");
	}

}
