/*
 * STAND-IN for the SSO server, which is not part of this project and can't be had here.
 * A small Restlet server that holds users, sessions and credentials in memory and answers
 * the calls that SimpleSSOAgent makes, as SimpleSSOAgent reads them. Not the real server.
 */
package brinodex.security.sso.standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.representation.ObjectRepresentation;
import org.restlet.util.Series;

import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.credentials.UsernamePasswordLogin;
import brinodex.security.sso.commons.session.ClientSession;

public class SSOServerStandIn extends Restlet {

	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, String[]> roles = new ConcurrentHashMap<String, String[]>();
	private final Map<String, ClientSession> sessions = new ConcurrentHashMap<String, ClientSession>();
	private final long sessionTimeout;
	private final Server server;

	/**
	 * @param port the port to bind on localhost, 0 for a free one
	 * @param sessionTimeout the session timeout reported to agents, in ms
	 * @param keyStore a JKS key store to serve HTTPS with, or null for HTTP
	 */
	public SSOServerStandIn(int port, long sessionTimeout, String keyStore, String keyStorePass) {
		this.sessionTimeout = sessionTimeout;
		server = new Server(new Context(), keyStore == null ? Protocol.HTTP : Protocol.HTTPS, "localhost", port, this);
		if (keyStore != null) {
			Series<?> parameters = server.getContext().getParameters();
			parameters.add("keystorePath", keyStore);
			parameters.add("keystorePassword", keyStorePass);
			parameters.add("keyPassword", keyStorePass);
			parameters.add("keystoreType", "JKS");
		}
	}

	public void addUser(String username, String password, String... userRoles) {
		passwords.put(username, password);
		roles.put(username, userRoles);
	}

	/** Starts serving and returns the service URL. */
	public String serve() throws Exception {
		server.start();
		return server.getProtocols().get(0).getSchemeName() + "://localhost:" + server.getActualPort() + "/";
	}

	public void close() throws Exception {
		server.stop();
	}

	@Override
	public synchronized void handle(Request request, Response response) {
		try {
			List<String> segments = new ArrayList<String>(request.getResourceRef().getSegments(true));
			segments.remove("");
			String path = String.join("/", segments);
			Method method = request.getMethod();
			if (path.isEmpty()) {
				response.setEntity("SSO server stand-in", MediaType.TEXT_PLAIN);
			} else if (path.equals("session") && method.equals(Method.POST)) {
				ClientSession session = login(request);
				if (session != null)
					response.setEntity(session.getSessionId(), MediaType.TEXT_PLAIN);
				else
					response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			} else if (path.equals("session/rich") && method.equals(Method.POST)) {
				reply(response, login(request));
			} else if (path.equals("session/timeout")) {
				reply(response, sessionTimeout);
			} else {
				handleSession(segments.get(0), String.join("/", segments.subList(1, segments.size())), request,
						response);
			}
		} catch (Exception e) {
			response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
	}

	private void handleSession(String id, String rest, Request request, Response response) throws Exception {
		Method method = request.getMethod();
		if (rest.equals("session/rich/refresh")) {
			// an unknown or ended id comes back as a session that is not logged in
			List<ClientSession> refreshed = new ArrayList<ClientSession>();
			for (String sessionId : id.split("&")) {
				ClientSession session = sessions.get(sessionId);
				refreshed.add(session != null ? session : new ClientSession(sessionId, null, null, null, null));
			}
			reply(response, refreshed.toArray(new ClientSession[refreshed.size()]));
			return;
		}
		ClientSession session = sessions.get(id);
		if (session == null) {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		} else if (rest.equals("session") && method.equals(Method.GET)) {
			reply(response, Boolean.TRUE);
		} else if (rest.equals("session") && method.equals(Method.DELETE)) {
			sessions.remove(id);
		} else if (rest.equals("session/refresh")) {
			response.setStatus(Status.SUCCESS_NO_CONTENT);
		} else if (rest.equals("session/roles")) {
			reply(response, session.getRoles());
		} else if (rest.equals("credentials") && method.equals(Method.POST)) {
			CredentialData credential = read(request);
			session.addCredential(credential);
			reply(response, credential);
		} else if (rest.startsWith("credentials/")) {
			List<String> names = Arrays.asList(rest.substring("credentials/".length()).split(","));
			List<CredentialData> selected = new ArrayList<CredentialData>();
			CredentialData[] all = session.getCredentials();
			for (CredentialData credential : all == null ? new CredentialData[0] : all) {
				if (names.contains("all") || names.contains(credential.getDataSource()))
					selected.add(credential);
			}
			if (method.equals(Method.DELETE)) {
				for (CredentialData credential : selected)
					session.removeCredential(credential);
			} else {
				reply(response, selected.toArray(new CredentialData[selected.size()]));
			}
		} else {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		}
	}

	/** Returns a new logged-in session, or null on a wrong username or password. */
	private ClientSession login(Request request) throws Exception {
		UsernamePasswordLogin login = read(request);
		String password = passwords.get(login.getUsername());
		if (password == null || !password.equals(login.getPassword()))
			return null;
		ClientSession session = new ClientSession(UUID.randomUUID().toString(), login.getUsername(), null,
				roles.get(login.getUsername()), null);
		session.setIsLoggedIn(true);
		sessions.put(session.getSessionId(), session);
		return session;
	}

	/** Reads the serialized object of the request, serialized objects being turned on for the stand-in alone. */
	private static <T extends Serializable> T read(Request request) throws Exception {
		return new ObjectRepresentation<T>(request.getEntity(), null, true, false).getObject();
	}

	private void reply(Response response, Serializable object) {
		if (object == null)
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		else
			response.setEntity(new ObjectRepresentation<Serializable>(object));
	}

	/**
	 * Starts the stand-in with the settings in the properties file given as the
	 * first argument, and prints its service URL.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		InputStream in = new FileInputStream(args[0]);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		SSOServerStandIn standIn = new SSOServerStandIn(Integer.parseInt(settings.getProperty("port")),
				Long.parseLong(settings.getProperty("sessionTimeout")), settings.getProperty("keyStore"),
				settings.getProperty("keyStorePassword"));
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("user.")) {
				String[] passwordAndRoles = settings.getProperty(name).split(":", 2);
				standIn.addUser(name.substring("user.".length()), passwordAndRoles[0],
						passwordAndRoles.length > 1 ? passwordAndRoles[1].split(",") : new String[0]);
			}
		}
		System.out.println("SSO server stand-in serving at " + standIn.serve());
		Thread.currentThread().join();
	}
}
