/*
 * Checks the mock agents, which need no server: MockSSOAgent refuses a wrong password, gives its
 * session the role mock_role and stores credentials itself, and MockAuthenticatingSSOAgent lets
 * the request proceed.
 */
package brinodex.security.sso.client.mock;

import static org.junit.Assert.*;

import org.junit.Test;
import org.restlet.resource.ResourceException;

import brinodex.security.sso.client.advanced.ControlFlow;
import brinodex.security.sso.client.exceptions.BadLoginException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;
import brinodex.security.sso.commons.credentials.CredentialData;

public class MockAgentsTest {

	private MockSSOAgent agent = new MockSSOAgent("alice", "secret");

	@Test(expected = BadLoginException.class)
	public void badLoginIsRefused() throws Exception {
		agent.login("alice", "wrong");
	}

	@Test
	public void sessionLivesUntilLogout() throws Exception {
		String id = agent.login("alice", "secret");
		assertTrue(agent.isLoggedIn(id));
		assertArrayEquals(new String[] { "mock_role" }, agent.getRoles(id));
		try {
			agent.isLoggedIn("unknown");
			fail();
		} catch (ResourceException e) {
			// Like the server, an unknown id fails with 404.
			assertEquals(404, e.getStatus().getCode());
		}
		agent.logout(id);
		try {
			agent.logout(id);
			fail();
		} catch (SessionNotFoundException e) {
			// the session ended with the first logout
		}
	}

	@Test
	public void credentialsAreStoredReadAndRemoved() throws Exception {
		String id = agent.richLogin("alice", "secret").getSessionId();
		assertNull(agent.getCredential(id, "mail"));
		agent.addCredential(id, new CredentialData("mail", "token"));
		agent.addCredential(id, new CredentialData("db", "pass"));
		assertEquals("token", agent.getCredential(id, "mail").getValue());
		// No match gives an empty array, not null.
		assertEquals(0, agent.getCredentials(id, "other").length);
		agent.removeCredential(id, "other");
		// Removing by MAIL also removes mail, so names match regardless of case.
		agent.removeCredential(id, "MAIL");
		assertNull(agent.getCredential(id, "mail"));
		assertEquals(1, agent.getAllCredentials(id).length);
		agent.removeAllCredentials(id);
		// Once emptied, getAllCredentials gives null.
		assertNull(agent.getAllCredentials(id));
	}

	@Test
	public void authenticatingMockAlwaysProceeds() throws Exception {
		// Null callback, request and response are accepted; status 1 comes with no URL.
		ControlFlow control = new MockAuthenticatingSSOAgent("alice", "secret").authenticate("http://login", null,
				null, null);
		assertEquals(1, control.getStatus());
		assertNull(control.getURL());
	}
}
