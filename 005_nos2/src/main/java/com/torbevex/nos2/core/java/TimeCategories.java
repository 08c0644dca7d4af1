package com.torbevex.nos2.core.java;

/*
 * Java object for get phases' spent time classification. Essentially this class classifies all possibles operations performed
 */
public class TimeCategories {
	
	//Could be of three different type (0 = productive, 1 = phase time, 2 = waiting time)
	
	private String sId;
	//The complete name of the type
	private String sDescription;
	//Extimated / Projected time
	private long lExtimatedTime;
	//Time really spent
	private long lEventTime;
	//Real time percentage respect to the process / phase total duration 
	private double dTimePerc;
	//Number of switch between this type and another type
	private int iNumber;
	
	/**
	 * dTimePerc is stored as given and is not computed from lEventTime. sId is a free string with
	 * no check against the three listed types.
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
	public int getiNumber() {
		return iNumber;
	}
	public void setiNumber(int iNumber) {
		this.iNumber = iNumber;
	}
	
}
