package com.torbevex.nos2.io.import_interface.thread;

import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 This Thread waits for job documents sent through a socket: the client sends one XML
 job document and closes its output; the document is handed to a JobImport and the
 client gets back "OK", or "KO" when the document is not valid XML.
 */
public class JobSocketImport extends Thread
{
    /** TCP port of the socket job import */
    public static final int         m_iJOB_IMPORT_PORT = 9006;

    private String                  m_sThreadName    ;
    private Logger                  m_oLogger        ;
    private MailManager             m_oMailManager   ;
    private boolean                 m_isAlive        ; // this is the shutdown flag
    private boolean                 m_isRunning      ; // this is the on/off flag
    private WatchDogMonitor         m_oWatchDogMonitor;

    /**
     Constructor
     @param          oLogger          The logger
     @param          oMailManager     The mail manager the job imports report errors with
     */
    public JobSocketImport( Logger oLogger, MailManager oMailManager )
    {
        m_sThreadName = "JobSocketImport" ;
        m_oLogger = new Logger( m_sThreadName, oLogger );
        m_oMailManager = oMailManager;
        m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );

        setName         ( m_sThreadName ) ;
        setPriority     ( Thread.NORM_PRIORITY  ) ;
        setDaemon       ( true ) ;
    }

    /**
     Run method of the Thread, accepting the job documents until shutdown
     */
    public void run()
    {
        ServerSocket oServerSocket = null;

        if( m_oLogger != null ) m_oLogger.LogInfo( "Starting " + getName() + " on port " + m_iJOB_IMPORT_PORT + "..." );
        // Both flags are set here, not in the constructor, so terminated() already returns true
        // before the thread has started.
        m_isAlive   = true ;
        m_isRunning = true ;

        WatchDog.getInstance().register( m_oWatchDogMonitor );

        try
        {
            oServerSocket = new ServerSocket( m_iJOB_IMPORT_PORT );
            // The 1000 ms accept timeout lets the loop recheck m_isAlive at least once a second,
            // so a shutdown is noticed within about a second.
            oServerSocket.setSoTimeout( 1000 );

            while( m_isAlive )
            {
                // Clearing the monitor on every pass shows the WatchDog the loop is alive; a slow
                // import delays the next clear.
                m_oWatchDogMonitor.clear();

                Socket oSocket = null;
                try
                {
                    // With no client for one second, accept throws a timeout. It and any other
                    // accept error are ignored, and the loop goes on.
                    oSocket = oServerSocket.accept();
                }
                catch( Exception eTimeout )
                {
                    // no connection: check if it is time to terminate
                }

                // Jobs are received one at a time on this thread; the next client waits until this
                // reply is sent.
                if( oSocket != null ) importJob( oSocket );
            }
        }
        catch( Exception e )
        {
            if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
            else e.printStackTrace();
        }
        finally
        {
            try
            {
                if( oServerSocket != null ) oServerSocket.close();
            }
            catch( Exception e ) {}

            // Cleared only after the port is closed, so terminated() being true means the port is
            // released.
            m_isRunning = false ;
            WatchDog.getInstance().unregister( m_oWatchDogMonitor );
            m_oWatchDogMonitor = null;

            if( m_oLogger != null ) m_oLogger.LogInfo( getName() + " is off" );
        }
    }

    /**
     Reads a job document from the socket and starts its import
     */
    private void importJob( Socket oSocket )
    {
        // The reply stays "KO" unless every step through starting the import succeeds, so read
        // errors also answer "KO".
        String sReply = "KO";

        try
        {
            // If a client never closes its output, the read fails after 10 seconds and the client
            // gets "KO".
            oSocket.setSoTimeout( 10000 );

            // Reads to end of stream, so the client must shut down its output before waiting for
            // the reply.
            byte[] oXmlData = IOUtils.toByteArray( oSocket.getInputStream() );

            if( m_oLogger != null ) m_oLogger.LogInfo( "Job document received from " + oSocket.getInetAddress().getHostAddress() );

            SAXBuilder oBuilder = new SAXBuilder() ;

            // do not resolve external entities
            oBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            oBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

            Document oDocument = oBuilder.build( new ByteArrayInputStream( oXmlData ) );

            // The import runs on its own thread: "OK" means parsed and started, not finished.
            JobImport oJobImport = new JobImport( m_oLogger, m_oMailManager );
            oJobImport.setParameters( oDocument, null );
            oJobImport.start();

            sReply = "OK";
        }
        catch( Exception e )
        {
            if( m_oLogger != null ) m_oLogger.LogThrown( "ERROR in receiving job document ", e );
            else e.printStackTrace();
        }
        finally
        {
            try
            {
                OutputStream oOutputStream = oSocket.getOutputStream();
                // The reply is the text plus CRLF, in the platform default charset. Errors while
                // replying or closing are ignored.
                oOutputStream.write( ( sReply + "\r\n" ).getBytes() );
                oOutputStream.flush();
                oSocket.close();
            }
            catch( Exception e ) {}
        }
    }

    public void shutdown()
    {
        try
        {
            if( m_oLogger != null ) m_oLogger.LogInfo( "Shutting down " + getName() + "..." );
            m_isAlive = false;

            long lDisableTime = System.currentTimeMillis();
            long lCurrentTime   ;

            while( m_isRunning == true )
            {
                lCurrentTime = System.currentTimeMillis();

                // Waits at most 5 seconds, polling every second, and also stops if the clock goes
                // backwards.
                if ( (lDisableTime > lCurrentTime) || ((lCurrentTime - lDisableTime) >= 5000 ) ) break;
                sleep( 1000 );
            }
        }
        catch( Throwable eExit )
        {
            if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", eExit );
            else eExit.printStackTrace();
        }
    }

    public boolean terminated()
    {
        return ( m_isRunning == false );
    }
}
