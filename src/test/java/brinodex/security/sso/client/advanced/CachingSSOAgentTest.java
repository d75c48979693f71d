/*
 * Checks CachingSSOAgent against SSOServerStandIn, reading the shared cache through
 * ClientSessionCache.get() and the server side through a plain SimpleSSOAgent. Sessions can be
 * looked up by id or by username, and an id the cache lacks falls back to the server.
 */
package brinodex.security.sso.client.advanced;

import static org.junit.Assert.*;

import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import brinodex.security.sso.client.SimpleSSOAgent;
import brinodex.security.sso.client.exceptions.BadLoginException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.standin.SSOServerStandIn;

public class CachingSSOAgentTest {

	private static SSOServerStandIn server;
	private static SimpleSSOAgent serverAgent;
	private static CachingSSOAgent agent;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SSOServerStandIn(0, 600000, null, null);
		// Each test logs in its own user, so no test finds another's session by username.
		for (String user : new String[] { "alice", "bob", "carol", "dave" })
			server.addUser(user, "secret", "user");
		URL serviceUrl = new URL(server.serve());
		serverAgent = new SimpleSSOAgent(serviceUrl);
		agent = new CachingSSOAgent(serviceUrl, 600, 600);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void readsSessionsByIdOrUsernameFromTheCache() throws Exception {
		String id = agent.login("alice", "secret");
		assertEquals(id, agent.richLogin("alice", "secret").getSessionId());
		try {
			agent.login("alice", "wrong");
			fail();
		} catch (BadLoginException e) {
			// the cached session is not handed out without the password
		}
		assertTrue(agent.isLoggedIn(id));
		assertTrue(agent.isLoggedIn("alice"));
		assertArrayEquals(new String[] { "user" }, agent.getRoles("alice"));
		agent.addCredential(id, new CredentialData("mail", "token"));
		assertEquals("token", agent.getCredential("alice", "mail").getValue());
		// Only mail exists, so asking for mail and db gives one.
		assertEquals(1, agent.getCredentials(id, "mail", "db").length);
	}

	@Test
	public void readsAnUncachedSessionFromTheServer() throws Exception {
		String id = serverAgent.login("bob", "secret");
		// bob's session was made by serverAgent and is not cached; getRoles gives null for it.
		assertNull(agent.getRoles(id));
		agent.addCredential(id, new CredentialData("mail", "token"));
		// The credential written through the caching agent is on the server.
		assertEquals("token", serverAgent.getCredential(id, "mail").getValue());
		agent.removeCredential(id, "mail");
		assertNull(serverAgent.getCredential(id, "mail"));
		try {
			agent.addCredential("unknown", new CredentialData("mail", "token"));
			fail();
		} catch (SessionNotFoundException e) {
			// neither cached nor on the server
		}
		assertTrue(agent.isLoggedIn(id));
		// The isLoggedIn check on the server put bob's session into the cache under his username.
		assertEquals(id, ClientSessionCache.get().read("bob").getSessionId());
		// An unknown id gives false here, where SimpleSSOAgent throws a 404.
		assertFalse(agent.isLoggedIn("unknown"));
	}

	@Test
	public void credentialChangesReachCacheAndServer() throws Exception {
		String id = agent.login("carol", "secret");
		// Removing a credential the session lacks is allowed.
		agent.removeCredential("carol", "mail");
		agent.addCredential("carol", new CredentialData("mail", "token"));
		agent.addCredential(id, new CredentialData("db", "pass"));
		assertEquals(2, serverAgent.getAllCredentials(id).length);
		agent.removeCredential("carol", "mail");
		assertNull(agent.getCredential(id, "mail"));
		assertNull(serverAgent.getCredential(id, "mail"));
		agent.removeAllCredentials("carol");
		// The cache reports no credentials as null while the server gives an empty array.
		assertNull(agent.getCredentials(id, "db"));
		assertEquals(0, serverAgent.getAllCredentials(id).length);
	}

	@Test
	public void logoutEndsTheSessionInCacheAndServer() throws Exception {
		String id = agent.login("dave", "secret");
		agent.logout(id);
		// Logout drops the session from the cache and ends it on the server.
		assertNull(ClientSessionCache.get().read(id));
		assertFalse(serverAgent.richRefreshSessions(id)[0].getIsLoggedIn());
		assertFalse(agent.isLoggedIn(id));
	}
}
