package com.torbevex.nos2.core.diagnostic;

public class WatchDogMonitor  {
	private String m_sName;
	private int m_iHeartBeat;
	
	public WatchDogMonitor() {
		this("");
	}
	
	public WatchDogMonitor(String sName) {
		this.m_iHeartBeat = 0;
		m_sName = sName;
	}
	
	/**
	 * Increments the count of checks without a heartbeat and returns it;
	 * clear() resets it
	 */
	public synchronized int  check(){
		return ++m_iHeartBeat;
	}
	
	public synchronized void clear(){
		m_iHeartBeat = 0;
	}
	
	/**
	 * WatchDogMonitor name set
	 * @param sName 
	 */
	public void setName(String sName){
		m_sName = sName;
	}
		
	public String getName(){
		return this.m_sName;
	}
}
