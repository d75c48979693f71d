package brinodex.security.sso.client.advanced;

/**
 * <p>
 * Interface which needs to be implemented by those servlets which use an
 * {@link AuthenticatingSSOAgent} for User authentication. This allows the agent
 * to notify the servlet about user login/logout status information.
 * </p>
 * 
 */
public interface SSOSessionAware {

  /**
   * Sets login/logout status information.
   * 
   * @param isLoggedIn
   * @param sessionId
   */
  public void setLoginStatus(boolean isLoggedIn, String sessionId);
}
