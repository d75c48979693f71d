package brinodex.security.sso.client.advanced;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.resource.ResourceException;

import brinodex.security.sso.client.SSOAgent;
import brinodex.security.sso.client.exceptions.SSOServiceUnavailableException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;

/**
 * SSO Agent which provides utility methods for handling client authentication
 * 
 */
public interface AuthenticatingSSOAgent extends SSOAgent {

  /**
   * Method for authenticating the client against SSO and deciding of the
   * further control flow.
   * 
   * @param ssoLoginURL
   * @param ssoAwareObject
   * @param request
   * @param response
   * @return
   * @throws SSOServiceUnavailableException 
   * @throws ResourceException 
   * @throws SessionNotFoundException 
   * @throws ClassNotFoundException 
   * @throws IOException 
   */
  public ControlFlow authenticate(
      String ssoLoginURL,
      SSOSessionAware ssoAwareObject,
      HttpServletRequest request, 
      HttpServletResponse response) 
      throws SSOServiceUnavailableException, ResourceException, IOException, ClassNotFoundException, SessionNotFoundException;

  /**
   * Webapp-specific method for getting a cookie with a given name from a
   * sequence of cookies.
   * 
   * @param request
   * @param cookieName
   * @return
   */
  public Cookie getCookie(HttpServletRequest request, String cookieName);

}
