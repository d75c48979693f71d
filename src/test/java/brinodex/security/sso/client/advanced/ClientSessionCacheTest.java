package brinodex.security.sso.client.advanced;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import brinodex.security.sso.client.SimpleSSOAgent;
import brinodex.security.sso.commons.session.ClientSession;
import brinodex.security.sso.standin.SSOServerStandIn;

public class ClientSessionCacheTest {

	private SSOServerStandIn server;
	private SimpleSSOAgent agent;
	private ClientSessionCache cache = ClientSessionCache.get();

	@Before
	public void startServer() throws Exception {
		server = new SSOServerStandIn(0, 600000, null, null);
		server.addUser("alice", "secret", "user");
		server.addUser("bob", "secret", "user");
		agent = new SimpleSSOAgent(new URL(server.serve()));
		cache.subscribe(agent);
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/** Waits up to ten seconds for the condition. */
	private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		return condition.getAsBoolean();
	}

	@Test
	public void expiryCheckerThenRefresherDropSessions() throws Exception {
		// an id left from an earlier session of the same user stops no check
		cache.cache(agent.richLogin("alice", "secret"));
		cache.cache(agent.richLogin("alice", "secret"));
		cache.remove("alice");
		cache.startSessionExpiryChecker(1, 1, 1);
		Thread.sleep(2000);
		// the expiry checker drops a session that stayed idle past the lifetime
		cache.cache(agent.richLogin("alice", "secret"));
		assertTrue(eventually(() -> cache.size() == 0));

		// the refresher drops a session that ended on the server and keeps a live one
		cache.startSessionExpiryChecker(600, 600, 600);
		ClientSession live = agent.richLogin("alice", "secret");
		ClientSession ended = agent.richLogin("bob", "secret");
		cache.cache(live);
		cache.cache(ended);
		agent.logout(ended.getSessionId());
		cache.startSessionRefresher(0, 1);
		assertTrue(eventually(() -> cache.read(ended.getSessionId()) == null));
		assertEquals(live.getSessionId(), cache.read("alice").getSessionId());
	}
}
