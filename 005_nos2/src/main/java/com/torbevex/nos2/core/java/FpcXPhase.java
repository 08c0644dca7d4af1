package com.torbevex.nos2.core.java;

/*
*  Java object for represent a Virtual Process (FPC_X_PHASE table)
*/
public class FpcXPhase {
	
	//Virtual Process' ID 
	private String sFpcId; 
	//Phase' ID
	private String sphaseId;
	//Phase' global index
	private int iFpcIndex;
	//Phase' time of spending
	private long lTime;
	//The rate between the phase' planned duration and the total process duration
	private double dRate;
	//Phase' level
	private String sLevel;
	//Nodes of the direct graph which represent the VP's phases related (From and To)
	private int node_from;
	/**
	 * Together with node_from this is one directed edge of the phase graph, from node_from to
	 * node_to. Nothing here checks that the two differ.
	 */
	private int node_to;
	//The time needed to perform an operation if no other operations were performed before
	private long lDelay;
	//The time need to complete a pure productive operation
	private long lDuration; 
	//Phase Time calend starting time
	private String sStart;
	//Phase' description
	private String sDescription;
	
	/**
	 * The accessors below store and return values exactly as given, with no checks. Strings stay
	 * null and numbers stay 0 until they are set.
	 */
	public String getsFpcId() {
		return sFpcId;
	}
	
	public void setsFpcId(String sFpcId) {
		this.sFpcId = sFpcId;
	}
	
	public String getSphaseId() {
		return sphaseId;
	}
	
	public void setSphaseId(String sphaseId) {
		this.sphaseId = sphaseId;
	}
	
	public int getiFpcIndex() {
		return iFpcIndex;
	}
	
	public void setiFpcIndex(int iFpcIndex) {
		this.iFpcIndex = iFpcIndex;
	}
	
	public long getlTime() {
		return lTime;
	}
	
	public void setlTime(long lTime) {
		this.lTime = lTime;
	}

	public double getdRate() {
		return dRate;
	}

	/**
	 * The rate is stored as passed. Nothing here keeps it within 0..1 or derives it from
	 * lDuration.
	 */
	public void setdRate(double dRate) {
		this.dRate = dRate;
	}

	public String getsLevel() {
		return sLevel;
	}

	public void setsLevel(String sLevel) {
		this.sLevel = sLevel;
	}

	public int getNode_from() {
		return node_from;
	}

	public void setNode_from(int node_from) {
		this.node_from = node_from;
	}

	public int getNode_to() {
		return node_to;
	}

	public void setNode_to(int node_to) {
		this.node_to = node_to;
	}

	public long getlDelay() {
		return lDelay;
	}

	public void setlDelay(long lDelay) {
		this.lDelay = lDelay;
	}

	public long getlDuration() {
		return lDuration;
	}

	public void setlDuration(long lDuration) {
		this.lDuration = lDuration;
	}

	public String getsStart() {
		return sStart;
	}

	public void setsStart(String sStart) {
		this.sStart = sStart;
	}

	public String getsDescription() {
		return sDescription;
	}

	public void setsDescription(String sDescription) {
		this.sDescription = sDescription;
	}	
}
