/*
 * Collects phase ids, each with an ordering number and a description flag, and lists them as
 * pipe-delimited strings. add() files each id under the direct or indirect number map and always
 * records its description. getSortedPhase() emits the direct phases ordered by number, then the
 * indirect ones, numbering both with one running counter. destroy() clears and drops all three
 * maps.
 */
package com.torbevex.nos2.core.data;

import com.torbevex.nos2.util.Logger;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class PhaseMap {
	private Map<String, Long> oDirectPhaseNumberMap;

	private Map<String, Long> oIndirectPhaseNumberMap;

	private HashMap oPhaseList;

	private Logger m_oLogger;

	
	public PhaseMap(Logger oLogger) {
		m_oLogger = oLogger;

		oDirectPhaseNumberMap = new TreeMap<String, Long>();
		oIndirectPhaseNumberMap = new TreeMap<String, Long>();
		oPhaseList = new HashMap();
	}

	/**
	 * Types 0 and 1 choose the map. Any other type stores only the description, so that id never
	 * appears in getSortedPhase(). Adding an id again overwrites its number and description.
	 */
	public void add(String sPhaseId, long lNumber, String sDescFlag,int iPhaseType) {
		// phase type 0 = indirect, 1 = direct
		if(iPhaseType== 0)
			oIndirectPhaseNumberMap.put(sPhaseId, lNumber);
		else if(iPhaseType==1)
			oDirectPhaseNumberMap.put(sPhaseId,lNumber);
		
		oPhaseList.put(sPhaseId, sDescFlag);
	}


	/**
	 * 
	 * This function takes a map and sort it via the value passed
	 * @param Map<K,V> map
	 * @return SortedSet<Map.Entry<K,V>> - SortedSet containing the sorted map
	 * 
	 */
	static <K,V extends Comparable<? super V>> SortedSet<Map.Entry<K,V>> entriesSortedByValues(Map<K,V> map) {
		
		
		// The comparator never returns 0, so entries with equal numbers are both kept instead of
		// the TreeSet dropping one as a duplicate. The entry being inserted sorts after its equal,
		// so ties keep the source map's key order.
		SortedSet<Map.Entry<K,V>> sortedEntries = new TreeSet<Map.Entry<K,V>>(
	        new Comparator<Map.Entry<K,V>>() {
	            @Override 
	        	public int compare(Map.Entry<K,V> e1, Map.Entry<K,V> e2) {
	    			int res = e1.getValue().compareTo(e2.getValue());
					// si mantengono entrambi -> mantiene binario indice
						return res != 0 ? res : 1;
	            }
	        }
	    );
	    sortedEntries.addAll(map.entrySet());
	    return sortedEntries;
	}
	
	/**
	  * 
	 * This function is called from the manager to destoy the object 
	 * freeing the memory  
	 *
	 */
	 public void destroy(){
			try
			{
				if(oDirectPhaseNumberMap!=null)
					oDirectPhaseNumberMap.clear();
				oDirectPhaseNumberMap =null;
				if(oIndirectPhaseNumberMap!=null)
					oIndirectPhaseNumberMap.clear();
				oIndirectPhaseNumberMap =null;
					
				if(oPhaseList!=null)
					oPhaseList.clear();
				oPhaseList=null;
			}
			catch(Exception e)
			{
				if(m_oLogger!=null)
					m_oLogger.LogThrown("Error during PhaseMap destroy ", e );
				else{
						 e.printStackTrace();
					}
		}
	}
	 
	 
	 
	 /**
	  * This method returns a sorted on phase number vector  
	 * 
	 * @return Vector oSortedPhase
	 */
	public Vector getSortedPhase() {
		
		Vector oSortedPhase = new Vector();
		int iCount=0;
		try {
			
			
			Iterator oDirectIterator= entriesSortedByValues(oDirectPhaseNumberMap).iterator();
			while (oDirectIterator.hasNext()) {
				String sPhaseId = "";
				String sPhase = "";
				String sNumber = "";
				
				Map.Entry oEntry = (Map.Entry) oDirectIterator.next();
				
				sPhaseId = (String)oEntry.getKey();
				
				// The counter is padded to two digits only below 10: 0 gives "00", 9 gives "09",
				// 10 gives "10" and 100 gives "100".
				sNumber = (iCount < 10) ? "0" + String.valueOf(iCount) : String.valueOf(iCount);
				
				// Example: direct A=5 and B=2, plus indirect C=1, yield "B|D00|flag", "A|D01|flag"
				// and then "C|I02|flag".
				sPhase = sPhase + sPhaseId + "|" + "D" + sNumber + "|" + oPhaseList.get(sPhaseId);
				
				oSortedPhase.add(sPhase);
				iCount ++;
			}
			
			// The indirect loop continues the count left by the direct loop, so its suffixes start
			// after the last direct one.
			Iterator oIndirectIterator = entriesSortedByValues(oIndirectPhaseNumberMap).iterator();
			while (oIndirectIterator.hasNext()) {
				String sPhaseId = "";
				String sPhase = "";
				String sNumber = "";
				
				Map.Entry oEntry = (Map.Entry) oIndirectIterator.next();
				
				sPhaseId = (String)oEntry.getKey();
				
				sNumber = (iCount < 10) ? "0" + String.valueOf(iCount) : String.valueOf(iCount);
				
				sPhase = sPhase + sPhaseId + "|" + "I" + sNumber + "|" + oPhaseList.get(sPhaseId);
				
				oSortedPhase.add(sPhase);
				iCount ++;
			}

		} 
		catch (Exception e) {
			// Any error, including the null maps left by destroy(), is logged, and whatever was
			// built so far is returned.
			if(m_oLogger!=null)
				m_oLogger.LogThrown("Error during PhaseMap getSortedPhase ", e );
			else{
					 e.printStackTrace();
				}
		}
		

		return oSortedPhase;
	}
}
