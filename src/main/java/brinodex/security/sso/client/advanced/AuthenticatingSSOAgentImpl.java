package brinodex.security.sso.client.advanced;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.resource.ResourceException;

import brinodex.security.sso.client.exceptions.SSOServiceUnavailableException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;

/**
 * Implements protected user authentication against an SSO server.
 * 
 */
public class AuthenticatingSSOAgentImpl extends CachingSSOAgent implements AuthenticatingSSOAgent {
  
  /**
   * Construct an SSO Agent given the URL of the service. Session caching on the
   * client is enabled with the given parameters.
   * 
   * @param serviceUri
   *          Valid URL of the service, e.g. http://sso.example:8181/sso
   * @param cleanUpIntervalInSeconds
   *          How often to check for expired sessions, in seconds.
   * @param refreshIntervalInSeconds
   *          How often to contact the SSO service for refreshing sessions, in seconds.
   * @throws Exception
   *           If the URL given is illformed.
   */
  public AuthenticatingSSOAgentImpl(URL serviceUri, int cleanUpIntervalInSeconds, int refreshIntervalInSeconds)
      throws Exception {
    super(serviceUri, cleanUpIntervalInSeconds, refreshIntervalInSeconds);
  }

  /**
   * Construct an SSO Agent given the SSL-enabled URL of the service, using the
   * given key and trust stores where the server's certificate can be found.
   * Session caching on the client is enabled with the given parameters.
   * 
   * @param ssoServiceUri
   *          Valid SSL URL of the service, e.g. https://sso.example:8443/sso
   * @param keyStore
   *          Full path to the client's keystore file where his key-certificate
   *          can be found.
   * @param keyStorePass
   *          Client key-certificate password.
   * @param trustStore
   *          Full path to the client's truststore file where the server's
   *          certificate can be found.
   * @param trustStorePass
   *          Truststore password.
   * @param cleanUpIntervalInSeconds
   *          How often to check for expired sessions, in seconds.
   * @param refreshIntervalInSeconds
   *          How often to contact the SSO service for refreshing sessions, in seconds.
   * @throws Exception
   *           If the URL is invalid.
   */
  public AuthenticatingSSOAgentImpl(URL ssoServiceUri, String keyStore, String keyStorePass, String trustStore,
      String trustStorePass, int cleanUpIntervalInSeconds, int refreshIntervalInSeconds) throws Exception {
    super(ssoServiceUri, keyStore, keyStorePass, trustStore, trustStorePass, cleanUpIntervalInSeconds,
        refreshIntervalInSeconds);
  }

  /**
   * Webapp-specific method for getting a cookie with a given name from a
   * sequence of cookies.
   * 
   * @param request
   * @param cookieName
   * @return
   */
  public Cookie getCookie(HttpServletRequest request, String cookieName) {
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (Cookie c : cookies) {
        if (c.getName().equalsIgnoreCase(cookieName)) {
          return c;
        }
      }
    }
    return null;
  }

  /**
   * This method handles protected authentication of the client against an SSO
   * service. First it checks the session the client provides, either as a
   * request parameter or via a cookie. If no valid session is provided, it
   * redirects the client to a login page. The login page will handle user
   * authentication, after which the client will be redirected back to this
   * method with the session ID as a parameter, and this time his session is
   * validated against the SSO. If the session was valid, the client will
   * obtain a cookie with the session ID and flow control will instruct him to
   * proceed with regular execution. Otherwise, he will be redirected to the
   * login page again.
   * 
   * @param ssoLoginURL
   *          The location where to redirect the client if flow control dictates
   *          so.
   * @param sessionAware
   *          This is implemented by the servlet in which this method is used,
   *          and it enables the agent to notify the servlet about the client's
   *          session status.
   * @param httpReq
   *          Incoming HTTP request from the client.
   * @param httpRes
   *          Outgoing HTTP Response to the client.
   * @return The appropriate control flow object for business logic execution.
   * @throws SessionNotFoundException 
   * @throws ClassNotFoundException 
   * @throws IOException 
   * @throws ResourceException 
   */
  public ControlFlow authenticate(String ssoLoginURL, SSOSessionAware sessionAware, HttpServletRequest httpReq,
      HttpServletResponse httpRes) throws SSOServiceUnavailableException, ResourceException, IOException, ClassNotFoundException, SessionNotFoundException {

    ControlFlow control = new ControlFlow();
    String sessionId = httpReq.getParameter("SSO_SESSION_ID");
    String destinationUri = getDestination(httpReq);
    Cookie sessionCookie = getCookie(httpReq, "SSO_SESSION_ID");

    // If we have session ID in parameter we obtained from the login page, then
    // we check it and store it in the cookie
    if (sessionId != null && !sessionId.equalsIgnoreCase("")) {
      boolean loggedIn = isLoggedIn(sessionId);
      if (loggedIn) {
        sessionCookie = new Cookie("SSO_SESSION_ID", sessionId);
        sessionCookie.setHttpOnly(true);
        sessionCookie.setSecure(httpReq.isSecure());
        httpRes.addCookie(sessionCookie);
        control.setStatus(1); // proceed
        control.setURL(destinationUri);
        if (sessionAware != null)
          sessionAware.setLoginStatus(true, sessionId);
      } else {
        if (sessionAware != null)
          sessionAware.setLoginStatus(false, sessionId);
        // Redirect back to login page, but we must not have the session ID
        // parameter in our destination URL
        destinationUri = destinationUri.replace("SSO_SESSION_ID=" + sessionId, "");
        control.setStatus(2); // redirect
        control.setURL(loginRedirectURL(ssoLoginURL, destinationUri));
      }
      return control;
    }

    // Check if have non-blank session ID cookie and it is valid
    if (sessionCookie != null && sessionCookie.getValue() != null && !sessionCookie.getValue().equalsIgnoreCase("")) {
      boolean loggedIn = isLoggedIn(sessionCookie.getValue());
      if (loggedIn) {
        if (sessionAware != null)
          sessionAware.setLoginStatus(true, sessionCookie.getValue());
        control.setStatus(1); // proceed
        control.setURL(destinationUri);
      } else {
        if (sessionAware != null)
          sessionAware.setLoginStatus(false, sessionCookie.getValue());
        // Redirect back to login page
        sessionCookie.setValue("");
        sessionCookie.setMaxAge(0); // Remove cookie
        httpRes.addCookie(sessionCookie);
        control.setStatus(2); // redirect
        control.setURL(loginRedirectURL(ssoLoginURL, destinationUri));
      }
    } else {
      control.setStatus(2); // redirect
      control.setURL(loginRedirectURL(ssoLoginURL, destinationUri));
    }

    return control;
  }

  /**
   * Builds the login page URL carrying the given destination as a query
   * parameter.
   */
  private String loginRedirectURL(String ssoLoginURL, String destinationUri) throws IOException {
    return ssoLoginURL + "?SSO_ACTUAL_DESTINATION=" + URLEncoder.encode(destinationUri, "UTF-8");
  }

  /**
   * Helper method to calculate the original destination of the client's request
   * 
   * @param httpServletRequest
   * @return
   */
  protected String getDestination(HttpServletRequest httpServletRequest) {
    String scheme = httpServletRequest.getScheme();
    String serverHost = httpServletRequest.getServerName();
    int serverPort = httpServletRequest.getServerPort();

    String contextPath = httpServletRequest.getContextPath() != null ? httpServletRequest.getContextPath()
        : httpServletRequest.getPathInfo();

    String servletPath = httpServletRequest.getServletPath();
    String queryString = httpServletRequest.getQueryString();

    if (queryString != null) {
      queryString = queryString.replace("?", "&");
    }

    if (!contextPath.startsWith("/")) {
      contextPath = "" + contextPath;
    }
    if (contextPath.endsWith("/")) {
      contextPath = contextPath.substring(0, contextPath.length() - 1);
    }

    if (!servletPath.startsWith("/")) {
      servletPath = "" + servletPath;
    }
    if (servletPath.endsWith("/")) {
      servletPath = servletPath.substring(0, servletPath.length() - 1);
    }

    String destinationUri = scheme + "://" + serverHost + ":" + serverPort + contextPath + servletPath;
    if (queryString != null) {
      destinationUri += "?" + queryString;
    }
    return destinationUri;
  }

}
