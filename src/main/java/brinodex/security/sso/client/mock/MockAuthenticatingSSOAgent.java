/*
 * Agent for tests that inherits the one-session, fixed-credential behavior of MockSSOAgent and
 * adds an authentication step. That step always reports success and gives no redirect URL.
 */
package brinodex.security.sso.client.mock;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.resource.ResourceException;

import brinodex.security.sso.client.advanced.AuthenticatingSSOAgent;
import brinodex.security.sso.client.advanced.ControlFlow;
import brinodex.security.sso.client.advanced.SSOSessionAware;
import brinodex.security.sso.client.exceptions.SSOServiceUnavailableException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;

public class MockAuthenticatingSSOAgent extends MockSSOAgent implements
		AuthenticatingSSOAgent {

	protected String testURL;		
	
	public MockAuthenticatingSSOAgent(String username, String password) {
		super(username, password);
	}

	public MockAuthenticatingSSOAgent(String username, String password, String[] roles) {
		super(username, password, roles);
	}

	@Override
	public ControlFlow authenticate(String ssoLoginURL,
			SSOSessionAware ssoAwareObject, HttpServletRequest request,
			HttpServletResponse response) throws SSOServiceUnavailableException,
			ResourceException, IOException, ClassNotFoundException,
			SessionNotFoundException {
		// All arguments are ignored and no session is created or checked, so callers always get
		// status 1 and a null URL, whatever the request or login URL holds.
		ControlFlow control = new ControlFlow();
		// ok
		control.setStatus(1);
		control.setURL(null);
		return control;
	}

	@Override
	public Cookie getCookie(HttpServletRequest request, String cookieName) {
		// Returns null for every request and cookie name, so code that reads SSO cookies through
		// this agent never finds one.
		return null;
	}
}
