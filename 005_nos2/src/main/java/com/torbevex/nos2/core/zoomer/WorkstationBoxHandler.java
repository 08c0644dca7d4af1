/*
 * Tracks the workstation boxes for one row ID and decides when to emit them as an XML ROW element.
 * Callers first call setMultiOp, which creates the box list, then setUserId to select or add a
 * box, then the other setters, which all write into that selected box. Any real change marks the
 * handler dirty and restarts its timeout. toXml keeps returning elements while dirty until six
 * refresh periods have passed, cycling through the boxes one per call in multi-operator mode.
 */
package com.torbevex.nos2.core.zoomer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class WorkstationBoxHandler
{
	/**
	 * Number of refresh periods an unchanged row keeps being sent: a refresh time of "500" gives a
	 * maximum delay of 3000.
	 */
	private final int m_iMAX_DELAY_CICLE = 6;

  private String  m_sId;
  private boolean m_isDirt;
  private boolean m_isResetTime;
  private boolean m_isMultiOp;

  private List    m_BoxList;
  private WorkstationBox m_tmpWorkstationBox;

  
  private String m_sRefreshTime;
  private long   m_lValidTimeout;
  private long   m_lMaxDelay;

  private int m_iQueryId;
  private int m_iLastSend;
  
  public WorkstationBoxHandler(String sId,String sRefreshTime)
  {
  	m_sId            = sId;
  	m_isDirt         = true;
    m_isResetTime    = true;
    m_BoxList        = null;
    m_tmpWorkstationBox  = null;
    m_isMultiOp      = false;

    m_sRefreshTime    = sRefreshTime;
    m_lValidTimeout   = 0;
    m_iQueryId        = 0;
    // Throws NumberFormatException if the refresh time is null or not a decimal long.
    m_lMaxDelay       = Long.parseLong(m_sRefreshTime) * m_iMAX_DELAY_CICLE;
    m_iLastSend       = 0;
  }

  public String getId()
  {
    return m_sId;
  }


  /**
   * Returns null when nothing is due. With bypassIsDirt the row is built regardless of the dirty
   * flag, and the timeout is neither started nor checked.
   */
  public Element toXml(boolean bypassIsDirt)
  {
    Element oElement = null;
    long lActualTime = System.currentTimeMillis();
    // If the object is dirt 
    if (m_isDirt || bypassIsDirt)
    {
    	// If not is forced by the handler then set the new time
    	if (!bypassIsDirt && m_isResetTime)
    	{
    	  	// The timeout start is stamped on the first unforced call after a change, not at the
    	  	// moment of the change itself.
    	  	m_lValidTimeout = lActualTime;
    	  	m_isResetTime = false;
    	}
    	// If not forced, stop sending once the delay since the last change
    	// has expired.
		if ((!bypassIsDirt)
			&& ((lActualTime - m_lValidTimeout) >= m_lMaxDelay))
		{
			// Expired: nothing more to send until the next change
			m_isDirt = false;
		}
		else
		{
			// Crea l'Element XML
			oElement = new Element("ROW");
			oElement.setAttribute("ID", m_sId);
			WorkstationBox oAppBox = null;
			if (m_BoxList != null)
			{
				if (!m_isMultiOp)
				{
					// In questo caso ho una lista di uno solo elemento
				 	oAppBox = (WorkstationBox)m_BoxList.get(0);
				} 
				else
				{
					// Lista multi elemento
					if(m_iLastSend >= m_BoxList.size())
					{
						// Wraps the round-robin index when the list has shrunk or been rebuilt, so
						// each call sends the next box in turn: with three boxes, successive calls
						// send 0, 1, 2, 0.
						m_iLastSend = 0;
					}
					oAppBox = (WorkstationBox)m_BoxList.get(m_iLastSend);
					m_iLastSend ++;
				}
				oAppBox.toXml(oElement);
			}
			oElement.setAttribute("REFRESH_TIME", (m_sRefreshTime   != null ? m_sRefreshTime : ""));
			oElement.setAttribute("MULTI", ((m_isMultiOp?"true":"false")));            
		}       
    }
    return oElement;
  }
  
  
  public void setMultiOp(boolean isMultiOp,int iQueryId)
  {
	  
    // A new query ID discards all boxes when either the old or the new mode is multi-operator. In
    // single mode, a changed query ID keeps the existing box.
    if ((m_iQueryId != iQueryId) &&  (m_isMultiOp || isMultiOp))
    {
      resetField();
    }
    m_iQueryId = iQueryId;
    
  	m_isMultiOp = isMultiOp;
  	if (m_BoxList == null)
  	{
      m_BoxList = new ArrayList();  		
  	}
  }
  
  public void setUserId(String sUserId)
  {
  	// In single mode the first box is reused. Otherwise, including the very first call, a new box
  	// is appended, so in multi mode each call starts a new box that the following setters fill.
  	if (!m_isMultiOp && (m_BoxList.size() > 0))
  	{
  	  // cerco sempre il primo se non e' multi operator
  	  m_tmpWorkstationBox = (WorkstationBox)m_BoxList.get(0);
  	}
  	else
  	{
  	  m_tmpWorkstationBox = new WorkstationBox();
  		m_BoxList.add(m_tmpWorkstationBox);
  	}
  	
    if (m_tmpWorkstationBox.setUserId(sUserId))
  	{
    	m_isDirt = true;
    	m_isResetTime = true;
    }
  }
  
  public void setUserName(String sUserName)
  {
    if (m_tmpWorkstationBox.setUserName(sUserName))
  	{
    	m_isDirt = true;
    	m_isResetTime = true;
    }
  }
  
  public void setPhase(String sPhase)
  {
    if (m_tmpWorkstationBox.setPhase(sPhase))
  	{
    	m_isDirt = true;
    	m_isResetTime = true;
    }
  }

  public void setJobId(String sJobId)
  {
    if (m_tmpWorkstationBox.setJobId(sJobId))
  	{
    	m_isDirt = true;
    	m_isResetTime = true;
    }
  }

  public void setJobName(String sJobName)
  {
    if (m_tmpWorkstationBox.setJobName(sJobName))
  	{
    	m_isDirt = true;
    	m_isResetTime = true;
    }
  }

  public void setState(String sState)
  {
    if (m_tmpWorkstationBox.setState(sState))
  	{
    	m_isDirt = true;
    	m_isResetTime = true;
    }
  }

  public void setStato(String sStato)
  {
    if (m_tmpWorkstationBox.setStato(sStato))
  	{
    	m_isDirt = true;
    	m_isResetTime = true;
    }
  }
  
  public void setRefreshTime(String sRefreshTime)
  {
  	if ((m_sRefreshTime == null) ||
  			!m_sRefreshTime.equalsIgnoreCase(sRefreshTime))
  	{
  		m_sRefreshTime = sRefreshTime;
  		m_lMaxDelay = Long.parseLong(m_sRefreshTime) * m_iMAX_DELAY_CICLE;
  		m_isDirt = true;
    	m_isResetTime = true;
  	}
  }

  /**
   * Clears each box and drops the list; setMultiOp recreates the list right after calling this.
   */
  private void resetField()
  {
    if (m_BoxList != null)
    {
      Iterator oBoxListIterator = m_BoxList.iterator();
      WorkstationBox oAppBox;
      while (oBoxListIterator.hasNext())
      {
        oAppBox  = (WorkstationBox)oBoxListIterator.next();
        oAppBox.resetAll();
        oAppBox  = null;
      }
      m_BoxList = null;
    }
  }

}
