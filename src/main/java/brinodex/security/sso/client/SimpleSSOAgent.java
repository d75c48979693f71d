/*
 * Implements the agent contract as a REST client of an SSO service. Each operation builds a
 * Restlet ClientResource on a URL made from the base URI, often a session id path segment, and a
 * fixed resource path. It sends one request and releases the resource in a finally block. The
 * store-based constructor first runs the plain one, which normalises the base URI, then requires
 * https and builds the Context that later requests are created with. Failures arrive as
 * ResourceException: bad request or not found become BadLoginException or
 * SessionNotFoundException, a connector communication error becomes
 * SSOServiceUnavailableException, and any other status is rethrown unchanged.
 */
package brinodex.security.sso.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.ssl.DefaultSslContextFactory;
import org.restlet.representation.ObjectRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

import brinodex.security.sso.client.exceptions.BadLoginException;
import brinodex.security.sso.client.exceptions.SSOServiceUnavailableException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.credentials.UsernamePasswordLogin;
import brinodex.security.sso.commons.model.CredentialDataRepresentation;
import brinodex.security.sso.commons.model.UsernamePasswordLoginRepresentation;
import brinodex.security.sso.commons.session.ClientSession;

public class SimpleSSOAgent implements SSOAgent {
	/**
	 * Restlet context handed to every ClientResource and Client this agent creates; only
	 * buildSSLContext assigns it, so with the one-argument constructor it stays null.
	 */
	protected Context context;
	/**
	 * The URL exactly as given, while baseUri below is its string form guaranteed to end in "/",
	 * which every request path is appended to.
	 */
	protected URL _baseUri;
	protected String baseUri;
	protected String keyStore, trustStore;
	protected String keyStorePass, trustStorePass;
	protected SSLContext sslContext;
	/**
	 * When true, each ClientResource is switched to HTTPS and ssoServiceIsAvailable builds an
	 * HTTPS client instead of an HTTP one.
	 */
	protected boolean sslMode = false;
	protected Logger log = Logger.getLogger(SimpleSSOAgent.class);

	
	public SimpleSSOAgent(URL serviceUri) {
		// every body sent and every reply read is a serialized Java object
		ObjectRepresentation.VARIANT_OBJECT_BINARY_SUPPORTED = true;
		String uri = serviceUri.toExternalForm();
		// Appending the slash lets every method concatenate paths directly: a service URL ending
		// in "/sso" becomes ".../sso/", so login posts to ".../sso/session" rather than
		// ".../ssosession".
		if (!uri.endsWith("/")) {
			uri = uri + "/";
		}
		_baseUri = serviceUri;
		baseUri = uri;
		if(log.isDebugEnabled()) {
			log.info("Using serviceUri '" + baseUri +"'.");
		}
	}

	public SimpleSSOAgent(URL serviceUri, String keyStore, String keyStorePass, String trustStore, String trustStorePass)
			throws Exception {
		this(serviceUri);
		// The check runs on the normalised string set by this(serviceUri), so it must come after
		// that call; any other scheme fails here before any store field is set.
		if (!baseUri.startsWith("https://")) {
			MalformedURLException ex = new MalformedURLException("Specified service URI '" + baseUri + "' is not HTTPS!");
			log.error(ex.getMessage());
			throw ex;
		}

		// These fields must be assigned before buildSSLContext, which reads them into the context
		// parameters.
		this.keyStore = keyStore;
		this.keyStorePass = keyStorePass;
		this.trustStore = trustStore;
		this.trustStorePass = trustStorePass;
		this.sslMode = true;

		buildSSLContext();
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#login(java.lang.String, java.lang.String)
	 */
	public String login(String username, String password) throws SSOServiceUnavailableException, BadLoginException {

		String sessionId = null;

		// Login needs no session id, so the path is just "session" under the base URI.
		ClientResource cr = new ClientResource(context, baseUri + "session");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		UsernamePasswordLogin login = new UsernamePasswordLogin(username, password);
		try {
			sessionId = cr.post(
					new UsernamePasswordLoginRepresentation(MediaType.APPLICATION_JAVA_OBJECT, login),
					String.class);

			// A reply without a session id is treated the same as rejected credentials.
			if (sessionId == null)
				throw new BadLoginException();
		} catch (ResourceException e) {
			// Bad request and not found both mean the server refused the credentials; a
			// communication error means the service could not be reached; anything else propagates
			// as the original ResourceException.
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new BadLoginException();
			else {
				if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
					throw new SSOServiceUnavailableException();
				else
					throw e;
			}

		} finally {
			cr.release();
		}
		return sessionId;
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#richLogin(java.lang.String, java.lang.String)
	 */
	public ClientSession richLogin(String username, String password) throws SSOServiceUnavailableException,
			BadLoginException {
		ClientSession session = null;

		// Same request as login but on "session/rich"; here a null reply is not checked and is
		// returned as null.
		ClientResource cr = new ClientResource(context, baseUri + "session/rich");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		UsernamePasswordLogin login = new UsernamePasswordLogin(username, password);
		try {
			session = cr.post(
					new UsernamePasswordLoginRepresentation(MediaType.APPLICATION_JAVA_OBJECT, login),
					ClientSession.class);

		} catch (ResourceException e) {
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new BadLoginException();
			else {
				if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
					throw new SSOServiceUnavailableException();
				else
					throw e;
			}

		} finally {
			cr.release();
		}
		return session;
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#logout(java.lang.String)
	 */
	public void logout(String sessionId) throws SessionNotFoundException, SSOServiceUnavailableException {
		// The session id is a path segment before the resource name, so id "abc" gives base +
		// "abc/session"; the same URL answers isLoggedIn with GET and logout with DELETE.
		ClientResource cr = new ClientResource(context, baseUri + sessionId + "/session");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			cr.delete(MediaType.APPLICATION_JAVA_OBJECT);

		} catch (ResourceException e) {
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new SessionNotFoundException(sessionId);
			else {
				if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
					throw new SSOServiceUnavailableException();
				else
					throw e;
			}
		} finally {
			cr.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#isLoggedIn(java.lang.String)
	 */
	public boolean isLoggedIn(String sessionId) throws SSOServiceUnavailableException {
		Boolean authenticated = false;
		ClientResource cr = new ClientResource(context, baseUri + sessionId + "/session");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			// Unlike most methods, a bad request or not found status is not mapped here: only a
			// communication error is translated, every other failure is rethrown.
			authenticated = cr.get(Boolean.class);
		} catch (ResourceException e) {
			if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
				throw new SSOServiceUnavailableException();
			throw e;
		} finally {
			cr.release();
		}

		return authenticated;
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#refreshSession(java.lang.String)
	 */
	public void refreshSession(String sessionId) throws SessionNotFoundException, SSOServiceUnavailableException {
		ClientResource cr = new ClientResource(context, baseUri + sessionId + "/session/refresh");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			// The refresh is a plain GET whose reply body is ignored; success is signalled only by
			// the absence of an exception.
			cr.get();
		} catch (ResourceException e) {
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new SessionNotFoundException(sessionId);
			else {
				if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
					throw new SSOServiceUnavailableException();
				else
					throw e;
			}
		} finally {
			cr.release();
		}
	}

	/* (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#richRefreshSessions(java.lang.String[])
	 */
	public ClientSession[] richRefreshSessions(String... sessionId) throws SessionNotFoundException,
			SSOServiceUnavailableException {
		ClientSession[] sessions = null;

		// Ids are joined with "&" into a single path segment: ids "a" and "b" give
		// "a&b/session/rich/refresh".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sessionId.length; i++) {
			sb.append(sessionId[i]);
			if (i < sessionId.length - 1) {
				sb.append("&");
			}
		}
		String sessionIds = sb.toString();

		ClientResource cr = new ClientResource(context, baseUri + sessionIds + "/session/rich/refresh");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			sessions = cr.get(ClientSession[].class);
		} catch (ResourceException e) {
			// The exception carries an empty id rather than any one of the requested ids.
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new SessionNotFoundException("");
			else {
				if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
					throw new SSOServiceUnavailableException();
				else
					throw e;
			}
		} finally {
			cr.release();
		}

		return sessions;
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#addCredential(java.lang.String, brinodex.security.sso.commons.credentials.CredentialData)
	 */
	public void addCredential(String sessionId, CredentialData credentialData) throws SessionNotFoundException,
			SSOServiceUnavailableException {
		ClientResource cr = new ClientResource(context, baseUri + sessionId + "/credentials");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			// The credential is posted as a serialized object; the reply is decoded as
			// CredentialData but not kept.
			cr.post(new CredentialDataRepresentation(MediaType.APPLICATION_JAVA_OBJECT, credentialData),
					CredentialData.class);
		} catch (ResourceException e) {
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new SessionNotFoundException(sessionId);
			else {
				if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
					throw new SSOServiceUnavailableException();
				else
					throw e;
			}
		} finally {
			cr.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#getCredential(java.lang.String, java.lang.String)
	 */
	public CredentialData getCredential(String sessionId, String credentialName) throws SessionNotFoundException,
			SSOServiceUnavailableException {
		// Delegates to getCredentials with one name, returning the first element, or null when the
		// reply is null or empty.
		CredentialData[] creds = getCredentials(sessionId, credentialName);
		if (creds == null || creds.length == 0)
			return null;
		return creds[0];
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#getCredentials(java.lang.String, java.lang.String[])
	 */
	public CredentialData[] getCredentials(String sessionId, String... credentialNames)
			throws SessionNotFoundException,
			SSOServiceUnavailableException {
		CredentialData[] credentials = null;
		
		String param = null;
		// Several names are joined with commas into one path segment: "a" and "b" give
		// "credentials/a,b". A single name is used as is, and an empty array fails at index 0 with
		// ArrayIndexOutOfBoundsException before any request.
		if(credentialNames.length > 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < credentialNames.length; i++) {
				sb.append(credentialNames[i]);
	
				if (i < credentialNames.length - 1) {
					sb.append(",");
				}
			}
			param = sb.toString();
		}
		else {
			param = credentialNames[0];
		}

		ClientResource cr = new ClientResource(context, baseUri + sessionId + "/credentials/" + param);
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			credentials = cr.get(CredentialData[].class);
		} catch (ResourceException e) {
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new SessionNotFoundException(sessionId);
			else {
				if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
					throw new SSOServiceUnavailableException();
				else
					throw e;
			}
		} finally {
			cr.release();
		}

		return credentials;
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#getAllCredentials(java.lang.String)
	 */
	public CredentialData[] getAllCredentials(String sessionId) throws SessionNotFoundException,
			SSOServiceUnavailableException {
		CredentialData[] credentials = null;

		// The fixed segment "all" selects every credential; getCredentials with the single name
		// "all" builds this same URL.
		ClientResource cr = new ClientResource(context, baseUri + sessionId + "/credentials/all");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			credentials = cr.get(CredentialData[].class);
		} catch (ResourceException e) {
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new SessionNotFoundException(sessionId);
			else {
				if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
					throw new SSOServiceUnavailableException();
				else
					throw e;
			}
		} finally {
			cr.release();
		}

		return credentials;
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#removeCredential(java.lang.String, java.lang.String)
	 */
	public void removeCredential(String sessionId, String credentialName) throws SessionNotFoundException,
			SSOServiceUnavailableException {
		// Deletes one credential by name; removeAllCredentials uses the fixed "all" segment on the
		// same path shape.
		ClientResource cr = new ClientResource(context, baseUri + sessionId + "/credentials/"
				+ credentialName);
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			cr.delete(MediaType.APPLICATION_JAVA_OBJECT);
		} catch (ResourceException e) {
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new SessionNotFoundException(sessionId);
			else {
				if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
					throw new SSOServiceUnavailableException();
				else
					throw e;
			}
		} finally {
			cr.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#removeAllCredentials(java.lang.String)
	 */
	public void removeAllCredentials(String sessionId) throws SessionNotFoundException,
			SSOServiceUnavailableException {
		ClientResource cr = new ClientResource(context, baseUri + sessionId + "/credentials/all");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			// Unlike removeCredential, this DELETE sends no preferred media type.
			cr.delete();
		} catch (ResourceException e) {
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new SessionNotFoundException(sessionId);
			else {
				if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
					throw new SSOServiceUnavailableException();
				else
					throw e;
			}
		} finally {
			cr.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#getRoles(java.lang.String)
	 */
	public String[] getRoles(String sessionId) throws SSOServiceUnavailableException, SessionNotFoundException,
			IOException, ClassNotFoundException {
		String[] roles = null;
		// Roles are read from the session resource's "roles" sub-path and decoded as a String
		// array.
		ClientResource cr = new ClientResource(context, baseUri + sessionId + "/session/roles");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			roles = cr.get(String[].class);
		} catch (ResourceException e) {
			if (e.getStatus().equals(Status.CLIENT_ERROR_BAD_REQUEST) || e.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND))
				throw new SessionNotFoundException(sessionId);
			else if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
				throw new SSOServiceUnavailableException();
			else
				throw e;

		} finally {
			cr.release();
		}

		return roles;
	}

	/**
	 * Sends a GET to the bare base URI with a fresh Client and reports true only when the reply
	 * carries an entity body; any exception in handling is swallowed, so an unreachable service
	 * yields false.
	 */
	public boolean ssoServiceIsAvailable() throws SSOServiceUnavailableException {
		boolean isAlive = false;
		Client client;

		if (sslMode)
			client = new Client(context, Protocol.HTTPS);
		else
			client = new Client(context, Protocol.HTTP);

		Request request = new Request(Method.GET, baseUri);
		
		try {
			
			Response res = client.handle(request);
			isAlive = res.isEntityAvailable();

		} catch (Exception e) {
			// any failure means the service is reported as not available
		} finally {
			try {
				// Stopping the client and releasing the request are wrapped so that a failure here
				// is only logged and cannot replace the result.
				client.stop();
				request.release();
			} catch (Exception e) {
				log.error("Not able to stop client.");
			}
		}

		return isAlive;
	}

	/**
	 * Delegates every check to the default verifier of HttpsURLConnection, so it accepts exactly
	 * the host names that default accepts.
	 */
	class CustomizedHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}

	/**
	 * Builds the SSL context for the client.
	 */
	private void buildSSLContext() {
		// Builds a fresh Context and fills it with the parameter names Restlet's SSL support
		// reads; both stores are typed JKS, and the key store password also serves as the key
		// password.
		context = new Context();
		Series<Parameter> parameters = context.getParameters();

		parameters.add("keystorePath", keyStore);
		parameters.add("keystorePassword", keyStorePass);
		parameters.add("keystoreType", "JKS");
		parameters.add("keyPassword", keyStorePass);
		
		parameters.add("truststorePath", trustStore);
		parameters.add("truststorePassword", trustStorePass);
		parameters.add("truststoreType", "JKS");
		
		// Names the factory class that turns the store parameters above into an SSLContext for the
		// HTTPS connector.
		parameters.add("sslContextFactory", DefaultSslContextFactory.class.getName());

		context.setParameters(parameters);
	}

	/*
	 * (non-Javadoc)
	 * @see brinodex.security.sso.client.SSOAgent#getSessionTimeout()
	 */
	public long getSessionTimeout() throws SSOServiceUnavailableException, IOException, ClassNotFoundException {
		long timeout = -1;

		ClientResource cr = new ClientResource(context, baseUri + "session/timeout");
		if (sslMode)
			cr.setProtocol(Protocol.HTTPS);

		try {
			// The reply is read as a raw stream and deserialized here instead of converted by
			// Restlet, so the classes it may contain can be limited.
			Representation rep = cr.get(MediaType.APPLICATION_JAVA_OBJECT);

			InputStream is = rep.getStream();
			ObjectInputStream ois = new ObjectInputStream(is) {
				// the reply is a Long: no other class is read
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// A serialized Long also describes its superclass Number, so both names must
					// be allowed for a Long to be read; any other class fails with
					// InvalidClassException before an instance is built.
					if (!desc.getName().equals(Long.class.getName()) && !desc.getName().equals(Number.class.getName()))
						throw new InvalidClassException(desc.getName(), "not a session timeout");
					return super.resolveClass(desc);
				}
			};

			// The deserialized Long is unboxed into the primitive timeout; with the filter above,
			// nothing but a Long or a Number can reach this cast.
			timeout = (Long) ois.readObject();

		} catch (ResourceException e) {
			// Only a communication error is translated; not found and other statuses propagate as
			// the ResourceException.
			if (e.getStatus().equals(Status.CONNECTOR_ERROR_COMMUNICATION))
				throw new SSOServiceUnavailableException();
			else
				throw e;

		} finally {
			cr.release();
		}

		return timeout;
	}
}
