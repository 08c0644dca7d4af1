package com.torbevex.nos2.core.java;

/*
* 	Java object for represent the some key performance metrics of every phase (both projected than real)
*/

public class PhaseTypologies {
	
	private String sId;
	//Phase' description
	private String sDescription;
	//Extimated / Projected time
	private long lExtimatedTime;
	//Time really spent
	private long lEventTime;
	//Real time percentage respect to the process / phase total duration 
	private double dTimePerc;
	// 0 = added , 1 = cancelled, 2 = modified, 3 = changed
	private int iState;
	//Expected number of operations (Extimated)
	private int iExtimatedOperations;
	//Real number of operations
	private int iEventOperations;
	//The percentage of operations
	private double dOperationPerc;
	//If 1 the object wont be displayed
	private int closed = 0;
	
	/**
	 * Both percentages are stored as given. Nothing here computes them from the estimated and
	 * event values, so they can disagree with those values.
	 */
	public String getsId() {
		return sId;
	}
	
	public void setsId(String sId) {
		this.sId = sId;
	}
	
	public String getsDescription() {
		return sDescription;
	}
	
	public void setsDescription(String sDescription) {
		this.sDescription = sDescription;
	}
	
	public long getlExtimatedTime() {
		return lExtimatedTime;
	}
	
	public void setlExtimatedTime(long lExtimatedTime) {
		this.lExtimatedTime = lExtimatedTime;
	}
	
	public long getlEventTime() {
		return lEventTime;
	}
	
	public void setlEventTime(long lEventTime) {
		this.lEventTime = lEventTime;
	}
	
	public double getdTimePerc() {
		return dTimePerc;
	}
	
	public void setdTimePerc(double dTimePerc) {
		this.dTimePerc = dTimePerc;
	}
	
	public int getiState() {
		return iState;
	}
	
	/**
	 * Only 0 to 3 have a meaning according to the field comment. Any other int is stored
	 * unchanged.
	 */
	public void setiState(int iState) {
		this.iState = iState;
	}
	
	public int getiExtimatedOperations() {
		return iExtimatedOperations;
	}
	
	public void setiExtimatedOperations(int iExtimatedOperations) {
		this.iExtimatedOperations = iExtimatedOperations;
	}
	
	public int getiEventOperations() {
		return iEventOperations;
	}
	
	public void setiEventOperations(int iEventOperations) {
		this.iEventOperations = iEventOperations;
	}
	
	public double getdOperationPerc() {
		return dOperationPerc;
	}
	
	public void setdOperationPerc(double dOperationPerc) {
		this.dOperationPerc = dOperationPerc;
	}

	public int getClosed() {
		return closed;
	}

	/**
	 * Only the value 1 hides the object. A new instance starts at 0, so it is shown until this is
	 * set.
	 */
	public void setClosed(int closed) {
		this.closed = closed;
	}
	
}
