/*
 * Holds one workstation's user, phase, job and two state values as strings and writes them as
 * attributes of a JDOM element. Each setter reports whether it changed the stored value, so a
 * caller can tell when the data needs resending. resetAll clears every field back to null, and the
 * constructor relies on it to start from that state.
 */
package com.torbevex.nos2.core.zoomer;

import org.jdom.Element;

public class WorkstationBox
{
  private String m_sUserId;
  private String m_sUserName;
  private String m_sPhase;
  private String m_sJobId;
  private String m_sJobName;
  private String m_sState;
	private String m_sStato;

  
   // Constructor
  public WorkstationBox()
  {
    resetAll();
  }
  
  /**
   * Returns true only when the value actually changes. A null argument never overwrites or clears
   * the field, and the comparison ignores case, so replacing "abc" with "ABC" keeps "abc" and
   * returns false. The other setters follow the same rule.
   */
  public boolean setUserId(String sUserId)
  {
  	boolean isDirt = false;
    if ((m_sUserId == null) && (sUserId != null) ||
        (m_sUserId != null) && (sUserId != null) && !m_sUserId.equalsIgnoreCase(sUserId))
    {
      m_sUserId = sUserId;
      isDirt = true;
    }
    return isDirt;
  }

  public boolean setUserName(String sUserName)
  {
  	boolean isDirt = false;
    if ((m_sUserName == null) && (sUserName != null) ||
    	 (m_sUserName != null) && (sUserName != null) && !m_sUserName.equalsIgnoreCase(sUserName))
    {
      m_sUserName = sUserName;
      isDirt = true;
    }
    return isDirt;
  }
  
  public boolean setPhase(String sPhase)
  {
  	boolean isDirt = false;
    if ((m_sPhase == null) && (sPhase != null) ||
    	 (m_sPhase != null) && (sPhase != null) && !m_sPhase.equalsIgnoreCase(sPhase))
    {
      m_sPhase = sPhase;
      isDirt = true;
    }
    return isDirt;
  }

  public boolean setJobId(String sJobId)
  {
  	boolean isDirt = false;
    if ((m_sJobId == null) && (sJobId != null) ||
    	 (m_sJobId != null) && (sJobId != null) && !m_sJobId.equalsIgnoreCase(sJobId))
    {
      m_sJobId = sJobId;
      isDirt = true;
    }
    return isDirt;
  }

  public boolean setJobName(String sJobName)
  {
  	boolean isDirt = false;
    if ((m_sJobName == null) && (sJobName != null) ||
    	 (m_sJobName != null) && (sJobName != null) && !m_sJobName.equalsIgnoreCase(sJobName))
    {
      m_sJobName = sJobName;
      isDirt = true;
    }
    return isDirt;
  }
  
  public boolean setState(String sState)
  {
  	boolean isDirt = false;
    if ((m_sState == null) && (sState != null) ||
    	 (m_sState != null) && (sState != null) && !m_sState.equalsIgnoreCase(sState))
    {
      m_sState = sState;
      isDirt = true;
    }
    return isDirt;
  }
  
  public boolean setStato(String sStato)
  {
  	boolean isDirt = false;
    if ((m_sStato == null) && (sStato != null) ||
    	 (m_sStato != null) && (sStato != null) && !m_sStato.equalsIgnoreCase(sStato))
    {
      m_sStato = sStato;
      isDirt = true;
    }
    return isDirt;
  }
  
  
  /**
   * Writes all seven fields onto the given element, using an empty string for any field still
   * null, so every attribute is always present. Existing attributes with the same names are
   * overwritten.
   */
  public void toXml(Element oElement)
  {
    oElement.setAttribute("USER",  (m_sUserName   != null ? m_sUserName : ""));
    oElement.setAttribute("USER_ID",(m_sUserId  != null ? m_sUserId : ""));
    oElement.setAttribute("PHASE", (m_sPhase   != null ? m_sPhase  : ""));
    oElement.setAttribute("JOB",    (m_sJobName    != null ? m_sJobName    : ""));
    oElement.setAttribute("JOB_ID",(m_sJobId   != null ? m_sJobId   : ""));
    oElement.setAttribute("STATE", (m_sState   != null ? m_sState  : ""));
    oElement.setAttribute("STATO", (m_sStato   != null ? m_sStato  : ""));
  }
  
  /**
   * Sets every field to null, so the next setter call with any non-null value reports a change.
   */
  public void resetAll()
  {
    m_sUserId       = null;
    m_sUserName     = null;
    m_sPhase        = null;
    m_sJobId        = null;
    m_sJobName      = null;
    m_sState        = null;
    m_sStato        = null;
  }
  
}
