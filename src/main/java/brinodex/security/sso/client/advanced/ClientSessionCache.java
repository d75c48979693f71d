package brinodex.security.sso.client.advanced;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.BlockingCache;

import org.apache.log4j.Logger;

import brinodex.security.sso.client.SSOAgent;
import brinodex.security.sso.client.exceptions.SSOServiceUnavailableException;
import brinodex.security.sso.client.exceptions.SessionNotFoundException;
import brinodex.security.sso.commons.session.ClientSession;

/**
 * <p>
 * A singleton caching agent which places session information obtained from an
 * SSO server and place them in an Ehcache using the session's username as a
 * key. The session's id and the username will be tracked in an internal cache.
 * This class can be used by the CachingSSOAgent on the client to prevent too
 * frequent communication with the server.
 * </p>
 * 
 */
public class ClientSessionCache {

  /** Log4j logger. */
  private Logger log = Logger.getLogger(ClientSessionCache.class);

  /**
   * Ehcache instance. Keys are usernames. Values are client sessions
   * (ClientSession instances.)
   */
  private Ehcache cache;

  /** This cache aids in removing session info via the sessionId as well. */
  private Map<String, String> usernamesBySessionIds = new ConcurrentHashMap<String, String>();

  /** This cache aids in removing session info via the username as well. */
  private Map<String, String> sessionIdsByUsernames = new ConcurrentHashMap<String, String>();

  /** We need this to check for expired sessions */
  private Map<String, Long> lastAccessTimes = new ConcurrentHashMap<String, Long>();

  /** Expiration timeout in seconds */
  private int sessionLifetimeInSeconds = 1800;
  private boolean setSessionLifetime = false;

  /** Name this cache as in ehcache.xml */
  public static final String CLIENT_SESSION_CACHE = "client-session-cache";

  /** Expiry checker schedule start */
  private int cleanUpStart = 30;

  /** Expiry checker interval */
  private int cleanUpInterval = 30;

  /** Refresher schedule start */
  private int refreshStart = 30;

  /** Refresher interval */
  private int refreshInterval = 180;

  /** Handles the scheduled task of cleaning up expired sessions */
  private ScheduledFuture<?> sessionExpiryChecker;

  /** Runs the session expiry checker, each time it is started */
  private ScheduledExecutorService expiryScheduler = Executors.newScheduledThreadPool(1);

  /** Handles the scheduled task of refreshing stored sessions, if needed */
  private ScheduledFuture<?> sessionRefresher;

  // The agents we will need to access to query the server for session values
  private Set<SSOAgent> agents = new HashSet<SSOAgent>();

  /**
   * The one single unique instance of this singleton class.
   */
  private static ClientSessionCache theCache;

  /**
   * Creates a new Ehcache instance with {@value #CLIENT_SESSION_CACHE} and
   * decorates it as a BlockingCache, so to avoid race condition situations.
   */
  private ClientSessionCache() {

    // Get the cache instance, decorate & replace it
    cache = CacheManager.create().addCacheIfAbsent(CLIENT_SESSION_CACHE);
    CacheManager.getInstance().replaceCacheWithDecoratedCache(cache, new BlockingCache(cache));
    log.info("Created cache " + cache.getName());
  }

  /**
   * Method for obtaining the static instance of the unique ClientSessionCache.
   * 
   * @return The only static instance of this class.
   */
  public static synchronized ClientSessionCache get() {
    if (theCache == null) {
      theCache = new ClientSessionCache();
    }
    return theCache;
  }

  /**
   * Caches the given ClientSession object.
   * 
   * @param session
   *          The object to store in the cache.
   */
  public void cache(ClientSession session) {
    if (session == null) {
      log.warn("Got null session: not cached.");
      return;
    }
    if (session.getSessionId() == null) {
      log.warn("Got null id for session " + session + ": not cached.");
      return;
    }
    if (session.getUsername() == null) {
      log.warn("Got null username for session " + session + ": not cached.");
      return;
    }
    usernamesBySessionIds.put(session.getSessionId(), session.getUsername());
    sessionIdsByUsernames.put(session.getUsername(), session.getSessionId());
    Element element = new Element(session.getUsername(), session, false, sessionLifetimeInSeconds,
        sessionLifetimeInSeconds);
    cache.put(element);
    lastAccessTimes.put(session.getUsername(), System.currentTimeMillis());
  }

  /**
   * Reads a client session value from the cache, if that exists in it. The user
   * may query with either the session ID, or with the user name.
   * 
   * @param sessionIdOrUsername
   * @return The cached object, or null if not found.
   */
  public ClientSession read(String sessionIdOrUsername) {
    String username = getUsername(sessionIdOrUsername);
    if (username == null) { // not found
      return null;
    }
    lastAccessTimes.put(username, System.currentTimeMillis());
    Element element = cache.get(username);
    if (element != null) {
      return (ClientSession) element.getValue();
    } else { // not found
      return null;
    }
  }

  /**
   * Removes a value from the cache. The user may specify either a username or a
   * sessionId.
   * 
   * @param sessionIdOrUsername
   */
  public synchronized void remove(String sessionIdOrUsername) {
    removeAll(sessionIdOrUsername);
  }

  /**
   * @param sessionLifetimeInSeconds
   *          the sessionLifetimeInSeconds to set
   */
  public void setSessionLifetime(int sessionLifetimeInSeconds) {
    if (!setSessionLifetime) {
      this.sessionLifetimeInSeconds = sessionLifetimeInSeconds;
    }
  }

  /**
   * Initializes the session expiry checker, to run at fixed time intervals.
   */
  private void initSessionExpiryChecker() {

    final Runnable cleaner = new Runnable() {
      @Override
      public void run() {
        doExpiryCheck();
      }
    };
    this.sessionExpiryChecker = expiryScheduler.scheduleAtFixedRate(cleaner, cleanUpStart, cleanUpInterval, TimeUnit.SECONDS);
    log.info("Scheduled session expiry checker: cleanUpStart[s]=" + cleanUpStart + ", cleanUpInterval[s]="
        + cleanUpInterval + ", sessionLifetime[s]=" + sessionLifetimeInSeconds);
  }

  /**
   * Makes sure that expired sessions are removed from the cache. This needs to
   * be synchronized in order to avoid concurrent modifications of the backing
   * maps.
   */
  private synchronized void doExpiryCheck() {
    Collection<String> usernames = usernamesBySessionIds.values();
    Iterator<String> iter = usernames.iterator();
    while (iter.hasNext()) {
      long now = System.currentTimeMillis();
      String username = iter.next();
      Long lastAccessTime = lastAccessTimes.get(username);
      if (lastAccessTime != null && ((now - lastAccessTime) > (sessionLifetimeInSeconds * 1000))) {
        remove(username);
      }
    }
  }

  /**
   * Initializes the session refresher, to run at fixed time intervals.
   */
  private void initSessionRefresher() {
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);
    final Runnable refresher = new Runnable() {
      @Override
      public void run() {
        doRefresh();
      }
    };
    this.sessionRefresher = scheduler.scheduleAtFixedRate(refresher, refreshStart, refreshInterval, TimeUnit.SECONDS);
    log.info("Scheduled session refresher: refreshStart[s]=" + refreshStart + ", refreshInterval[s]=" + refreshInterval);
  }

  /**
   * This method is responsible to refresh the sessions. This method handles
   * concurrent writes to the internal maps and the ehcache instance.
   * 
   * @see #remove(String)
   * @see #cache(ClientSession)
   */
  private synchronized void doRefresh() {
    Collection<String> sessionIds = sessionIdsByUsernames.values();
    String[] sIds = sessionIds.toArray(new String[sessionIds.size()]);
    Iterator<SSOAgent> iter = agents.iterator();
    SSOAgent agent = iter.next();

    // If there is no session in the cache, we're done
    if (sessionIds.size() == 0) {
      return;
    }

    try {
      ClientSession[] clientSessions = agent.richRefreshSessions(sIds);
      usernamesBySessionIds.clear();
      sessionIdsByUsernames.clear();
      cache.removeAll();
      for (ClientSession session : clientSessions) {
        if (!session.getIsLoggedIn()) { // expired or invalid session
          remove(session.getSessionId());
          log.info("Removed expired/invalid session " + session.getSessionId());
        } else {
          cache(session);
          log.info("Cached session " + session.getSessionId());
        }
      }
    } catch (SSOServiceUnavailableException ssous) {
      log.error(ssous.getMessage());
    } catch (SessionNotFoundException snf) {
      // the server doesn't say which session it doesn't know: each one is asked for alone
      for (String sId : sIds) {
        try {
          agent.richRefreshSessions(sId);
        } catch (SessionNotFoundException unknown) {
          remove(sId);
        } catch (Exception e) {
          log.error("An error occurred: " + e.getMessage());
        }
      }

      log.debug(snf.getMessage());
    } catch (Exception e) {
      log.error("An error occurred: " + e.getMessage());
    }
  }

  /**
   * Starts the session expiry checker using the given parameters. This will be
   * called by the SSO Agent in order to pass down its configuration parameters.
   * The cancellation and re-installation of the scheduled task of cleaning up
   * sessions is needed, because in order to create the scheduled checker we
   * need the schedule start and interval, which are given by the SSOAgent.
   * 
   * @param cleanUpStart
   * @param cleanUpInterval
   * @param sessionLifetimeInSeconds
   */
  public void startSessionExpiryChecker(int cleanUpStart, int cleanUpInterval, int sessionLifetimeInSeconds) {
    if (sessionExpiryChecker != null) {
      sessionExpiryChecker.cancel(true);
    }
    this.cleanUpStart = cleanUpStart;
    this.cleanUpInterval = cleanUpInterval;
    this.sessionLifetimeInSeconds = sessionLifetimeInSeconds;
    initSessionExpiryChecker();
  }

  /**
   * Starts the session refresher using the given parameters. This will be
   * called by the SSO Agent in order to pass down its configuration parameters.
   * 
   * @param refreshStart
   * @param refreshInterval
   */
  public void startSessionRefresher(int refreshStart, int refreshInterval) {
    this.refreshStart = refreshStart;
    this.refreshInterval = refreshInterval;
    if (sessionRefresher == null) { // first time
      initSessionRefresher();
    }
  }

  /**
   * This inner class holds a client key value, e.g. the session ID or the user
   * name with which the user can use the cache, together with the type of the
   * key, so that when the session is actually removed, we know which variant
   * resolved the value.
   * 
   */
  private class Key implements Serializable {

    private static final long serialVersionUID = 1L;
    private String value;
    private KeyType type;

    public Key(String value, KeyType type) {
      this.value = value;
      this.type = type;
    }

    public String getValue() {
      return value;
    }

    public KeyType getType() {
      return type;
    }
  }

  /**
   * We need to distinguish between the types of the keys provided by the users
   * in order to be able to operate on the cache
   * 
   */
  private enum KeyType {
    SESSION_ID, USER_NAME;
  }

  /**
   * Identifies the type of the given key. It may be a SESSION_ID or USER_NAME,
   * in which case the corresponding key will be returned. If we can't
   * resolve it, null is returned. This is to ensure that the later proper
   * deletion of the cache entries is possible.
   * 
   * @param sessionIdOrUsername
   * @return
   */
  private Key identifyKeyType(String sessionIdOrUsername) {
    String keyCandidate = sessionIdsByUsernames.get(sessionIdOrUsername);
    if (keyCandidate != null) {
      return new Key(sessionIdOrUsername, KeyType.USER_NAME);
    } else {
      keyCandidate = usernamesBySessionIds.get(sessionIdOrUsername);
      if (keyCandidate != null) {
        return new Key(sessionIdOrUsername, KeyType.SESSION_ID);
      }
    }
    return null;
  }

  /**
   * Blindly removes all session which correspond to the user's given key (being
   * either a user name or session ID.) If the key is not found, no exception is
   * thrown.
   * 
   * @param sessionIdOrUsername
   */
  private void removeAll(String sessionIdOrUsername) {
    Key key = identifyKeyType(sessionIdOrUsername);
    String sessionId = null;
    String username = null;

    if (key == null) {
      return;
    }

    if (key.getType() == KeyType.SESSION_ID) {
      sessionId = key.getValue();
      username = usernamesBySessionIds.get(sessionId);
    } else {
      username = key.getValue();
      sessionId = sessionIdsByUsernames.get(username);
    }

    cache.remove(username);
    lastAccessTimes.remove(username);
    usernamesBySessionIds.remove(sessionId);
    sessionIdsByUsernames.remove(username);
    log.info("Removed expired session " + sessionId + " of user " + username);
  }

  /**
   * Gets the username for a given user key. Will return null if the key is not
   * found.
   * 
   * @param sessionIdOrUsername
   * @return
   */
  private String getUsername(String sessionIdOrUsername) {
    String username = null;
    Key key = identifyKeyType(sessionIdOrUsername);
    if (key == null) {
      return null;
    } else {
      if (key.getType() == KeyType.SESSION_ID) {
        username = usernamesBySessionIds.get(key.getValue());
      } else {
        username = key.getValue();
      }
    }
    return username;
  }

  /**
   * Clears the cache. This empties the cache values, as well as the internal
   * tracker maps.
   */
  public synchronized void clear() {
    cache.removeAll();
    usernamesBySessionIds.clear();
    sessionIdsByUsernames.clear();
    lastAccessTimes.clear();
  }

  /**
   * Gets the current size of the cache.
   * 
   * @return
   */
  public int size() {
    return cache.getSize();
  }

  /**
   * Subscribe an agent to the cache for communicating with the server
   * 
   * @param agent
   */
  public synchronized void subscribe(SSOAgent agent) {
    this.agents.add(agent);
  }
}
