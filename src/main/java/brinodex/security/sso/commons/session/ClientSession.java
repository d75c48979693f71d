package brinodex.security.sso.commons.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brinodex.security.sso.commons.credentials.CredentialData;

/**
 * A user's SSO session as the client sees it: its id, the user, the roles, the
 * credentials stored on it and whether it is logged in.
 */
public class ClientSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionId;
	private String username;
	private String password;
	private String[] roles;
	private List<CredentialData> credentials = new ArrayList<CredentialData>();
	private boolean isLoggedIn;

	public ClientSession(String sessionId, String username, String password, String[] roles,
			CredentialData[] credentials) {
		this.sessionId = sessionId;
		this.username = username;
		this.password = password;
		this.roles = roles;
		if (credentials != null)
			this.credentials.addAll(Arrays.asList(credentials));
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUsername() {
		return username;
	}

	public String[] getRoles() {
		return roles;
	}

	public boolean getIsLoggedIn() {
		return isLoggedIn;
	}

	public void setIsLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}

	/**
	 * @return the credentials in the order they were added, or null while the
	 *         session holds none.
	 */
	public CredentialData[] getCredentials() {
		if (credentials.isEmpty())
			return null;
		return credentials.toArray(new CredentialData[credentials.size()]);
	}

	public void addCredential(CredentialData credential) {
		credentials.add(credential);
	}

	/**
	 * Removes the given credential; null removes nothing.
	 */
	public void removeCredential(CredentialData credential) {
		credentials.remove(credential);
	}

	public void removeAllCredentials() {
		credentials.clear();
	}
}
