/*
 * In-memory SSOAgent that accepts one username/password pair fixed at construction and keeps at
 * most one ClientSession in a field. Login builds a fresh session with a random UUID id and the
 * configured roles, replacing any earlier session. Most session calls first compare the given id
 * to that session's id, ignoring case, and throw when there is no session or no match.
 * Credentials, roles and login state all live on that session object, so one instance serves one
 * active login at a time.
 */
package brinodex.security.sso.client.mock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

import brinodex.security.sso.client.SSOAgent;
import brinodex.security.sso.client.exceptions.BadLoginException;
import brinodex.security.sso.client.exceptions.SSOServiceUnavailableException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.session.ClientSession;

public class MockSSOAgent implements SSOAgent {

	protected ClientSession session;
	protected String username;
	protected String password;
	/**
	 * Roles given to each created session, unless the three-argument constructor replaces them.
	 */
	protected String[] roles = new String[]{"mock_role"};

	public MockSSOAgent(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public MockSSOAgent(String username, String password, String[] roles) {
		this.username = username;
		this.password = password;
		this.roles = roles;
	}
	
	@Override
	public String login(String username, String password)
			throws SSOServiceUnavailableException, BadLoginException {
		// check for user/psw match
		if (username.equalsIgnoreCase(this.username) && password.equalsIgnoreCase(this.password)) {
			// create session
			session = createSession(username, password);
			// Matching ignores case on both username and password, so "Alice"/"SECRET" passes for
			// alice/secret. Any earlier session is discarded together with its credentials.
			session.setIsLoggedIn(true);
			return session.getSessionId();
		}
		// Thrown for any mismatch; a null username or password argument raises
		// NullPointerException from equalsIgnoreCase instead.
		throw new BadLoginException();
	}

	/**
	 * Uses the same check and session creation as login, but returns the whole session instead of
	 * only its id.
	 */
	@Override
	public ClientSession richLogin(String username, String password)
			throws SSOServiceUnavailableException, BadLoginException {
		if (username.equalsIgnoreCase(this.username) && password.equalsIgnoreCase(this.password)) {
			session = createSession(username, password);
			session.setIsLoggedIn(true);
			return session;
		}
		throw new BadLoginException();
	}

	@Override
	public void logout(String sessionId) throws SessionNotFoundException,
			SSOServiceUnavailableException {
		// check if sessionId matches current active session
		if(session != null && sessionId.equalsIgnoreCase(session.getSessionId())){
			// Clearing the field ends the session, so a second logout with the same id throws
			// because session is null.
			session = null;
		} else {
			throw new SessionNotFoundException(sessionId);
		}
	}

	@Override
	public boolean isLoggedIn(String sessionId)
			throws SSOServiceUnavailableException {
		// check if sessionId matches current active session
		if(session != null && sessionId.equalsIgnoreCase(session.getSessionId())){
			// Returns the stored flag, which login sets to true.
			return session.getIsLoggedIn();
		}
		// An unknown id raises an unchecked ResourceException with 404 status rather than
		// returning false or throwing SessionNotFoundException.
		throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
	}

	/**
	 * Only validates the id, since this agent never expires sessions.
	 */
	@Override
	public void refreshSession(String sessionId)
			throws SessionNotFoundException, SSOServiceUnavailableException {
		// check if sessionId matches current active session
		if(session != null && sessionId.equalsIgnoreCase(session.getSessionId())){
			// nothing to do			
		} else {
			throw new SessionNotFoundException(sessionId);
		}
	}

	/**
	 * Only the first id is checked and only the current session is returned, so extra ids are
	 * ignored. An empty array makes sessionIds[0] throw ArrayIndexOutOfBoundsException.
	 */
	@Override
	public ClientSession[] richRefreshSessions(String... sessionIds)
			throws SessionNotFoundException, SSOServiceUnavailableException {
		// check if sessionId matches current active session
		if(session != null && sessionIds[0].equalsIgnoreCase(session.getSessionId())){
			// nothing to do			
			return new ClientSession[] { session};
		} else {
			throw new SessionNotFoundException(sessionIds[0]);
		}
	}

	@Override
	public void addCredential(String sessionId, CredentialData credential)
			throws SessionNotFoundException, SSOServiceUnavailableException {
		// check if sessionId matches current active session
		if(session != null && sessionId.equalsIgnoreCase(session.getSessionId())){
			// Credentials are stored on the session, so a logout or new login loses them.
			session.addCredential(credential);
		} else {
			throw new SessionNotFoundException(sessionId);
		}
	}

	@Override
	public CredentialData getCredential(String sessionId,
			String credentialName) throws SessionNotFoundException,
			SSOServiceUnavailableException {
		// Takes the first credential whose data source equals the name, or null when the session
		// has no credentials or none matches.
		CredentialData[] creds = getCredentials(sessionId, credentialName);
		if(creds == null || creds.length == 0) return null;
		return creds[0];
	}

	@Override
	public CredentialData[] getCredentials(String sessionId,
			String... credentialNames) throws SessionNotFoundException,
			SSOServiceUnavailableException {
		// check if sessionId matches current active session
		if(session != null && sessionId.equalsIgnoreCase(session.getSessionId())){
			// Names are matched against each credential's data source with case-sensitive
			// contains, unlike the id check, so "ldap" does not match "LDAP".
			List<String> requestedCredNames = Arrays.asList(credentialNames);
			List<CredentialData> requestedCreds = new ArrayList<CredentialData>(); 
			CredentialData[] creds = session.getCredentials();
			// A session with no credential array yields null, while credentials with no match
			// yield an empty array.
			if(creds == null) return null;
			// check if credentialName match requested names
			for(CredentialData cred : creds) {
				if(requestedCredNames.contains(cred.getDataSource())) {
					requestedCreds.add(cred);
				}
			}
			return requestedCreds.toArray(new CredentialData[requestedCreds.size()]);
		}
		throw new SessionNotFoundException(sessionId);				
	}

	@Override
	public CredentialData[] getAllCredentials(String sessionId)
			throws SessionNotFoundException, SSOServiceUnavailableException {
		// check if sessionId matches current active session
		if(session != null && sessionId.equalsIgnoreCase(session.getSessionId())){
			return session.getCredentials();
		} else {
			throw new SessionNotFoundException(sessionId);
		}
	}

	@Override
	public void removeCredential(String sessionId, String credentialName)
			throws SessionNotFoundException, SSOServiceUnavailableException {
		// check if sessionId matches current active session
		if(session != null && sessionId.equalsIgnoreCase(session.getSessionId())){
			// If several credentials match the name, ignoring case, the loop keeps the last one,
			// and only that one is removed. If none matches, null is passed to removeCredential.
			CredentialData credToRemove = null;
			CredentialData[] credentials = session.getCredentials();
			// A null credential array is treated as empty.
			for(CredentialData cred : credentials == null ? new CredentialData[0] : credentials) {
				if(cred.getDataSource().equalsIgnoreCase(credentialName)) {
					credToRemove = cred;
				}
			}
			session.removeCredential(credToRemove);
		} else {
			throw new SessionNotFoundException(sessionId);
		}
	}

	@Override
	public void removeAllCredentials(String sessionId)
			throws SessionNotFoundException, SSOServiceUnavailableException {
		// check if sessionId matches current active session
		if(session != null && sessionId.equalsIgnoreCase(session.getSessionId())){
			session.removeAllCredentials();
		} else {
			throw new SessionNotFoundException(sessionId);
		}
	}

	@Override
	public String[] getRoles(String sessionId) throws SSOServiceUnavailableException, SessionNotFoundException, IOException, ClassNotFoundException {
		// check if sessionId matches current active session
		if(session != null && sessionId.equalsIgnoreCase(session.getSessionId())){
			// The session holds the roles array the agent had at login time.
			return session.getRoles();
		} else {
			throw new SessionNotFoundException(sessionId);
		}
	}

	@Override
	public boolean ssoServiceIsAvailable()
			throws SSOServiceUnavailableException {	
		// Always reports the service as available and never throws.
		return true;		
	}
	
	private ClientSession createSession(String username, String password) {
		// Each call draws a new random UUID, so repeated logins by the same user get different ids
		// and the old id stops matching.
		return new ClientSession(UUID.randomUUID().toString(),username,password,roles,null);
	}

	@Override
	public long getSessionTimeout() throws SSOServiceUnavailableException,
			IOException, ClassNotFoundException {
		// Fixed value in milliseconds (30 × 60 × 1000). This agent never expires sessions itself.
		return 1800000L; //30 mins
	}

}
