/*
 * Tests the filter that receives a token from the SSO server, using plain mocks and the config
 * from ClientSSOFilterTest. revice() re-inits the filter on each call and stubs a request to
 * /reviceAndSetToken at an empty context path with the given token and uri parameters.
 */
package com.torridex.sso.client.filter;

import static org.mockito.Mockito.*;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ReviceAndSetTokenFilterTest {

	HttpServletRequest req = mock(HttpServletRequest.class);
	HttpServletResponse resp = mock(HttpServletResponse.class);
	ReviceAndSetTokenFilter filter = new ReviceAndSetTokenFilter();

	void revice(String token, String uri) throws Exception {
		filter.init(ClientSSOFilterTest.config("http://localhost/token"));
		when(req.getRequestURL()).thenReturn(new StringBuffer("http://localhost/reviceAndSetToken"));
		when(req.getRequestURI()).thenReturn("/reviceAndSetToken");
		when(req.getContextPath()).thenReturn("");
		when(req.getParameter("token")).thenReturn(token);
		when(req.getParameter("uri")).thenReturn(uri);
		filter.doFilter(req, resp, mock(FilterChain.class));
	}

	@Test
	public void tokenSetsCookieAndReturnsToUri() throws Exception {
		revice("t1", "http://localhost/page");
		// The cookie path "/" is checked, so the token reaches every path of the site.
		verify(resp).addCookie(argThat(c -> c.getName().equals("token") && c.getValue().equals("t1") && c.getPath().equals("/")));
		verify(resp).sendRedirect("http://localhost/page");
		// A uri on a host other than localhost is expected to be replaced by "/".
		revice("t1", "http://example.com/page");
		verify(resp).sendRedirect("/");
	}

	@Test
	public void noTokenRedirectsToLogin() throws Exception {
		revice(null, "http://localhost/page");
		// Without a token, the login redirect carries uri unencoded and sets no cookie.
		verify(resp).sendRedirect("http://localhost/login?uri=http://localhost/page");
		verify(resp, never()).addCookie(any());
	}

}
