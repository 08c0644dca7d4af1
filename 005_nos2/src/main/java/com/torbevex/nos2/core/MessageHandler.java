/*
 * Moves device event messages between the JMS datalink, a database message table and
 * event-specific handlers, on a thread that runs in one of two modes fixed by the constructor
 * used. A device-session instance takes datagram text from a queue fed by its ten JMSDatagram
 * channels. It stores each event through saveMessage and returns an ACK on the same channel, or
 * hands request-type messages to a request handler. The other instance, built without a session,
 * polls the table through the select/delete_device_message queries. It parses each row and passes
 * it to the matching event handler. shutdown clears m_isAlive, and run clears m_isRunning once its
 * loop has ended.
 */
package com.torbevex.nos2.core;

import Key.Ki;

import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.core.event.AccessRequestHandler;
import com.torbevex.nos2.core.event.CEEventHandler;
import com.torbevex.nos2.core.event.MachineEventHandler;
import com.torbevex.nos2.core.event.NotificationRequestHandler;
import com.torbevex.nos2.core.event.ProductionEventHandler;
import com.torbevex.nos2.core.event.TPMRequestHandler;
import com.torbevex.nos2.core.event.TimeMarkerRequestHandler;
import com.torbevex.nos2.core.event.UserEventHandler;
import com.torbevex.nos2.jms.JMSDatagram;
import com.torbevex.nos2.jms.JMSDatalink;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.BlockingQueue;
import com.torbevex.nos2.util.Converters;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class MessageHandler extends Thread
{
  /**
   * Values of m_iMajor: MESSAGE makes run poll the database table, REQUEST_REPLY makes it block on
   * the datagram queue.
   */
  private final static int                MESSAGE                    = 0;
  private final static int                REQUEST_REPLY              = 1;

  /**
   * In MESSAGE mode the loop waits RESCHEDULING_SLEEP between rows and POLLING_SLEEP once the
   * table is drained; in REQUEST_REPLY mode POLLING_SLEEP is the dequeue timeout.
   */
  private final static int                POLLING_SLEEP               = 1000;  // in millisecondi 
  private final static int                RESCHEDULING_SLEEP          = 100;   // in millisecondi 
  /**
   * Passed as the second argument of every ACK send in dispatchMessage.
   */
  private final static int                MAX_QUEUE_WAIT              = 1000;  // in millisecondi 
  
  private String                          m_sThreadName;
  private DatabaseManager                 m_oDatabaseManager;
  private Logger                          m_oLogger;
  private Logger                          m_oCellServerLogger;
  private CoreQueryProperties             m_oSqlProperties;
  /**
   * m_isAlive asks the loop in run to keep going; m_isRunning reports that run is still inside it,
   * and shutdown and terminated read it.
   */
  private boolean                         m_isAlive;
  private boolean                         m_isRunning;
  /**
   * Set only by the constructors and never changed afterwards, so an instance stays in the mode it
   * was built with.
   */
  private int                             m_iMajor;
  /**
   * Row state shared by the polling sequence: getNextMessage fills both fields, handleMessage
   * rewrites m_sMessage in place, and removeHandledMessage deletes by m_lMessageId.
   */
  private long                            m_lMessageId;
  private String                          m_sMessage;
  private DeviceSession                   m_oDeviceSession;
  private MailManager                     m_oMailManager;
  /**
   * Shared by all ten datagrams built in the device-session constructor, so waitMessage reads
   * incoming text from every channel through this single queue.
   */
  private BlockingQueue                   m_oRxDatagramQueue;

  private JMSDatagram                     m_oEQCell;
  private JMSDatagram                     m_oEQUser;
  private JMSDatagram                     m_oEQMachine;
  private JMSDatagram                     m_oEQProduction;
  private JMSDatagram                     m_oEQCE;
  private JMSDatagram                     m_oRQAccessControl;
  private JMSDatagram                     m_oRQTime;
  private JMSDatagram                     m_oRQTPM;
  private JMSDatagram                     m_oPush;
  private JMSDatagram                     m_oEQHeartBeat;
  
  /**
   * Not used directly here; it is passed unchanged to every request handler constructed in
   * handleMessage and dispatchMessage.
   */
  private Ki                              m_oKeyManager;
  
  private WatchDogMonitor                 m_oWatchDogMonitor;
  
  /**
   * Builds the database-polling instance; no device session, receive queue or datagrams are
   * created, so only the MESSAGE branch of run applies to it.
   */
  public MessageHandler( 
      DatabaseManager   oDatabaseManager, 
      MailManager       oMailManager,
      Ki                oKeyManager,
      Logger            oLogger, 
      Logger            oCellServerLogger )
  {
    m_sThreadName = "MessageHandler";

    m_oDatabaseManager = oDatabaseManager;
    m_oMailManager     = oMailManager;
    m_oKeyManager      = oKeyManager;
    // Wraps the parent logger under the thread name, so entries from this thread carry
    // "MessageHandler".
    m_oLogger          = new Logger( m_sThreadName, oLogger );
    m_oCellServerLogger = oCellServerLogger;
    m_oSqlProperties   = CoreQueryProperties.getInstance();
    
    m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );
    
    m_iMajor         = MESSAGE;
    m_isAlive        = true;
    m_isRunning      = false;
    m_oDeviceSession = null;

    setName(     m_sThreadName );
    setPriority( NORM_PRIORITY );
    // As a daemon thread it does not keep the JVM alive, so shutdown is the way to let the loop
    // end in an orderly manner.
    setDaemon(   true );
  }

  /**
   * Builds a per-device instance that takes its database manager, datalink and parent logger from
   * the session, and names the thread after the device, e.g. "MessageHandler[press1]".
   */
  public MessageHandler( 
      DeviceSession oDeviceSession, 
      Ki            oKeyManager,
      Logger        oCellServerLogger )
  {
    m_iMajor         = REQUEST_REPLY;
    m_isAlive        = true;
    m_isRunning      = false;
    m_oKeyManager    = oKeyManager;

    m_oDeviceSession = oDeviceSession;
    m_oDatabaseManager = m_oDeviceSession.getDatabaseManager();

    m_sThreadName = "MessageHandler[" + m_oDeviceSession.getDeviceName() + "]";
    m_oLogger     = new Logger( m_sThreadName, m_oDeviceSession.getLogger() );
    m_oCellServerLogger = oCellServerLogger;
    // Created before the datagrams below, because each of them is given this queue to deliver
    // received text into.
    m_oRxDatagramQueue = new BlockingQueue();

    m_oSqlProperties   = CoreQueryProperties.getInstance();

    JMSDatalink oDatalink = oDeviceSession.getDatalink();
    m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );
    
    // Each datagram name is also a QUEUE value matched in dispatchMessage, so an incoming message
    // is acknowledged on the channel it names.
    m_oEQCell                         = new JMSDatagram( "CELL_EVENT",              0, oDatalink, m_oRxDatagramQueue );
    m_oEQUser                         = new JMSDatagram( "USER_EVENT",              0, oDatalink, m_oRxDatagramQueue );
    m_oEQMachine                      = new JMSDatagram( "MACHINE_EVENT",           0, oDatalink, m_oRxDatagramQueue );
    m_oEQProduction                   = new JMSDatagram( "PRODUCTION_EVENT",        0, oDatalink, m_oRxDatagramQueue );
    m_oEQCE                           = new JMSDatagram( "CE_EVENT",                0, oDatalink, m_oRxDatagramQueue );
    m_oRQAccessControl                = new JMSDatagram( "ACCESS_EVENT",            0, oDatalink, m_oRxDatagramQueue );
    m_oRQTime                         = new JMSDatagram( "TIME_MARKER",             0, oDatalink, m_oRxDatagramQueue );
    m_oRQTPM                          = new JMSDatagram( "TPM_EVENT",               0, oDatalink, m_oRxDatagramQueue );
    m_oEQHeartBeat                    = new JMSDatagram( "HEARTBEAT_EVENT",         0, oDatalink, m_oRxDatagramQueue );
    m_oPush                           = new JMSDatagram( "PUSH_NOTIFICATION",       0, oDatalink, m_oRxDatagramQueue );

    setName(     m_sThreadName );
    // Unlike the polling instance, a device handler runs at maximum priority.
    setPriority( MAX_PRIORITY );
    setDaemon(   true );
  }

  /**
   * Sends on the PUSH_NOTIFICATION datagram, which only the device-session constructor creates.
   */
  public boolean pushMessage(  String sMessage, long lTime )
  {
    return m_oPush.send( sMessage, lTime );
  }

  /**
   * Inserts one row through the insert_device_message query with the time as parameter 1 and the
   * raw text as parameter 2. It returns true only if both the insert and the connection close
   * succeed.
   */
  public boolean saveMessage( String sMessage, long lTime )
  {
    boolean isDone = false;
    PreparedStatement oPreparedStatement = null; 
    Connection oConnection = null ;
    String sSqlQuery = null;

    // Without a connection nothing is opened, so returning at once needs no cleanup.
    if( (oConnection = m_oDatabaseManager.getConnection() ) == null )
      return false;

    try
    {
      sSqlQuery = m_oSqlProperties.getProperty( "insert_device_message" );      

      oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
      
      oPreparedStatement.setLong(   1,  lTime    );
      oPreparedStatement.setString( 2,  sMessage );
      oPreparedStatement.execute(); // esegui la query  
      isDone = true;
    }
    catch(Exception e)
    {
      if (m_oLogger != null)m_oLogger.LogThrown( "Error saving message", e );
      else                  e.printStackTrace();
    }
    finally
    {
      try { if ( oPreparedStatement != null )  oPreparedStatement.close(); oPreparedStatement = null; } 
      catch( Exception e ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }

      // closeConnection is the left operand so it runs even when the insert failed; a failed close
      // turns an otherwise successful save into false.
      try { isDone = m_oDatabaseManager.closeConnection( oConnection ) && isDone; } 
      catch( Exception e ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
    }
    
    return isDone;
  }

  /**
   * Main loop: registers with the watchdog, processes work according to m_iMajor until m_isAlive
   * turns false, then unregisters and clears m_isRunning.
   */
  public void run( )
  {
    if (m_oLogger != null) m_oLogger.LogInfo( "Starting " + getName() + "..." );

    m_isAlive   = true;
    m_isRunning = true;

    // The monitor is cleared once per outer pass below, so a pass that drains many rows or blocks
    // on the queue reaches it less often.
    WatchDog.getInstance().register( m_oWatchDogMonitor );
    
    while( m_isAlive )
    {
      m_oWatchDogMonitor.clear();

      // In MESSAGE mode each row is removed only when handleMessage reports success; otherwise the
      // row stays in the table and may be selected again. The else branch serves REQUEST_REPLY
      // mode and waits at most POLLING_SLEEP for the next datagram.
      if( m_iMajor == MESSAGE )
      {
        while( getNextMessage() ) 
        {
          if ( handleMessage() )
            removeHandledMessage();
          
          try { Thread.currentThread().sleep( RESCHEDULING_SLEEP ); }
          catch (Exception e) { if (m_oLogger != null)m_oLogger.LogThrown( "Error: ", e ); else e.printStackTrace(); }
        } 

        try { Thread.currentThread().sleep( POLLING_SLEEP ); }
        catch (Exception e) { if (m_oLogger != null)m_oLogger.LogThrown( "Error: ", e ); else e.printStackTrace(); }
      }
      else
        waitMessage( POLLING_SLEEP );
    }

    try
    {
      // Cleared only after the loop has exited, which is the signal shutdown polls for.
      m_isRunning = false;  
      WatchDog.getInstance().unregister( m_oWatchDogMonitor ); 
      m_oWatchDogMonitor = null;
    }
    catch(Exception e) { if (m_oLogger != null)m_oLogger.LogThrown( "Error: ", e ); else e.printStackTrace(); }
    finally
    {
      if (m_oLogger != null)m_oLogger.LogInfo( getName() + " is off" );
    }
  }

  /**
   * Asks the loop to stop and then blocks the caller for at most about five seconds, checking
   * m_isRunning once a second. It returns even if run has not finished.
   */
  public void shutdown( )
  {
    try
    {
      if (m_oLogger != null)m_oLogger.LogInfo( "Shutting down " + getName() + "..." );
      m_isAlive = false;
      
      // aspetta 5 secondi al massimo
      long lDisableTime = System.currentTimeMillis();
      while( m_isRunning )
      {
        long lCurrentTime = System.currentTimeMillis();
        // Also breaks if the clock reads earlier than the start time. For example, with the start
        // at 10000 ms the loop checks at about 10000, 11000, …, 15000 and stops at 15000 because
        // 5000 ms have elapsed.
        if( lDisableTime > lCurrentTime || ( lCurrentTime - lDisableTime ) >= 5000 )
          break;
        
        // Thread.sleep is static, so this pauses the thread calling shutdown, not the handler
        // thread.
        sleep( 1000 );  
      }
    }
    catch( Throwable eExit ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error: ", eExit ); else eExit.printStackTrace(); }
  }
  
  /**
   * Is true before start as well as after run has finished, because m_isRunning is false in both
   * states.
   */
  public boolean terminated()
  {
    return !m_isRunning;
  }
  
  /**
   * Runs the select_device_message query and keeps only the first returned row, copying its ID and
   * MESSAGE columns into m_lMessageId and m_sMessage. It returns false when there is no row, no
   * connection or an error.
   */
  private boolean getNextMessage()
  {
    Connection oConnection = null ;
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;              
    String sSqlQuery = null;
    boolean isDone = false;

    if( (oConnection = m_oDatabaseManager.getConnection() ) == null )
      return false;

    try
    {
      sSqlQuery = m_oSqlProperties.getProperty( "select_device_message" );      

      oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
      oPreparedStatement.execute(); // esegui la query  
      oResultSet = oPreparedStatement.getResultSet();
      if( oResultSet.next() )
      {
        m_lMessageId = oResultSet.getLong(   "ID" );
        m_sMessage   = oResultSet.getString( "MESSAGE" );
        isDone       = true;
      }
    }
    catch(Exception e)
    {
      if (m_oLogger != null)m_oLogger.LogThrown( "Error saving message ", e );
      else                  e.printStackTrace();
    }
    finally
    {
      try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } 
      catch( Exception e ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
      
      try { if ( oResultSet        != null ) oResultSet.close();         oResultSet        = null; } 
      catch( Exception e ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }

      try { m_oDatabaseManager.closeConnection( oConnection ); } 
      catch( Exception e ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
    }

    return isDone;
  }

  /**
   * Deletes the row with id m_lMessageId through delete_device_message, so it must follow the
   * getNextMessage call that selected that row.
   */
  private boolean removeHandledMessage()
  {
    Connection oConnection = null ;
    PreparedStatement oPreparedStatement = null;
    String sSqlQuery = null;
    boolean isDone = false;
    
    if( (oConnection = m_oDatabaseManager.getConnection() ) == null )
      return false;

    try
    {
      sSqlQuery = m_oSqlProperties.getProperty( "delete_device_message" );      

      oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

      oPreparedStatement.setLong( 1,  m_lMessageId );

      oPreparedStatement.execute(); // esegui la query

      oPreparedStatement.close();
      
      isDone = true;
    }
    catch(Exception e)
    {
      if (m_oLogger != null)m_oLogger.LogThrown( "Error removing message", e );
      else                  e.printStackTrace();
    }
    finally
    {
      try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } 
      catch( Exception e ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }

      try { m_oDatabaseManager.closeConnection( oConnection ); } 
      catch( Exception e ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
    }
    
    return isDone;
  }
  
  /**
   * Cuts the text between the first "{" and the first "}". It then parses it into properties and
   * routes it by its QUEUE key to a user, machine, production, CE, access or TPM handler. The
   * message must contain "{" before "}".
   */
  private boolean handleMessage()
  {
    // Starts true, so a message with no QUEUE key or an unmatched queue such as CELL_EVENT is
    // reported handled and gets deleted.
    boolean isDone = true;
   
    if (m_oLogger != null)m_oLogger.LogInfo( "Handling message: " + m_sMessage );
    
    // For example "{QUEUE=USER_EVENT,ID=3}" becomes "QUEUE=USER_EVENT,ID=3", which the production
    // handler also receives as its raw message.
    m_sMessage = m_sMessage.substring( m_sMessage.indexOf("{")+1, m_sMessage.indexOf("}") );
    Properties oMsgTokensProperties = Converters.stringToProperties( m_sMessage );

    //  1. salva l'evento sul db
    if (m_oLogger != null)m_oLogger.LogInfo( "Saving event message..." );

    String sQueueName = ( String ) oMsgTokensProperties.get( "QUEUE" );
    if( sQueueName != null )
    { 
      if( sQueueName.equalsIgnoreCase( "USER_EVENT" ) )
      {
        if (m_oLogger != null)m_oLogger.LogInfo( "Handling USER message...." );
        isDone = new UserEventHandler( 
            m_oDeviceSession, 
            m_oDatabaseManager, 
            m_oLogger ).handleUserEventMsg( oMsgTokensProperties );
      }
      else if( sQueueName.equalsIgnoreCase( "MACHINE_EVENT" ) )
      {
        if (m_oLogger != null)m_oLogger.LogInfo( "Handling MACHINE message...." );

        isDone = new MachineEventHandler( 
            m_oDatabaseManager, 
            m_oLogger, 
            m_oMailManager ).handleMachineEventMsg( oMsgTokensProperties );
      }
      else if( sQueueName.equalsIgnoreCase( "PRODUCTION_EVENT" ) )
      {
        if (m_oLogger != null)m_oLogger.LogInfo( "Handling PRODUCTION message...." );
        isDone = new ProductionEventHandler( 
            m_oDatabaseManager, 
            m_oMailManager, 
            m_oLogger, 
            m_sMessage ).handleProductionEventMsg( oMsgTokensProperties );
      }
      else if( sQueueName.equalsIgnoreCase( "CE_EVENT" ) )
      {
        if (m_oLogger != null)m_oLogger.LogInfo( "Handling CE message...." );
        isDone = new CEEventHandler( 
            m_oDatabaseManager, 
            m_oMailManager, 
            m_oLogger ).handleCEEventMsg( oMsgTokensProperties );
      }
      else if( sQueueName.equalsIgnoreCase( "ACCESS_EVENT" ) )
      {
        // The request handlers do their work in their constructors. Here they receive null where
        // dispatchMessage passes a reply datagram, and a non-null instance counts as handled.
        if( new AccessRequestHandler( 
            m_oDatabaseManager, 
            null, 
            m_sMessage,
            m_oKeyManager, 
            m_oLogger
            ) != null ) isDone = true;
      }
      else if( sQueueName.equalsIgnoreCase( "TPM_EVENT" ) )
      {
        if( new TPMRequestHandler( 
            m_oDatabaseManager, 
            null, 
            m_sMessage,
            m_oKeyManager, 
            m_oLogger
            ) != null ) isDone = true;
      }
    }
    
    return isDone;
  }
  
  /**
   * Replays a message through dispatchMessage on the caller's thread with isReload set. The
   * message is still saved, but no ACK is sent and request handlers get no reply datagram.
   */
  public void reloadHandler( String sMessage )
  {
    dispatchMessage( sMessage, true );
  }
  
  /**
   * Blocks for at most lTimeout ms on the shared queue; a null result means the wait timed out and
   * nothing is dispatched.
   */
  private void waitMessage( long lTimeout )
  {
    try
    {
      String sMessage = (String)m_oRxDatagramQueue.deQueue( lTimeout );
      if( sMessage != null ) dispatchMessage( sMessage, false );
    }
    catch(Exception e)
    {
      if (m_oLogger != null)m_oLogger.LogThrown( null, e );
      else                  e.printStackTrace();
    }
  }

  /**
   * Routes one datagram by its QUEUE value. Event queues are saved and then acknowledged; request
   * queues go to a handler; HEARTBEAT_EVENT is only acknowledged. The flags set on the way select
   * the single log line written at the end.
   */
  private void dispatchMessage( String sMessage, boolean isReload )
  {
    try
    {
      if (m_oLogger != null)m_oCellServerLogger.LogInfo( sMessage );

      boolean isMsgUnknown = false;
      boolean isMsgSave = false;
      boolean isMsgSent = false;
      
      // Both MESSAGEID and QUEUE are needed; if either is missing no branch runs, all flags stay
      // false, and the message is logged as a save error.
      String sMessageId = Converters.getProperty( sMessage, "MESSAGEID" );
      String sDatagramName  = Converters.getProperty( sMessage, "QUEUE" );
      // A missing TIME defaults to "0". A non-numeric TIME makes parseLong throw, and the outer
      // catch then logs the message without processing it.
      long   lTime = Long.parseLong( Converters.getProperty( sMessage, "TIME", "0" ) );

      if( sDatagramName != null && sMessageId != null )
      {
        // For MESSAGEID=42 the acknowledgement is "{COMMAND=ACK,MESSAGEID=42}". It is sent only
        // after a successful save, and a reload counts as sent without sending anything.
        if( sDatagramName.equalsIgnoreCase( "CELL_EVENT" ) )
        {
          isMsgSave = saveMessage( sMessage, lTime );
          if( isMsgSave && !isReload ) isMsgSent = m_oEQCell.send( "{COMMAND=ACK,MESSAGEID=" + sMessageId + "}", MAX_QUEUE_WAIT );
          else if( isMsgSave &&  isReload ) isMsgSent = true;
          
        }
        else if( sDatagramName.equalsIgnoreCase( "USER_EVENT" ) )
        {
          isMsgSave = saveMessage( sMessage, lTime );
          if( isMsgSave && !isReload ) isMsgSent = m_oEQUser.send( "{COMMAND=ACK,MESSAGEID=" + sMessageId + "}", MAX_QUEUE_WAIT );
          else if( isMsgSave &&  isReload ) isMsgSent = true;
          
          // Only for linemanager devices, and only after a live ACK, does a user event also
          // produce a LOGIN or LOGOUT broadcast to the session.
          if( isMsgSent && !isReload && m_oDeviceSession.getDeviceType().equalsIgnoreCase( "linemanager" ) )
          {
            String sUser = Converters.getProperty( sMessage, "USER", "" );
            String sUserType = Converters.getProperty( sMessage, "USER_TYPE", "" );
            String sIbutton = Converters.getProperty( sMessage, "IBUTTON" );
            String sMachineId = Converters.getProperty( sMessage, "MACHINE_ID", "" );
            String sEventType = Converters.getProperty( sMessage, "EVENT_TYPE", "" );
            
            String sUserName = null;
            String sUserId = null;
            String[] sUserArray = null;
            String sParam = null;
            
            // A non-empty IBUTTON value takes priority and is looked up with user type "IBUTTON";
            // otherwise USER and USER_TYPE are used, with empty strings when absent.
            if( sIbutton != null && !sIbutton.equalsIgnoreCase( "" ) ) sUserArray = getUser( sIbutton, "IBUTTON" );
            else sUserArray = getUser( sUser, sUserType );
            if( sUserArray != null && sUserArray.length > 1 )
            {
              sUserId = sUserArray[0];
              sUserName = sUserArray[1];
              // For EVENT_TYPE=ACCESS_GRANTED, user id 7 and MACHINE_ID=M1 the broadcast is
              // "{TYPE=LOGIN,USER_ID=7,MACHINE_ID=M1}". Other event types send nothing, and an
              // unmatched user gives USER_ID=unknown.
              if( sEventType.equalsIgnoreCase( "ACCESS_GRANTED" ) ) sParam = "{TYPE=LOGIN";
              else if( sEventType.equalsIgnoreCase( "LOGOUT" ) ) sParam = "{TYPE=LOGOUT";
              if( sParam != null )
                m_oDeviceSession.sendBroadcastMessage( sParam +
                                                       ",USER_ID="+sUserId +
                                                       ",MACHINE_ID="+sMachineId+"}" );
            }
          }
        }
        else if( sDatagramName.equalsIgnoreCase( "MACHINE_EVENT" ) )
        {
          isMsgSave = saveMessage( sMessage, lTime );
          if( isMsgSave && !isReload ) isMsgSent = m_oEQMachine.send( "{COMMAND=ACK,MESSAGEID=" + sMessageId + "}", MAX_QUEUE_WAIT );
          else if( isMsgSave &&  isReload ) isMsgSent = true;
        }
        else if( sDatagramName.equalsIgnoreCase( "PRODUCTION_EVENT" ) )
        {
          isMsgSave = saveMessage( sMessage, lTime );
          if( isMsgSave && !isReload ) isMsgSent = m_oEQProduction.send( "{COMMAND=ACK,MESSAGEID=" + sMessageId + "}", MAX_QUEUE_WAIT );
          else if( isMsgSave &&  isReload ) isMsgSent = true;
        }
        else if( sDatagramName.equalsIgnoreCase( "CE_EVENT" ) )
        {
          isMsgSave = saveMessage( sMessage, lTime );
          if( isMsgSave && !isReload ) isMsgSent = m_oEQCE.send( "{COMMAND=ACK,MESSAGEID=" + sMessageId + "}", MAX_QUEUE_WAIT );
          else if( isMsgSave &&  isReload ) isMsgSent = true;
        }
        else if( sDatagramName.equalsIgnoreCase( "ACCESS_EVENT" ) )
        {
          // The handler constructor does the work and receives the reply datagram only for live
          // messages; a constructed handler sets both flags, so these queues never log a save or
          // send error.
          if( new AccessRequestHandler( 
              m_oDatabaseManager, 
              isReload ? null : m_oRQAccessControl, 
              sMessage,
              m_oKeyManager, 
              m_oLogger
              ) != null )
          {
            isMsgSave = true;
            isMsgSent = true;
          }
        }
        else if( sDatagramName.equalsIgnoreCase( "PUSH_NOTIFICATION" ) )
        {
          if( new NotificationRequestHandler( 
              m_oDatabaseManager, 
              isReload ? null : m_oPush, 
              sMessage,
              m_oKeyManager, 
              m_oLogger
              ) != null )
          {
            isMsgSave = true;
            isMsgSent = true;
          }
        }
        else if( sDatagramName.equalsIgnoreCase( "TIME_MARKER" ) )
        {
          if( new TimeMarkerRequestHandler( 
              m_oDatabaseManager, 
              isReload ? null : m_oRQTime, 
              sMessage,
              m_oKeyManager, 
              m_oLogger
              ) != null )
          {
            isMsgSave = true;
            isMsgSent = true;
          }
        }
        else if( sDatagramName.equalsIgnoreCase( "TPM_EVENT" ) )
        {
          if( new TPMRequestHandler( 
              m_oDatabaseManager, 
              isReload ? null : m_oRQTPM, 
              sMessage,
              m_oKeyManager, 
              m_oLogger
              ) != null )
          {
            isMsgSave = true;
            isMsgSent = true;
          }
        }
        else if( sDatagramName.equalsIgnoreCase( "HEARTBEAT_EVENT" ) )
        {
          // Heartbeats are not written to the database but are still acknowledged like saved
          // events.
          isMsgSave = true;
          if( isMsgSave && !isReload ) isMsgSent = m_oEQHeartBeat.send( "{COMMAND=ACK,MESSAGEID=" + sMessageId + "}", MAX_QUEUE_WAIT );
          else if( isMsgSave &&  isReload ) isMsgSent = true;
        }
        else
          isMsgUnknown = true;
      }

      // Only one line is logged, in priority order: unknown queue, then save failure, then send
      // failure, then success.
      if( isMsgUnknown ) { if (m_oLogger != null)m_oLogger.LogError( "Error message queue unknown: " + sMessage); }
      else if( !isMsgSave) { if (m_oLogger != null)m_oLogger.LogError( "Error saving message: " + sMessage ); }
      else if( !isMsgSent ) { if (m_oLogger != null)m_oLogger.LogError( "Error sending message: " + sMessage ); }
      else if( m_oLogger != null ) m_oLogger.LogInfo( "Event message: " + sMessage );
    }
    catch(Exception e)
    {
      if (m_oLogger != null)m_oLogger.LogThrown( "Error: ", e );
      else                  e.printStackTrace();
    }
  }

 
  /**
   * Looks up a user through the select_user query, with the user value as parameter 1 and the type
   * as parameter 2, and returns {id, name}.
   */
  public String[] getUser( String sUser, String sUserType )
  {
    String[] sUserArray = new String[2];
    String sUserId = null;
    String sUserName = "";
    
    String sSqlQuery = null;
    Connection oConnection        = null ;
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;              
    
    // Without a connection the try is skipped and both entries of the returned array stay null.
    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
      try
      {
        
        sSqlQuery = m_oSqlProperties.getProperty( "select_user" );      
        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
        oPreparedStatement.setString( 1, sUser );
        oPreparedStatement.setString( 2, sUserType );

        oResultSet = oPreparedStatement.executeQuery(); // esegui la query
        
        // If several rows match, each overwrites the previous one, so the last row's id and name
        // are returned.
        while( oResultSet.next() )
        {
          sUserId = oResultSet.getString( "id" );
          sUserName = oResultSet.getString( "name" );
          if (m_oLogger != null)m_oLogger.LogDebug( "LOGGED USER: "+sUserName );
        }
        // No matching row, like a query error below, yields {"unknown", ""}.
        if( sUserId == null ) 
        {
          if (m_oLogger != null)m_oLogger.LogWarning( "UNKNOWN USER: " + sUser + " USER_TYPE: " + sUserType );
          sUserId = "unknown";
          sUserName = ""; 
        }
        sUserArray[0] = sUserId;
        sUserArray[1] = sUserName;
      }
      catch( Exception e )
      {
        if (m_oLogger != null)
          m_oLogger.LogThrown( "ERROR in getUser ", e );
        else
          e.printStackTrace();
        sUserArray[0] = "unknown";
        sUserArray[1] = "";
      }
      finally
      {
        try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } 
        catch( Exception e ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
        
        try { if ( oResultSet        != null ) oResultSet.close();         oResultSet        = null; } 
        catch( Exception e ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }

        try { m_oDatabaseManager.closeConnection( oConnection ); } 
        catch( Exception e ) { if (m_oLogger != null)m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
      }
    
    // Always a two-element array, so callers checking length > 1 still need to handle null or
    // "unknown" entries.
    return sUserArray;
  }
}
