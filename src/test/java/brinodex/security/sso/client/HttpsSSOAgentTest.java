/*
 * Creates key material with keytool in a temporary folder, starts SSOServerStandIn over HTTPS with
 * it, and drives agents built with a client key store and a trust store. The server's certificate
 * goes into trust.jks, while client.jks holds only the client's own key pair, which lets one test
 * connect without trusting the server. All tests share the one server started in startServer.
 */
package brinodex.security.sso.client;

import static org.junit.Assert.*;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brinodex.security.sso.client.advanced.CachingSSOAgent;
import brinodex.security.sso.client.exceptions.SSOServiceUnavailableException;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.standin.SSOServerStandIn;

public class HttpsSSOAgentTest {

	/**
	 * As a class rule the folder exists before startServer runs and is deleted after the last
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static SSOServerStandIn server;
	private static URL serviceUrl;

	/** Runs the JDK's keytool on a store in the temporary folder. */
	private static void keytool(String... args) throws Exception {
		// Three slots beyond args: the keytool path first, then -storepass and its value last;
		// four args give seven entries.
		String[] command = new String[args.length + 3];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		command[args.length + 1] = "-storepass";
		command[args.length + 2] = "changeit";
		// Running in the folder lets keytool resolve the bare store and certificate names; a
		// nonzero exit fails the setup.
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).inheritIO().start();
		assertEquals(0, process.waitFor());
	}

	private static String store(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// The SAN entry names localhost, the host the agents connect to, so the TLS host check can
		// pass.
		keytool("-genkeypair", "-keystore", "server.jks", "-alias", "server", "-keyalg", "RSA", "-dname",
				"CN=localhost", "-ext", "SAN=dns:localhost", "-keypass", "changeit");
		keytool("-exportcert", "-keystore", "server.jks", "-alias", "server", "-file", "server.cer");
		keytool("-importcert", "-noprompt", "-keystore", "trust.jks", "-alias", "server", "-file", "server.cer");
		keytool("-genkeypair", "-keystore", "client.jks", "-alias", "client", "-keyalg", "RSA", "-dname",
				"CN=client", "-keypass", "changeit");
		server = new SSOServerStandIn(0, 600000, store("server.jks"), "changeit");
		server.addUser("alice", "secret", "user");
		serviceUrl = new URL(server.serve());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void runsTheJobsOverHttps() throws Exception {
		SimpleSSOAgent agent = new SimpleSSOAgent(serviceUrl, store("client.jks"), "changeit", store("trust.jks"),
				"changeit");
		assertTrue(agent.ssoServiceIsAvailable());
		assertEquals(600000, agent.getSessionTimeout());
		String id = agent.login("alice", "secret");
		assertTrue(agent.isLoggedIn(id));
		assertArrayEquals(new String[] { "user" }, agent.getRoles(id));
		agent.addCredential(id, new CredentialData("mail", "token"));
		assertEquals("token", agent.getCredential(id, "mail").getValue());
		agent.logout(id);
		// The server answers an ended id with a not-logged-in session instead of a 404.
		assertFalse(agent.richRefreshSessions(id)[0].getIsLoggedIn());
	}

	@Test
	public void cachingAgentWorksOverHttps() throws Exception {
		CachingSSOAgent agent = new CachingSSOAgent(serviceUrl, store("client.jks"), "changeit", store("trust.jks"),
				"changeit", 600, 600);
		String id = agent.login("alice", "secret");
		// A second login with the same credentials returns the same id from the cache.
		assertEquals(id, agent.login("alice", "secret"));
		assertTrue(agent.isLoggedIn("alice"));
	}

	@Test(expected = MalformedURLException.class)
	public void refusesHttpUrl() throws Exception {
		new SimpleSSOAgent(new URL("http://localhost/"), store("client.jks"), "changeit", store("trust.jks"),
				"changeit");
	}

	@Test
	public void doesNotConnectWithoutTheServersCertificate() throws Exception {
		// client.jks as trust store lacks the server certificate, so the handshake fails: the
		// agent reports unavailable and login throws SSOServiceUnavailableException.
		SimpleSSOAgent agent = new SimpleSSOAgent(serviceUrl, store("client.jks"), "changeit", store("client.jks"),
				"changeit");
		assertFalse(agent.ssoServiceIsAvailable());
		try {
			agent.login("alice", "secret");
			fail();
		} catch (SSOServiceUnavailableException e) {
			// the handshake fails
		}
	}
}
