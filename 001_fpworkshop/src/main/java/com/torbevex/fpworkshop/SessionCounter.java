/*
 * Counts live HTTP sessions and pairs each one with a license sentinel login. When a session is
 * created, a new sentinel is logged in, with retries, and stored under the session id. When the
 * session is destroyed, that sentinel is removed and logged out. Both callbacks lock on this
 * listener, which guards the map and the counter.
 */
package com.torbevex.fpworkshop;

import com.torbevex.nos2.license.FPWorkshopSentinel;

import java.util.Hashtable;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionCounter implements HttpSessionListener {
	/**
	 * Static, so it is shared by every instance, while the map below belongs to one instance.
	 */
	private static int activeSessions = 0;
	private final Hashtable<String, FPWorkshopSentinel> m_oSentinelList = new Hashtable<String, FPWorkshopSentinel>();

	public void sessionCreated(HttpSessionEvent se) {

		synchronized (this) {

			String sSessionId = se.getSession().getId();
			System.out.println("SESSION ID == " + sSessionId);
			activeSessions++;
			System.out.println("Logging in...");

			
			try {
				boolean isLoginOk = true;
				FPWorkshopSentinel oFPWSentinel = new FPWorkshopSentinel();
				int iCount = 24;
				
				// Retry the login up to 24 times, 250 ms apart
				while (!oFPWSentinel.LoginFpWorkshop()) {
					// A failed attempt is followed by a 250 ms sleep, even on the 24th failure, so
					// a failed login holds the lock for about six seconds.
					iCount--;
					Thread.sleep(250);
					if (iCount == 0) {
						isLoginOk = false;
						break;
					}
				}
				
				System.out.println("-------------- " + isLoginOk);
				// No sentinel is stored here, so sessionDestroyed finds nothing to log out for
				// this session.
				if (!isLoginOk) {
					se.getSession().removeAttribute("User");
					System.out.println("INVALIDE LOGIN....");
					se.getSession().setAttribute("error", "1");
				}
				else {
					System.out.println("-------------- " + oFPWSentinel.GetSessionInfoFPW());
					m_oSentinelList.put(sSessionId, oFPWSentinel);
				}
			} catch (Exception e) {
				// Any exception, including an interrupt during the sleep, becomes this error after
				// the counter has already gone up.
				throw new IllegalStateException("INVALIDE LOGIN....");
			}
		}
		System.out.println("ACTIVE SESSIONS  " + activeSessions);
	}
	
	public void sessionDestroyed(HttpSessionEvent se) {
		
		synchronized (this) {
			
			String sSessionId = se.getSession().getId();
			System.out.println("SESSION ID == " + sSessionId);
			
			// The guard keeps the count from going below zero.
			if (activeSessions > 0) {
				activeSessions--;
			}
			System.out.println("Logging out...");
			if (!m_oSentinelList.isEmpty()) {
				// A session whose login failed has no entry, so this returns null.
				FPWorkshopSentinel oFPWSentinel = m_oSentinelList.remove(sSessionId);
				if (oFPWSentinel != null) {
					System.out.println("-------------- " + oFPWSentinel.toString());
					System.out.println("-------------- Session info = " + oFPWSentinel.GetSessionInfoFPW());
					oFPWSentinel.LogoutFpWorkshop();
				}
			}
		}
		System.out.println("ACTIVE SESSIONS  " + activeSessions);
	}

	public static int getActiveSessions() {
		return activeSessions;
	}
}
