/*
 * Checked exception signalling that the SSO service cannot be reached. It keeps its own copy of
 * the message, which can name the server URL, and getMessage returns that copy.
 */
package brinodex.security.sso.client.exceptions;

/**
 * 
 * The brinodex SSO Server is not available.
 * 
 */
public class SSOServiceUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;
	private String msg;
	
	public SSOServiceUnavailableException() {
        super("SSO Service unavailable!");
        msg = "SSO Service unavailable!";
    }

    public SSOServiceUnavailableException(String serverURL) {
        super("SSO Service at "+serverURL+" unavailable!");
        msg = "SSO Service at "+serverURL+" unavailable!";
    }


    @Override
    public String getMessage(){
		return this.msg;
	}

}
