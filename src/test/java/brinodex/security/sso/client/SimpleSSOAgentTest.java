/*
 * Tests SimpleSSOAgent over plain HTTP against one SSOServerStandIn holding alice with roles admin
 * and user, shared by all tests through static fields. Tests that need a session log in their own,
 * so none depends on another's state. Failures are checked by the exception each case yields:
 * BadLoginException for a refused login, SSOServiceUnavailableException when nothing answers,
 * SessionNotFoundException for unknown ids, and a plain ResourceException for other error
 * statuses. The last test runs Example.main and reads its printed output.
 */
package brinodex.security.sso.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

import brinodex.security.sso.client.exceptions.BadLoginException;
import brinodex.security.sso.client.exceptions.SSOServiceUnavailableException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.session.ClientSession;
import brinodex.security.sso.example.Example;
import brinodex.security.sso.standin.SSOServerStandIn;

public class SimpleSSOAgentTest {

	private static SSOServerStandIn server;
	private static String serviceUrl;
	private static SimpleSSOAgent agent;

	@BeforeClass
	public static void startServer() throws Exception {
		// A null key store makes the server speak HTTP.
		server = new SSOServerStandIn(0, 600000, null, null);
		server.addUser("alice", "secret", "admin", "user");
		serviceUrl = server.serve();
		agent = new SimpleSSOAgent(new URL(serviceUrl));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void logsIn() throws Exception {
		assertNotNull(agent.login("alice", "secret"));
		ClientSession session = agent.richLogin("alice", "secret");
		assertTrue(session.getIsLoggedIn());
		assertEquals("alice", session.getUsername());
		assertArrayEquals(new String[] { "admin", "user" }, session.getRoles());
		assertTrue(agent.isLoggedIn(session.getSessionId()));
	}

	@Test
	public void wrongLoginIsBadLogin() throws Exception {
		try {
			agent.login("alice", "wrong");
			fail();
		} catch (BadLoginException e) {
			// refused
		}
		try {
			// An unknown user is refused the same way as a wrong password; the server answers both
			// with a 404.
			agent.richLogin("nobody", "secret");
			fail();
		} catch (BadLoginException e) {
			// refused
		}
	}

	@Test
	public void serverDownIsUnavailable() throws Exception {
		// Binding port 0 and closing at once yields a port that is most likely free, so connecting
		// to it is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		SimpleSSOAgent down = new SimpleSSOAgent(new URL("http://localhost:" + port + "/"));
		assertFalse(down.ssoServiceIsAvailable());
		try {
			down.login("alice", "secret");
			fail();
		} catch (SSOServiceUnavailableException e) {
			// nothing listens there
		}
		try {
			down.getSessionTimeout();
			fail();
		} catch (SSOServiceUnavailableException e) {
			// nothing listens there
		}
	}

	@Test
	public void serverErrorFailsTheLogin() throws Exception {
		// Answers every request with 500.
		Server failing = new Server(Protocol.HTTP, 0, new Restlet() {
			@Override
			public void handle(Request request, Response response) {
				response.setStatus(Status.SERVER_ERROR_INTERNAL);
			}
		});
		failing.start();
		try {
			new SimpleSSOAgent(new URL("http://localhost:" + failing.getActualPort() + "/")).login("alice", "secret");
			fail();
		} catch (ResourceException e) {
			// A 500 is not turned into BadLoginException; the ResourceException reaches the caller
			// with its status.
			assertEquals(500, e.getStatus().getCode());
		} finally {
			failing.stop();
		}
	}

	@Test
	public void checksAndRefreshesSessions() throws Exception {
		String live = agent.login("alice", "secret");
		String ended = agent.login("alice", "secret");
		agent.logout(ended);
		agent.refreshSession(live);
		// Sessions come back in argument order; the ended id is still returned, just not logged
		// in.
		ClientSession[] sessions = agent.richRefreshSessions(ended, live);
		assertEquals(ended, sessions[0].getSessionId());
		assertFalse(sessions[0].getIsLoggedIn());
		assertEquals(live, sessions[1].getSessionId());
		assertTrue(sessions[1].getIsLoggedIn());
		try {
			// Unlike richRefreshSessions, isLoggedIn on an ended id fails with the server's 404.
			agent.isLoggedIn(ended);
			fail();
		} catch (ResourceException e) {
			assertEquals(404, e.getStatus().getCode());
		}
		try {
			agent.refreshSession("unknown");
			fail();
		} catch (SessionNotFoundException e) {
			// unknown id
		}
	}

	@Test(expected = SessionNotFoundException.class)
	public void secondLogoutFails() throws Exception {
		String id = agent.login("alice", "secret");
		agent.logout(id);
		// The first logout removed the session, so the second finds none.
		agent.logout(id);
	}

	@Test
	public void storesCredentialsOnTheSession() throws Exception {
		String id = agent.login("alice", "secret");
		agent.addCredential(id, new CredentialData("mail", "token"));
		agent.addCredential(id, new CredentialData("db", "pass"));
		agent.addCredential(id, new CredentialData("ftp", "key"));
		assertEquals("token", agent.getCredential(id, "mail").getValue());
		assertNull(agent.getCredential(id, "other"));
		// Only the named data sources are returned: db and ftp, two of the three stored.
		assertEquals(2, agent.getCredentials(id, "db", "ftp").length);
		agent.removeCredential(id, "mail");
		assertEquals(2, agent.getAllCredentials(id).length);
		agent.removeAllCredentials(id);
		// An emptied session gives an empty array here, not null, since the server replies to a
		// selection with an array even when nothing matches.
		assertEquals(0, agent.getAllCredentials(id).length);
		try {
			agent.getCredential("unknown", "mail");
			fail();
		} catch (SessionNotFoundException e) {
			// unknown session
		}
	}

	@Test
	public void readsRoles() throws Exception {
		assertArrayEquals(new String[] { "admin", "user" }, agent.getRoles(agent.login("alice", "secret")));
		try {
			agent.getRoles("unknown");
			fail();
		} catch (SessionNotFoundException e) {
			// unknown session
		}
	}

	@Test
	public void reportsAvailabilityAndTimeout() throws Exception {
		assertTrue(agent.ssoServiceIsAvailable());
		assertEquals(600000, agent.getSessionTimeout());
	}

	@Test
	public void exampleRunsThroughTheJobs() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes every println land in the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			Example.main(new String[] { serviceUrl, "alice", "secret" });
		} finally {
			// Restoring System.out in finally keeps later tests printing to the console even if
			// Example.main throws.
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("roles: [admin, user]"));
		assertTrue(out.toString(), out.toString().contains("credential 'mail': imap-token-42"));
		// This line comes from Example's catch, since isLoggedIn throws after logout.
		assertTrue(out.toString(), out.toString().contains("logged in: no"));
	}
}
