/*
 * Receives the token sent back after login. It stores the token as a site-wide cookie and
 * redirects to the page requested earlier. A missing or foreign target sends the user to this
 * application's root.
 */
package com.torridex.sso.client.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Filter implementation class ReviceAndSetTokenFilter
 */
public class ReviceAndSetTokenFilter implements Filter {

	static String URL_TOKEN_VALIDATE = "http://192.168.65.2:8090/userSys/token";
	static String URL_LOGIN = "http://192.168.65.2:8090/userSys/login.geek";

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		String token = req.getParameter("token");
		String uri = request.getParameter("uri");
		// Without a token the user goes back to login, and the uri parameter is passed along
		// unchanged.
		if (token == null || "".equals(token)) {
			resp.sendRedirect(URL_LOGIN + "?uri=" + uri);

		} else {
			Cookie cookie = new Cookie("token", token);
			cookie.setPath("/");
			resp.addCookie(cookie);
			String self = req.getRequestURL().toString();
			if (uri == null || !uri.startsWith(self.substring(0, self.length() - req.getRequestURI().length()) + "/")) {
				uri = req.getContextPath() + "/";
			}
			resp.sendRedirect(uri);

		}

	}

	/**
	 * Only these two parameters are read, and each call overwrites the shared static fields.
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		URL_LOGIN = fConfig.getInitParameter("login");
		URL_TOKEN_VALIDATE = fConfig.getInitParameter("validate");

	}

}
