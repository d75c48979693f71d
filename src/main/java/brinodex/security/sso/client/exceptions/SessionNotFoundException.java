package brinodex.security.sso.client.exceptions;

/**
 * The requested SSO Session has expired or never existed.
 * 
 */
public class SessionNotFoundException extends Exception {
 
	private static final long serialVersionUID = 1L;

	/**
	 * The id is shown in brackets, and a null id appears as "[null]".
	 */
	public SessionNotFoundException(String sessionId) {
        super("The SSO Session ["+sessionId+"] doesn't exist (anymore: maybe it has expired)");
    }

}
