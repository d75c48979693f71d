package brinodex.security.sso.client.exceptions;

/**
 * A bad (username/password) attempt has been made to the ClientSide Single Sign On API.
 * 
 */
public class BadLoginException extends Exception {
    
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed message that never says whether the username or the password failed.
	 */
	public BadLoginException() {
        super("Username and password didn't match!");
    }

}
