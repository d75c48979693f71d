package brinodex.security.sso.client;

import java.io.IOException;

import brinodex.security.sso.client.exceptions.BadLoginException;
import brinodex.security.sso.client.exceptions.SSOServiceUnavailableException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.session.ClientSession;

/**
 * Interface for managing application sessions.
 *
 */
public interface SSOAgent {

	/**
	 *
	 * @param username
	 * @param password
	 * @return the sessionId
	 * @throws SSOServiceUnavailableException if the SSO service is not available
	 * @throws BadLoginException 
	 */
	public abstract String login(String username, String password) throws SSOServiceUnavailableException, BadLoginException;

	/**
	 * Retrieve the response and a complete ClientSession object.
	 *
	 * @param username
	 * @param password
	 * @return a ClientSession object.
	 * @throws BadLoginException 
	 * @throws SSOServiceUnavailableException 
	 */
	public abstract ClientSession richLogin(String username, String password) throws SSOServiceUnavailableException,
			BadLoginException;

	/**
	 *
	 * @param sessionId
	 * @throws SessionNotFoundException if the session was not found
	 * @throws SSOServiceUnavailableException if the sso service is not available
	 */
	public abstract void logout(String sessionId) throws SessionNotFoundException, SSOServiceUnavailableException;

	/**
	 * Check the status of a sessionId.
	 * 
	 * @param sessionId The id of the session to check.
	 * @return true if the session is active, false otherwise.
	 * @throws SSOServiceUnavailableException if the sso service is not available
	 */
	public abstract boolean isLoggedIn(String sessionId) throws SSOServiceUnavailableException;

	/**
	 * Send a refresh operation to the SSO service for the given sessionId.
	 * 
	 * @param sessionId The id of the session to refresh.
	 * @throws SessionNotFoundException
	 * @throws SSOServiceUnavailableException
	 */
	public abstract void refreshSession(String sessionId) throws SessionNotFoundException,
			SSOServiceUnavailableException;

	/**
	 * Send a refresh operation to the SSO service for each sessionId.
	 * 
	 * @param sessionId a varags representing a list of sessionId
	 * @throws SessionNotFoundException
	 * @throws SSOServiceUnavailableException
	 * @return an array of refreshed sessions
	 */
	public abstract ClientSession[] richRefreshSessions(String... sessionId) throws SessionNotFoundException,
			SSOServiceUnavailableException;

	/* ********* credential management interface *********** */
	/**
	 * Add the given credential to the session.
	 * 
	 * @param sessionId The id of the session.
	 * @param credentialData The credential to add.
	 * @throws SessionNotFoundException if the session does not exists.
	 * @throws SSOServiceUnavailableException if the service is not available.
	 */
	public abstract void addCredential(String sessionId, CredentialData credentialData) throws SessionNotFoundException,
			SSOServiceUnavailableException;

	/**
	 * Get a credential form a session.
	 * 
	 * @param sessionId The id of the session.
	 * @param credentialName The name of the credential to get.
	 * @throws SessionNotFoundException if the session is not active.
	 * @throws SSOServiceUnavailableException if the sso service is not available.
	 */
	public abstract CredentialData getCredential(String sessionId, String credentialName)
			throws SessionNotFoundException, SSOServiceUnavailableException;

	/**
	 * Get a list of credentials form a session.
	 * 
	 * @param sessionId The id of the session.
	 * @param credentialNames a vararg representing a list of credential names.
	 * @throws SessionNotFoundException if the session is not active.
	 * @throws SSOServiceUnavailableException if the sso service is not available.
	 */
	public abstract CredentialData[] getCredentials(String sessionId, String... credentialNames)
			throws SessionNotFoundException, SSOServiceUnavailableException;

	/**
	 * Get all the credentials.
	 * 
	 * @param sessionId The id of the session.
	 * @throws SessionNotFoundException
	 * @throws SSOServiceUnavailableException
	 */
	public abstract CredentialData[] getAllCredentials(String sessionId) throws SessionNotFoundException,
			SSOServiceUnavailableException;

	/**
	 * remove the given credential from the session.
	 * @param sessionId
	 * @param credentialName
	 * @throws SessionNotFoundException
	 * @throws SSOServiceUnavailableException
	 */
	public abstract void removeCredential(String sessionId, String credentialName) throws SessionNotFoundException,
			SSOServiceUnavailableException;

	/**
	 * remove all the credentials from the session.
	 * @param sessionId
	 * @throws SessionNotFoundException
	 * @throws SSOServiceUnavailableException
	 */
	public abstract void removeAllCredentials(String sessionId) throws SessionNotFoundException,
			SSOServiceUnavailableException;

	/**
	 * Get the roles for the given sessionId.
	 * 
	 * @param sessionId to check the roles
	 * @return a list of roles if the session is active
	 * @throws SSOServiceUnavailableException 
	 */
	public abstract String[] getRoles(String sessionId) throws SSOServiceUnavailableException,
			SessionNotFoundException, IOException, ClassNotFoundException;

	/**
	 * Connect to the sso service interface to see if it is available.
	 * 
	 * @return true if the SSO service is available
	 * @throws SSOServiceUnavailableException if the SSO service is not available.
	 */
	public abstract boolean ssoServiceIsAvailable() throws SSOServiceUnavailableException;

	/**
	 * Returns the session timeout of the SSO service.
	 * @throws SSOServiceUnavailableException
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 */
	public abstract long getSessionTimeout() throws SSOServiceUnavailableException, IOException, ClassNotFoundException;
}
