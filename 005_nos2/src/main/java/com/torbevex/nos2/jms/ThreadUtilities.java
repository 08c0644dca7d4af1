package com.torbevex.nos2.jms;

//=========================================================================
//-- Class ThreadUtilities
//=========================================================================
public class ThreadUtilities
{

    //=====================================================================
	//-- Starts the given process (a MyThread) on a new daemon thread
	//=====================================================================
	public static void startDaemon(Runnable oProcess)
	{
	    Thread oThread = new Thread(oProcess);
	    // A daemon thread does not keep the JVM running; it ends at exit, even if unfinished.
	    oThread.setDaemon(true);
	    oThread.start();
	}

}
//-- EOF
