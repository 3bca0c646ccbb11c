/*
 * Gates each request on a "token" cookie that a remote service validates. doFilter lets static
 * resources and URLs containing the configured pattern through, and passes the token-receiving URL
 * untouched. A request with no token goes to the login page. Otherwise the filter calls the
 * validation URL and reads back a serialized User through the restricted stream from
 * openUserStream. A User is stored in the session as "loginUser"; a missing one clears the cookie
 * and redirects to login. init overwrites the static endpoint fields, which all instances share.
 */
package com.torridex.sso.client.filter;

import com.torridex.sso.pojo.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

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
 * Servlet Filter implementation class ClientSSOFilter
 */
public class ClientSSOFilter implements Filter {

	static String URL_TOKEN_VALIDATE = "http://192.168.65.2:8090/userSys/token";
	static String URL_LOGIN = "http://192.168.65.2:8090/userSys/login.geek";
	static String URL_REVICE_ADN_SET_TOKEN = "";
	static String NO_FILTER_URL_PATTEN = "";

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		String validateUrl = URL_TOKEN_VALIDATE;
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		String projPath = req.getSession().getServletContext().getContextPath();
		// 当前访问的URL
		String curl = java.net.URLEncoder.encode(req.getRequestURL()
				.toString(), "UTF-8");

		// 如果访问的不检验token的页面和静态资源 直接通过 不用调用同一鉴权系统
		if (!NO_FILTER_URL_PATTEN.equals("")) {
			// curl is already URL-encoded, so the pattern is matched against the encoded form of
			// the request URL.
			if (curl.indexOf(NO_FILTER_URL_PATTEN) != -1) {
				chain.doFilter(request, resp);
				return;
			} else if (URLEncoder.encode(curl).indexOf(NO_FILTER_URL_PATTEN) != -1) {
				chain.doFilter(request, resp);
				return;

			} else if (curl.endsWith(".css") || curl.endsWith(".js")
					|| curl.endsWith(".png") || curl.endsWith(".jpg")
					|| curl.endsWith(".gif")) {
				chain.doFilter(request, resp);
				return;

			}
		}
		System.out.println(projPath + "-请求的url:" + curl);
		// 如果是正在接收token的url
		if (URLDecoder.decode(curl).equals(URL_REVICE_ADN_SET_TOKEN)) {
			chain.doFilter(req, resp);
			System.out.println(projPath + "-是接收token的url，所以不过滤-请求的url:"
					+ curl);
			return;
		}
		// curl goes to the validator as the uri parameter, already encoded.
		validateUrl += "?uri=" + curl;
		System.out.println("client:proj:url:" + curl);
		String token = "";
		// 取出cookies
		Cookie[] cookies = req.getCookies();
		if (cookies != null && cookies.length > 0) {
			for (Cookie cookie : cookies) {
				// If several cookies are named "token", the last one read wins.
				if (cookie.getName().equals("token")) {
					token = cookie.getValue();
				}
			}
		}
		// 如果token为空直接进入登录界面
		if (token == null || "".equals(token)) {
			System.out.println(projPath + "-没有token直接进入登录界面-请求的url:"
					+ curl);
			// suri tells the login page where to send the new token, and uri is the page to return
			// to afterwards.
			resp.sendRedirect(URL_LOGIN + "?suri=" + java.net.URLEncoder.encode(URL_REVICE_ADN_SET_TOKEN) + "&uri=" + curl);
			return;
		} else {
			// The token is appended exactly as the cookie holds it.
			validateUrl += "&token=" + token;
			// 调用同一鉴权系统验证token是否有效 有效则跳转之前url 无效则进入登录界面
			URL url = new URL(validateUrl);
			URLConnection connection = url.openConnection();
			InputStream input = connection.getInputStream();
			User user = null;
			// Both streams are closed here. A ClassNotFoundException leaves user null and leads to
			// the login redirect. An InvalidClassException from the class filter is an
			// IOException, so it propagates out of doFilter.
			try (input; ObjectInputStream objectInput = openUserStream(input)) {
				// 读取鉴权系统返回的用户
				user = (User) objectInput.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// 如果token超时或不存在,直接进入登录界面
			if (user == null) {
				// A cookie with the same name and path and a max age of 0 tells the browser to
				// delete its token.
				Cookie cookie = new Cookie("token", "");
				cookie.setMaxAge(0);
				cookie.setPath("/");
				resp.addCookie(cookie);
				System.out.println(projPath + "-token超时失效直接进入登录界面-请求的url:"
						+ curl);
				resp.sendRedirect(URL_LOGIN + "?suri="+java.net.URLEncoder.encode(URL_REVICE_ADN_SET_TOKEN)+"&uri=" + curl);
			} else {
				// 反之跳转到之前访问的页面
				System.out.println(projPath + "-登录成功-请求的url:" + curl);
				System.out.println(user);
				req.getSession().setAttribute("loginUser", user);
				chain.doFilter(req, resp);
			}
			return;
		}
	}

	/**
	 * Allows only User and classes under java.lang, java.util, java.math and java.sql. Array names
	 * are stripped first: "[[Ljava.lang.String;" has 2 brackets, leaving "java.lang.String".
	 * Primitive arrays such as "[I" leave one letter and resolve directly. Any other class throws
	 * InvalidClassException.
	 */
	private static ObjectInputStream openUserStream(InputStream input)
			throws IOException {
		return new ObjectInputStream(input) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				int dims = 0;
				while (dims < name.length() && name.charAt(dims) == '[') {
					dims++;
				}
				String base = name.substring(dims);
				if (dims > 0) {
					if (base.startsWith("L") && base.endsWith(";")) {
						base = base.substring(1, base.length() - 1);
					} else if (base.length() == 1) {
						return super.resolveClass(desc);
					}
				}
				if (base.equals(User.class.getName())
						|| base.startsWith("java.lang.")
						|| base.startsWith("java.util.")
						|| base.startsWith("java.math.")
						|| base.startsWith("java.sql.")) {
					return super.resolveClass(desc);
				}
				throw new InvalidClassException(name, "unexpected class");
			}
		};
	}

	/**
	 * getInitParameter returns null for a missing parameter, and that null replaces the default
	 * value.
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		URL_LOGIN = fConfig.getInitParameter("login");
		URL_TOKEN_VALIDATE = fConfig.getInitParameter("validate");
		URL_REVICE_ADN_SET_TOKEN = fConfig.getInitParameter("reviceAndSetToken");
		NO_FILTER_URL_PATTEN = fConfig.getInitParameter("noFilterUlr");
	}

}
