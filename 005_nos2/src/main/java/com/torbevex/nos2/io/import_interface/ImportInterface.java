/*
 * Starts an XML thread and a job socket import thread as soon as it is built, with both sharing
 * one child logger, and stops both on shutdown.
 */
package com.torbevex.nos2.io.import_interface;

import com.torbevex.nos2.io.import_interface.thread.JobSocketImport;
import com.torbevex.nos2.io.import_interface.thread.XMLThread;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;

public class ImportInterface
{
    private Logger m_oLogger;
    private XMLThread   m_oXMLThread;
    private boolean m_isTerminated = false;
    private JobSocketImport m_oJobSocketImport;
    
    public ImportInterface(Logger oLogger, MailManager oMailManager)
    {
      m_oLogger   = new Logger("ImportInterface",oLogger);
            
      m_oXMLThread         = new XMLThread(m_oLogger);
      m_oJobSocketImport   = new JobSocketImport(m_oLogger, oMailManager);
      
      m_oXMLThread.start();
      m_oJobSocketImport.start();
      
    }
    
    /**
     * Delegates to shutdown(); the argument is ignored.
     */
    public boolean shutdown(Object oNullParameter)
    {
      return shutdown();
    }
    

   /**
    * Ferma i thread e attende al massimo 15 cicli da 200 ms
    * che terminino.
    */
    public boolean shutdown()
    {
      // Asks both threads to stop, then polls every 200 ms up to 15 times, about three seconds,
      // and leaves the loop early once both report terminated. An interrupt during sleep is
      // printed and the polling continues.
      int iCounter = 0;
      boolean isShutdownCompleted = false;
      if (m_oXMLThread != null)
      {
        m_oXMLThread.shutdown();
      }
      if (m_oJobSocketImport != null)
      {
        m_oJobSocketImport.shutdown();
      }
      while (((m_oXMLThread != null) && !m_oXMLThread.terminated()) ||
         ((m_oJobSocketImport != null) && !m_oJobSocketImport.terminated()))
      {
        if (iCounter < 15)
        {
          iCounter++;
          try
          {
            Thread.sleep(200);
          }
          catch (InterruptedException ex)
          {
            ex.printStackTrace();
          }
        }
        else
        {
          break;
        }
      }
      
      // Set to true whether or not the threads finished within the wait. The references are then
      // dropped, so a second call skips both threads and returns at once.
      isShutdownCompleted = true;
      
      m_oXMLThread       = null;
      m_oJobSocketImport = null;
    
      m_isTerminated = true;
      
      return isShutdownCompleted;
    }
    
    
   /**
    * ritorna true dopo che lo shutdown e' stato eseguito, altrimenti
    * false.
    */
    public boolean isTerminated()
    {
      return m_isTerminated;
    }
    
}
