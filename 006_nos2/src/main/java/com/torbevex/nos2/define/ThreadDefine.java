/*
 * Shared timing constants: three delay lengths (short, medium, long) and five cycle counts, read
 * statically by the rest of the program.
 */
package com.torbevex.nos2.define;

public class ThreadDefine 
{
	public static final int m_iSHORT_DELAY=250;
	public static final int m_iMEDIUM_DELAY=500;
	public static final int m_iLONG_DELAY=1000;
	
	public static final int m_iSHUTDOWN_CICLE = 5;
	public static final int m_iLOW_OPERATIVE_CICLE = 5;
	public static final int m_iMID_OPERATIVE_CICLE = 10;
	public static final int m_iHIGH_OPERATIVE_CICLE = 20;
	public static final int m_iVERYHIGH_OPERATIVE_CICLE = 30;
}
