/*
 * Feeds AuthenticatingSSOAgentImpl mock GET requests for /app/page that carry a session id as the
 * SSO_SESSION_ID parameter, as a cookie or not at all, with real ids from a SimpleSSOAgent login
 * on SSOServerStandIn. A valid id gives status 1 and a response cookie; an invalid or missing one
 * gives status 2 with a redirect to LOGIN carrying the encoded page URL. The callback's loggedIn
 * flag is recorded for each call.
 */
package brinodex.security.sso.client.advanced;

import static org.junit.Assert.*;

import java.net.URL;

import javax.servlet.http.Cookie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import brinodex.security.sso.client.SimpleSSOAgent;
import brinodex.security.sso.standin.SSOServerStandIn;

public class AuthenticatingSSOAgentImplTest {

	private static final String LOGIN = "http://sso.example/login";

	private static SSOServerStandIn server;
	private static SimpleSSOAgent serverAgent;
	private static AuthenticatingSSOAgentImpl agent;

	private MockHttpServletResponse response = new MockHttpServletResponse();
	/**
	 * A Boolean, so null means the callback has not run since the last reset.
	 */
	private Boolean toldLoggedIn;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SSOServerStandIn(0, 600000, null, null);
		server.addUser("alice", "secret", "user");
		URL serviceUrl = new URL(server.serve());
		serverAgent = new SimpleSSOAgent(serviceUrl);
		agent = new AuthenticatingSSOAgentImpl(serviceUrl, 600, 600);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	private ControlFlow authenticate(String parameter, String cookie) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
		request.setContextPath("/app");
		request.setServletPath("/page");
		if (parameter != null) {
			// The mock request keeps the query string and the parameters apart, so both are set.
			request.setQueryString("SSO_SESSION_ID=" + parameter);
			request.addParameter("SSO_SESSION_ID", parameter);
		}
		if (cookie != null)
			request.setCookies(new Cookie("SSO_SESSION_ID", cookie));
		return agent.authenticate(LOGIN, (loggedIn, sessionId) -> toldLoggedIn = loggedIn, request, response);
	}

	@Test
	public void validSessionIdParameterSetsCookieAndProceeds() throws Exception {
		String id = serverAgent.login("alice", "secret");
		ControlFlow control = authenticate(id, null);
		assertEquals(1, control.getStatus());
		// The mock's default server name and port give localhost:80, and the query string is kept.
		assertEquals("http://localhost:80/app/page?SSO_SESSION_ID=" + id, control.getURL());
		assertEquals(id, response.getCookie("SSO_SESSION_ID").getValue());
		assertTrue(toldLoggedIn);
	}

	@Test
	public void validCookieProceeds() throws Exception {
		ControlFlow control = authenticate(null, serverAgent.login("alice", "secret"));
		assertEquals(1, control.getStatus());
		assertTrue(toldLoggedIn);
	}

	@Test
	public void invalidSessionRedirectsToLogin() throws Exception {
		String expected = LOGIN + "?SSO_ACTUAL_DESTINATION=http%3A%2F%2Flocalhost%3A80%2Fapp%2Fpage";
		ControlFlow control = authenticate("invalid", null);
		assertEquals(2, control.getStatus());
		assertEquals(expected + "%3F", control.getURL());
		assertFalse(toldLoggedIn);

		// Reset, so the next assertFalse can't pass on the first call's value.
		toldLoggedIn = null;
		control = authenticate(null, "invalid");
		assertEquals(2, control.getStatus());
		assertEquals(expected, control.getURL());
		// Max age 0 tells the browser to delete the invalid cookie.
		assertEquals(0, response.getCookie("SSO_SESSION_ID").getMaxAge());
		assertFalse(toldLoggedIn);
	}

	@Test
	public void noSessionRedirectsToLogin() throws Exception {
		ControlFlow control = authenticate(null, null);
		assertEquals(2, control.getStatus());
		assertTrue(control.getURL().startsWith(LOGIN + "?SSO_ACTUAL_DESTINATION="));
	}
}
