/*
 * Walks one user through the agent's calls against the service URL in args[0]: an availability
 * check, login with args[1] and args[2], roles, timeout, storing and reading back a credential,
 * logout, then a login check that now fails.
 */
package brinodex.security.sso.example;

import java.net.URL;
import java.util.Arrays;

import brinodex.security.sso.client.SimpleSSOAgent;
import brinodex.security.sso.client.exceptions.BadLoginException;
import brinodex.security.sso.commons.credentials.CredentialData;

/**
 * The library's example: runs a SimpleSSOAgent against an SSO service.
 * Arguments: the service URL, a username and a password.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SimpleSSOAgent agent = new SimpleSSOAgent(new URL(args[0]));
		System.out.println("service available: " + agent.ssoServiceIsAvailable());
		String sessionId;
		try {
			sessionId = agent.login(args[1], args[2]);
		} catch (BadLoginException e) {
			System.out.println("login failed: " + e.getMessage());
			// A refused login ends the run before any call that needs a session id.
			return;
		}
		System.out.println("logged in, session " + sessionId);
		System.out.println("roles: " + Arrays.toString(agent.getRoles(sessionId)));
		System.out.println("session timeout: " + agent.getSessionTimeout() + " ms");
		agent.addCredential(sessionId, new CredentialData("mail", "imap-token-42"));
		System.out.println("credential 'mail': " + agent.getCredential(sessionId, "mail").getValue());
		agent.logout(sessionId);
		System.out.println("logged out");
		try {
			// After logout this throws (a 404 in SimpleSSOAgentTest), so the catch prints the no
			// line.
			System.out.println("logged in: " + agent.isLoggedIn(sessionId));
		} catch (Exception e) {
			System.out.println("logged in: no (" + e.getMessage() + ")");
		}
	}
}
