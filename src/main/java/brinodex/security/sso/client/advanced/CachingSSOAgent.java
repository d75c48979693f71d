package brinodex.security.sso.client.advanced;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.restlet.resource.ResourceException;

import brinodex.security.sso.client.SimpleSSOAgent;
import brinodex.security.sso.client.exceptions.BadLoginException;
import brinodex.security.sso.client.exceptions.SSOServiceUnavailableException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.session.ClientSession;

/**
 * An SSO Agent implementation which uses Ehcache to store sessions from a
 * server.
 * 
 */
public class CachingSSOAgent extends SimpleSSOAgent {

  /**
   * Log4j logger.
   */
  private Logger log = Logger.getLogger(CachingSSOAgent.class);

  /** How often to check for expired session values */
  protected int cleanUpIntervalInSeconds;

  /** How often to contact the server to get session fresh values */
  protected int refreshIntervalInSeconds;

  /** Expected Session lifetime, in seconds, as provided by the server */
  protected int sessionLifetimeInSeconds;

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
  public CachingSSOAgent(URL serviceUri, int cleanUpIntervalInSeconds, int refreshIntervalInSeconds) throws Exception {
    super(serviceUri);

    this.cleanUpIntervalInSeconds = cleanUpIntervalInSeconds;
    this.refreshIntervalInSeconds = refreshIntervalInSeconds;

    // get session expiry interval in milliseconds from `super`
    sessionLifetimeInSeconds = (int) (getSessionTimeout() / 1000);

    // Set session lifetime on the cache
    ClientSessionCache.get().setSessionLifetime(sessionLifetimeInSeconds);

    // start the session expiry checker with the given 15sec starting delay
    // also set the session lifetime for checking expired sessions'
    ClientSessionCache.get().startSessionExpiryChecker(15, cleanUpIntervalInSeconds, sessionLifetimeInSeconds);

    // start the refresher scheduled task with 15sec initial delay
    ClientSessionCache.get().startSessionRefresher(15, refreshIntervalInSeconds);
    ClientSessionCache.get().subscribe(this);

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
  public CachingSSOAgent(URL ssoServiceUri, String keyStore, String keyStorePass, String trustStore,
      String trustStorePass, int cleanUpIntervalInSeconds, int refreshIntervalInSeconds) throws Exception {
    super(ssoServiceUri, keyStore, keyStorePass, trustStore, trustStorePass);

    this.cleanUpIntervalInSeconds = cleanUpIntervalInSeconds;
    this.refreshIntervalInSeconds = refreshIntervalInSeconds;

    // get session expiry interval in milliseconds from `super`
    sessionLifetimeInSeconds = (int) (getSessionTimeout() / 1000);

    // start the session expiry checker with the given 15sec starting delay
    // also set the session lifetime for checking expired sessions'
    ClientSessionCache.get().startSessionExpiryChecker(15, cleanUpIntervalInSeconds, sessionLifetimeInSeconds);

    // start the refresher scheduled task with 15sec delay
    ClientSessionCache.get().startSessionRefresher(15, refreshIntervalInSeconds);
    ClientSessionCache.get().subscribe(this);

  }

  /**
   * This overriden version of the login method will only create a new session
   * if there was no session with the same user name in the cache. Otherwise,
   * once the server accepts the password, the existing value will be returned
   * to the caller.
   */
  @Override
  public String login(String username, String password) throws SSOServiceUnavailableException, BadLoginException {
    ClientSession session = richLogin(username, password);
    return session.getSessionId();
  }

  /**
   * This overriden version of the richLogin method will only create a new session
   * if there was no session with the same user name in the cache. Otherwise,
   * once the server accepts the password, the existing value will be returned
   * to the caller.
   */
  @Override
  public ClientSession richLogin(String username, String password) throws SSOServiceUnavailableException,
      BadLoginException {
    ClientSession session = ClientSessionCache.get().read(username);
    if (session != null) {
      // the password is checked by a login on the server, whose new session is ended at once
      try {
        super.logout(super.login(username, password));
      } catch (SessionNotFoundException e) {
        // already ended
      }
      log.info("Retrieved session " + session + " from cache.");
    } else {
      session = super.richLogin(username, password);
      ClientSessionCache.get().cache(session);
      log.info("Logged in and cached session.");
    }
    return session;
  }

  /**
   * This overriden version of isLoggedIn() will query the server if the session
   * was not present in the cache, and cache the fresh value if the session is
   * still logged in.
   */
  @Override
  public boolean isLoggedIn(String sessionKey) throws ResourceException {
    boolean loggedIn = false;
    ClientSession session = ClientSessionCache.get().read(sessionKey);
    if (session != null) {
      loggedIn = session.getIsLoggedIn();
    } else {
      try {
        log.info("Session " + sessionKey + " not in cache, retrieving fresh value from server...");
        session = richRefreshSessions(sessionKey)[0];
        if (session.getIsLoggedIn()) {
          ClientSessionCache.get().cache(session);
          loggedIn = true;
          log.info("Retrieved fresh value for session " + sessionKey + " from server, caching...");
        } else {
          log.info("Session " + session.getSessionId() + " expired/invalid, removing from cache...");
          ClientSessionCache.get().remove(session.getSessionId());
          loggedIn = false;
        }
      } catch (Exception e) {
        log.error("Couldn't retrieve fresh value for session " + sessionKey + " from server!");
      }
    }
    return loggedIn;
  }

  /**
   * This overriden version of getRoles() reads the roles from the cache only.
   * If there is no session in the cache, null is returned.
   */
  @Override
  public String[] getRoles(String sessionKey) throws ResourceException, IOException, ClassNotFoundException,
      SessionNotFoundException {
    String[] roles = null;
    ClientSession session = ClientSessionCache.get().read(sessionKey);
    if (session != null) {
      roles = session.getRoles();
    }
    return roles;
  }

  /**
   * This overriden version of addCredential() will also cache the added
   * credential. References with keys are checked & handled by super.
   */
  @Override
  public void addCredential(String sessionKey, CredentialData credential) throws SessionNotFoundException,
      SSOServiceUnavailableException {
    ClientSession session = ClientSessionCache.get().read(sessionKey);
    if (session == null) { // not cached: the server checks the key
      super.addCredential(sessionKey, credential);
      return;
    }
    super.addCredential(session.getSessionId(), credential);
    session.addCredential(credential);
    ClientSessionCache.get().cache(session);
  }

  /**
   * This overriden version of getCredentials() checks the cache only. If there
   * is no session in the cache, null is returned.
   */
  @Override
  public CredentialData[] getCredentials(String sessionKey, String... credentialNames)
      throws SessionNotFoundException, ResourceException {
    CredentialData[] credentials = null;
    ClientSession session = ClientSessionCache.get().read(sessionKey);
    if (session != null) {
      CredentialData[] creds = session.getCredentials();
      if (creds == null) {
        return null;
      } else {
        List<String> requested = Arrays.asList(credentialNames);
        Set<CredentialData> found = new HashSet<CredentialData>();
        for (CredentialData c : creds) {
          if (requested.contains(c.getDataSource())) {
            found.add(c);
          }
        }
        credentials = found.toArray(new CredentialData[found.size()]);
      }

    }
    return credentials;
  }

  /**
   * This overriden method will remove the given credential from the local cache
   * and then handle the credential removal itself, ensuring there is no stray
   * reference left in the server! NB: The server will only delete credentials
   * which were installed via this session! So the session cannot be used to
   * delete the SESSION_ID or CLIENT_HOST credentials, or any other credential
   * installed via another session.
   */
  @Override
  public void removeCredential(String sessionKey, String credentialName) throws SessionNotFoundException,
      SSOServiceUnavailableException {
    ClientSession session = ClientSessionCache.get().read(sessionKey);
    if (session == null) { // not cached: the server checks the key
      super.removeCredential(sessionKey, credentialName);
      return;
    }
    CredentialData[] creds = session.getCredentials();
    for (CredentialData cred : creds == null ? new CredentialData[0] : creds) {
      if (cred.getDataSource().equalsIgnoreCase(credentialName)) {
        session.removeCredential(cred);
        ClientSessionCache.get().cache(session);
        break;
      }
    }
    super.removeCredential(session.getSessionId(), credentialName);
  }

  /**
   * This overriden method will remove all credentials from the local cached
   * value as well, before passing the call up to the super class, where remote
   * credentials installed through the given session will also be removed.
   */
  @Override
  public void removeAllCredentials(String sessionKey) throws SessionNotFoundException, SSOServiceUnavailableException {
    ClientSession session = ClientSessionCache.get().read(sessionKey);
    if (session == null) { // not cached: the server checks the key
      super.removeAllCredentials(sessionKey);
      return;
    }
    session.removeAllCredentials();
    ClientSessionCache.get().cache(session);
    super.removeAllCredentials(session.getSessionId());
  }

  /**
   * This overriden version removes the session from the cache, logging and
   * swallowing any error that occurs there, before logging out on the server.
   */
  @Override
  public void logout(String sessionKey) throws SessionNotFoundException, SSOServiceUnavailableException {
    try {
      ClientSessionCache.get().remove(sessionKey);
    } catch (Exception e) {
      log.error("An error occurred during logging out session with session key " + sessionKey + "!", e);
    }
    super.logout(sessionKey);
  }

}
