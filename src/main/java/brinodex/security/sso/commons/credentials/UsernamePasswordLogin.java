package brinodex.security.sso.commons.credentials;

import java.io.Serializable;

/**
 * The username and password that a login sends to the SSO service.
 */
public class UsernamePasswordLogin implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;

	public UsernamePasswordLogin(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
