package ch.soltelin.sense.client.api;

/**
 * Neither callback identifies the session or the cause; implementations learn only which event
 * happened.
 */
public interface SessionStatusListener
{
  /**
   * Callback to be triggered when session was locked.
   */
  public void hasLocked();
  
  /**
   * Callback to be triggered when session expired.
   */
  public void hasExpired();
}
