/*
 * Gives request-handler threads a shared set of database helpers. The constructor parses the
 * request string into properties, caches configuration singletons and starts the thread, whose
 * run() calls handleRequest(), which does nothing at this level. Each helper borrows its own
 * connection from the DatabaseManager, runs a statement looked up by key in CoreQueryProperties,
 * releases everything in a finally block, and logs errors instead of rethrowing them.
 * getOpenActivity builds its reply through getPhaseByID, getWorkstationByID and getBarcodeInfo,
 * and getPhaseByID calls getPhaseFlagsValue, which queries through further helpers, so up to three
 * getConnection calls can be outstanding at once. m_sUserId and m_sTPMId start null, are read by
 * these lookups, and must be assigned before the lookups are used.
 */
package com.torbevex.nos2.core.event;

import Key.Ki;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.ActiveModules;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.jms.JMSDatagram;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.Converters;
import com.torbevex.nos2.util.Logger;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* @class RequestHandlerBase
*
* DESCRIPTION
* This is the base class for all request handlers.
* This class is a thread, started by the constructor.
* This class has added logging capabilities.
* This class can save alarm
* This class keeps a Ki object.
* This class can check user and device group and validate a code
*/
public class RequestHandlerBase extends Thread {

    /******************************************************** begin Const ****/
    private final int m_iCOREMASK = 0x01;
    /**
     * Module masks, each a different single bit from 0x01 up to 0x200, so any set of modules fits
     * in one int without overlap; for example core plus scheduler is 0x01 | 0x20 = 0x21.
     */
    private final int m_iANALYSISMASK = 0x02;
    private final int m_iACCESSMASK = 0x04;
    private final int m_iZOOMERMASK = 0x08;
    private final int m_iDESIGNERMASK = 0x10;
    private final int m_iSCHEDULERMASK = 0x20;
    private final int m_iTIMEMARKERMASK = 0x40;
    private final int m_iCEMASK = 0x80;
    private final int m_iWIMASK = 0x100;
    private final int m_iOUTDOORMASK = 0x200;

    /**
     * Status that checkUserDeviceGroup returns when no step denies access, including the case
     * where it never reaches a denying step.
     */
    private final int m_iOK = 0;
    /**
     * Phase flag bits that getPhaseFlagsValue assembles and getPhaseByID sends as hex; the low
     * byte holds yes/no properties, one bit each from 0x01 to 0x40.
     */
    private final int m_iDIRECT_PHASE = 0x01;
    private final int m_iINDOOR_PHASE = 0x02;
    private final int m_iHAS_CHECK = 0x04;
    private final int m_iHAS_ASSISTANT = 0x08;
    private final int m_iHAS_MATRICULATION = 0x10;
    private final int m_iAUTO_SELECTION = 0x20;
    private final int m_iUSER_CAN_CLOSE_PHASE = 0x40;
    /**
     * Sub-assembly level field: the level number 0..4 shifted left by eight bits, so it sits in
     * bits 8-10 and never touches the low-byte flags; level 3 gives 0x0300.
     */
    private final int m_iFITTING_LEVEL = 0x0000;
    private final int m_iJOB_LEVEL = 0x0100;
    private final int m_iITEM_LEVEL = 0x0200;
    private final int m_iGROUP_LEVEL = 0x0300;
    private final int m_iPIECE_LEVEL = 0x0400;
    /**
     * Operating mode field: the mode number 0..3 shifted left by twelve bits, above the level
     * field; mode 1-1 adds 0, so in this field it cannot be told apart from a phase that has no
     * mode bits at all.
     */
    private final int m_i1_1_MODE = 0x0000;
    private final int m_iN_1_MODE = 0x1000;
    private final int m_iN_N_MODE = 0x2000;
    private final int m_iBUFFER = 0x3000;

    /**
     * Event flags for the workstation string built in getWorkstationByID; that method adds them
     * together, which equals OR-ing them because each is a distinct bit, e.g. 0x01 + 0x02 + 0x04 =
     * 0x07.
     */
    private final int m_iSEND_USER_EVENT = 0x01;
    private final int m_iSEND_MACHINE_EVENT = 0x02;
    private final int m_iSEND_PRODUCTION_EVENT = 0x04;
    private final int m_iSEND_TO_PRINT = 0x08;
    /**
     * Access status codes; checkUserDeviceGroup returns only m_iOK or m_iACCESS_DENIED.
     */
    private final int m_iUSER_UNKNOWN = 0x01;
    private final int m_iACCESS_DENIED = 0x02;
    /********************************************************* end Const ****/

    /******************************************************** begin Protect Global Variables ****/
    protected String m_sUserId = null;
    /**
     * Sent as the first parameter of the grouped workstation queries in getMachinesPerPhase (group
     * cases 2 and 4); nothing in this class assigns it, so it is null unless a subclass or caller
     * sets it.
     */
    protected String m_sTPMId = null;
    /**
     * Child logger named after the handler and built from the logger passed in; the methods still
     * test it for null and fall back to printStackTrace.
     */
    protected Logger m_oLogger;
    protected DatabaseManager m_oDatabaseManager;
    protected CoreQueryProperties m_oSqlProperties;
    /**
     * Request message converted by Converters.stringToProperties in the constructor; it is
     * protected and no method of this class reads it again.
     */
    protected Properties m_oMsgTokensProperties;
    protected JMSDatagram m_oJMSDatagram;
    protected Ki m_oKeyManager;
    
    /**
     * Read only in the constructor, to obtain the language stored in m_sLang.
     */
    private NOS2MailConfiguration m_oNOS2MailConfiguration;
    private NOS2Configuration  m_oNOS2Configuration;
    /**
     * Language copied once from the mail configuration; getUser gives it to guest users it
     * creates, and later configuration changes do not reach this handler.
     */
    private String m_sLang;
    /********************************************************* end Protect Global Variables ****/

    /**
	 * Constructs the object, initializes the member variables and starts the thread
     * 
     * @param sHandlerName The thread name
     * @param oDatabaseManager The db manager instance
     * @param oJMSDatagram The JMS datagram instance
     * @param sRequest The request message
     * @param oKeyManager The key manager
     * @param oLogger The logger instance
	 */
	public RequestHandlerBase( String sHandlerName,
                            DatabaseManager oDatabaseManager,
                            JMSDatagram oJMSDatagram,
                            String sRequest,
                            Ki oKeyManager,
                            Logger oLogger ) {

		//Get an instance of the logger and set name
		m_oLogger = new Logger( sHandlerName, oLogger );
        m_oKeyManager = oKeyManager;

		//Database values
		m_oDatabaseManager = oDatabaseManager;
		// SQL text source; every helper below fetches its statement by key, for example
		// "insert_alarm" or "select_machine", so key names must match that property set.
		m_oSqlProperties = CoreQueryProperties.getInstance();
	
		//Load in memory the message tokens object
		if( m_oLogger != null )
			m_oLogger.LogInfo( "Request message: " + sRequest );
		// The raw request is logged before it is converted, so the log shows exactly the text that
		// became m_oMsgTokensProperties.
		m_oMsgTokensProperties = Converters.stringToProperties( sRequest );

		//Set the JMS reply gateway instance
		m_oJMSDatagram = oJMSDatagram;
		
		m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
		m_oNOS2Configuration = NOS2Configuration.getInstance();
		
        // Depends on the mail configuration singleton fetched just above; it must be obtained
        // before this line.
        m_sLang = m_oNOS2MailConfiguration.getLang();

		//Set this thread as daemon
		this.setDaemon( true );
		// The thread name gets a fixed prefix, so handler name "Alarm" gives
		// "RequestHandlerBase_Alarm" while the logger above uses the bare name; since the thread
		// was just marked daemon, a running handler does not keep the JVM alive, and start() comes
		// last so every field of this class is assigned before run() executes.
		this.setName( "RequestHandlerBase_" + sHandlerName );

		//Start the thread
		this.start();

	}//public RequestHandlerBase

    /**
	 * Save alarm
      * @param String sDescrition
      * @param long lTimestamp
      * @param java.sql.Date oEventDate
      * @param java.sql.Time oEventTime
     * @param String sMachineId
     * @param String sUserId
	 */
    public void saveAlarm( String sDescrition, long lTimestamp, Date oEventDate, Time oEventTime, String sMachineId, String sUserId ) {
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		// With no connection available the method returns at once: no row is written and nothing
		// is logged.
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
				// Placeholders are bound in the order timestamp, date, time, description, machine
				// id, user id; this order must match the insert_alarm statement text.
				String sSqlQuery = m_oSqlProperties.getProperty( "insert_alarm" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setLong( 1, lTimestamp );
                oPreparedStatement.setDate( 2, oEventDate );
                oPreparedStatement.setTime( 3, oEventTime );
				oPreparedStatement.setString( 4, sDescrition );
				oPreparedStatement.setString( 5, sMachineId );
		        oPreparedStatement.setString( 6, sUserId );
                oPreparedStatement.execute();
			}
			catch( Exception oException ) {
				// Failures are logged and swallowed, and the method returns void, so a caller
				// cannot tell whether the alarm row was stored.
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in saveAlarm ", oException );
				else
					oException.printStackTrace();
			}
			finally {
				// Each resource is closed in its own try so that a failing statement close still
				// lets the connection go back to the DatabaseManager; every helper below repeats
				// this pattern.
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}
	}
    
    /**
	 * Get device info
     * @param String sMachineId
     * @return String[]
	 */
    public String[] getDeviceInfo( String sMachineId ) {
        // Result slots: [0] device kind, [1] description; slot [2] is never written and stays
        // null.
        String[] sDeviceInfoArray = new String[3];
		ResultSet oResultSet = null;
        boolean isFound = false;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
        try {
            // An id equal to the text "null" in any case, or a missing connection, skips every
            // lookup, so all slots come back null rather than kind "none"; a real null sMachineId
            // throws inside the try, is logged, and gives the same all-null result.
            if( sMachineId.equalsIgnoreCase( "null") == false && ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
                // Lookup order is machine, then gate, then device type; the first table that
                // returns a row wins and the later queries are skipped.
                String sSqlQuery = m_oSqlProperties.getProperty( "select_machine" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sMachineId );
                oResultSet = oPreparedStatement.executeQuery();
                if( oResultSet.next() ) {
                    isFound = true;
                    sDeviceInfoArray[0] = "workstation";
                    sDeviceInfoArray[1] = oResultSet.getString( "description" );
                }
                // The statement is closed before the variable is reused for the next query,
                // because the finally block closes only the last statement it holds.
                oPreparedStatement.close();
                if( isFound == false ) {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_gate" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sMachineId );
                    oResultSet = oPreparedStatement.executeQuery();
                    if( oResultSet.next() ) {
                        isFound = true;
                        sDeviceInfoArray[0] = "gate";
                        sDeviceInfoArray[1] = oResultSet.getString( "description" );
                    }
                    oPreparedStatement.close();	
                    if( isFound == false ) {
                        sSqlQuery = m_oSqlProperties.getProperty( "select_device_type" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sMachineId );
                        oResultSet = oPreparedStatement.executeQuery();
                        if( oResultSet.next() ) {
                            isFound = true;
                            // For the third table the kind is read from the device_type_id column
                            // instead of being a fixed label like "workstation" or "gate".
                            sDeviceInfoArray[0] = oResultSet.getString( "device_type_id" );
                            sDeviceInfoArray[1] = oResultSet.getString( "description" );
                        }
                        oPreparedStatement.close();
                    }
                }
                if( isFound == true ) {
                    // A row found with a null description is still returned as found; only a
                    // warning is logged.
                    if( sDeviceInfoArray[1] == null ) {
                        m_oLogger.LogWarning( "UNKNOWN MACHINE ID: " + sMachineId );
                    }
                }
                else{
                    // Kind "none" marks an id present in none of the three tables; slot [1] stays
                    // null.
                    sDeviceInfoArray[0] = "none";
                }
            }
        }
        catch( Exception oException ) {
            if( m_oLogger != null )
                m_oLogger.LogThrown( "ERROR in getDeviceInfo ", oException );
            else
                oException.printStackTrace();
        }
        finally {
            try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
            catch( Exception oException ) {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
                else
                    oException.printStackTrace();
            }
            try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
            catch( Exception oException ) {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
                else
                    oException.printStackTrace();
            }
            try { m_oDatabaseManager.closeConnection( oConnection ); }
            catch( Exception oException ) {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
                else
                    oException.printStackTrace();
            }
        }
        return sDeviceInfoArray;   
    }
    
    /**
	 * Validates a code; this implementation accepts every code
     * @param String sCode
     * @return boolean
	 */
    public boolean validateCode( String sCode ) {
        boolean isOk = true;        
        return isOk;
    }
    
    /**
	 * Get user info
     * @param String sUser
     * @param String sUserType
     * @return String[]
	 */
    public String[] getUser( String sUser, String sUserType ) {
        // Result slots: [0] user id, [1] name, [2] language.
        String[] sUserArray = new String[3];
        String sUserId = null;
        String sUserName = "";
        String sUserLang = "";
        String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		// Without a connection the array comes back with three nulls, unlike the other failure
		// paths, which fill in "unknown", "" and "IT".
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
                // The code is trimmed before lookup; a null sUser throws here and ends in the
                // catch below with the "unknown" defaults.
                sUser = sUser.trim();
                if( sUser.length() != 0 ) {
                // Always true, so below only the user type decides whether an unknown code gets a
                // guest account.
                boolean isInsertUserEnabled = true;
                sSqlQuery = m_oSqlProperties.getProperty( "select_user" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sUser );
                oPreparedStatement.setString( 2, sUserType );
                oResultSet = oPreparedStatement.executeQuery();
                	//La query restituisce una serie di utenti, ma uno solo
			    	if( oResultSet.next() ) {
                        // Only the first returned row is read; the user type is part of the
                        // lookup, so the same code under another type is a different user.
                        sUserId = oResultSet.getString( "id" );
                        sUserName = oResultSet.getString( "name" );
                        sUserLang = oResultSet.getString( "language" );
                        if( m_oLogger != null )
                            m_oLogger.LogDebug( "LOGGED USER: " + sUserName );
			    	}
                    else if( isInsertUserEnabled == false || sUserType.equalsIgnoreCase( "BADGE" ) == false && sUserType.equalsIgnoreCase( "CUSTOM" ) == false ) {
                        // No match and a type other than BADGE or CUSTOM (compared ignoring case):
                        // the user is reported as unknown and the language stays the initial "".
                        if( m_oLogger != null )
                            m_oLogger.LogWarning( "UNKNOWN USER: " + sUser + " USER_TYPE: " + sUserType );
                        sUserId = "unknown";
                        sUserName = "";
                    }
                    else {
                        // A BADGE or CUSTOM code with no user row gets a guest account; "guest%"
                        // is a SQL LIKE pattern used to fetch the latest guest name.
                        String sTmpString = "guest%";
                        String sNextTmpUserId = "guest";
                        sSqlQuery = m_oSqlProperties.getProperty( "select_last_tmp_id" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sTmpString );
                        oResultSet = oPreparedStatement.executeQuery();
                        if( oResultSet.next() ) {
                            String sLastTmpId = oResultSet.getString( "name" );
                            String sPatternString = "(\\d+)";
                            // The pattern finds the first run of digits in the latest guest name,
                            // which becomes the counter.
                            Pattern oPattern = Pattern.compile( sPatternString );
                            Matcher oMatcher = oPattern.matcher( sLastTmpId );
                            if( oMatcher.find() ) {
                                // Example: last name "guest00041" gives 41 + 1 = 42, which has two
                                // digits, so the loop from 5 down to 3 appends three zeros and
                                // yields "guest00042"; from 100000 on no zero is added; a name
                                // without digits leaves just "guest"; a digit run beyond int range
                                // throws into the outer catch.
                                int iNextTmpCounter = Integer.parseInt( oMatcher.group( 0 ) ) + 1;
                                int iCouterLength = String.valueOf( iNextTmpCounter ).length();
                                for( int i=5; i > iCouterLength; i-- ) {
                                    sNextTmpUserId += "0";
                                }
                                sNextTmpUserId += String.valueOf( iNextTmpCounter );
                            }
                        }
                        else {
                            // No guest exists yet, so numbering starts at "guest00001".
                            sNextTmpUserId += "00001";
                        }
                        // The scanned code itself becomes the user id, the generated guest name
                        // becomes the name, and the language comes from the mail configuration.
                        sUserId = sUser;
                        sUserName = sNextTmpUserId;
                        sUserLang = m_sLang;
                        try {
                            sSqlQuery = m_oSqlProperties.getProperty( "insert_tmp_user" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            // Parameters are the code twice, the guest name twice and the
                            // language, in the order the insert_tmp_user statement expects.
                            oPreparedStatement.setString( 1, sUser );
                            oPreparedStatement.setString( 2, sUser );
                            oPreparedStatement.setString( 3, sNextTmpUserId );
                            oPreparedStatement.setString( 4, sNextTmpUserId );
                            oPreparedStatement.setString( 5, sUserLang );
                            oPreparedStatement.execute();
                            sSqlQuery = m_oSqlProperties.getProperty( "insert_identification_device" );
                            // Links the code and its user type to the new user; both inserts run
                            // one after another on the same connection.
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sUser );
                            oPreparedStatement.setString( 2, sUser );
                            oPreparedStatement.setString( 3, sUserType );
                            oPreparedStatement.execute();
                        }
                        catch( Exception oToken ) {
                            // If either insert fails, the id becomes "unknown" and the name empty,
                            // but the language keeps m_sLang; when the second insert fails, the
                            // first has already been executed.
                            if( m_oLogger != null )
                                m_oLogger.LogWarning( "Error in inserting new User "+oToken.getMessage());
                            sUserId = "unknown";
                            sUserName = "";
                        }                   
                    }
                    sUserArray[0] = sUserId;
                    sUserArray[1] = sUserName;
                    sUserArray[2] = sUserLang;
                }
                else {
                    // A code that is empty after trimming returns the fixed unknown triple with
                    // language "IT" without running any query.
                    sUserArray[0] = "unknown";
                    sUserArray[1] = "";
                    sUserArray[2] = "IT";
                }
			}
			catch( Exception oException ) {
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getUser ", oException );
				else
					oException.printStackTrace();
                // Any other error also yields "unknown", "" and "IT", overwriting partial values.
                sUserArray[0] = "unknown";
                sUserArray[1] = "";
                sUserArray[2] = "IT";
			}
			finally {
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}
        return sUserArray;
    }
    
    /**
	 * Get user info
     * @param String sUserId
     * @return String[]
	 */
    public String[] getUser( String sUserId ) {
        // Result slots: [0] user id, [1] name, [2] language.
        String[] sUserArray = new String[3];
        String sUserName = "";
        String sUserLang = "";
        String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		// Without a connection the array comes back with three nulls.
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
                sSqlQuery = m_oSqlProperties.getProperty( "select_user_by_id" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sUserId );
                oResultSet = oPreparedStatement.executeQuery();
                boolean isUserFound = false;
                	//La query restituisce una serie di utenti, ma uno solo
			    	while( oResultSet.next() ) {
                        isUserFound = true;
                        sUserName = oResultSet.getString( "name" );
                        sUserLang = oResultSet.getString( "language" );
                        if( m_oLogger != null ) 
                            m_oLogger.LogDebug( "LOGGED USER: " + sUserName );
			    	}
                    // A null id or no rows gives "unknown", "" and "IT"; with a null id the query
                    // still runs first with a null parameter.
                    if( sUserId == null || isUserFound == false ) {
                        if( m_oLogger != null )
                            m_oLogger.LogWarning( "UNKNOWN USER: " + sUserId );
                        sUserId = "unknown";
                        sUserName = "";
                        sUserLang = "IT";
			    	}
                    sUserArray[0] = sUserId;
			    	sUserArray[1] = sUserName;
                    sUserArray[2] = sUserLang;
			}
			catch( Exception oException ) {
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getUser ", oException );
				else
					oException.printStackTrace();
                sUserArray[0] = "unknown";
                sUserArray[1] = "";
                sUserArray[2] = "IT";
			}
			finally {
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}
        return sUserArray;
    }
    
    /**
	 * Check user perrmits
     * @param String sUserId
     * @param String sRoleId
     * @return boolean
	 */
    public boolean hasRole( String sUserId, String sRoleId ) {
        // False unless the query returns a row; a missing connection or a query error also leaves
        // false.
        boolean hasRole = false;
        PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
                    String sSqlQuery = m_oSqlProperties.getProperty( "get_role" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sUserId );
                    oPreparedStatement.setString( 2, sRoleId );
                    oResultSet = oPreparedStatement.executeQuery();
                    // Any row at all grants the role; no column of the rows is read.
                    while( oResultSet.next() ) {
                        hasRole = true;
                    }              
            }
            catch( Exception oException ) {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error in closing user activity", oException );
                else
                    oException.printStackTrace();
            }
            finally {
                try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
                catch( Exception oException ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
                    else
                        oException.printStackTrace();
                }
                try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
                catch( Exception oException ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
                    else
                        oException.printStackTrace();
                }
                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch( Exception oException ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
                    else
                        oException.printStackTrace();
                }
            }
		}
	return hasRole;
    }
    
    /**
	 * Checks if user has opened activities
     * @param Properties oReplyProperties
     * @return int
	 */
    public int getOpenActivity( Properties oReplyProperties ) throws Exception {
        String sMachineId = null;
        String sPhaseId = null;
        int iStatus = 0;
		int iActivityId = 0;
        Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        // Without a connection the method returns 0 and leaves oReplyProperties untouched.
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
                // Keyed on m_sUserId, which must be assigned before this call; with null the query
                // still runs with a null parameter.
                String sSqlQuery = m_oSqlProperties.getProperty( "select_last_user_activity" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, m_sUserId );
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() ) {
             
                	// A row counts as open when its opening timestamp is positive and its closing
                	// timestamp is zero or negative; each such row overwrites the reply properties
                	// and the id, so the last open row returned wins, and 0 means none was open.
                	if( oResultSet.getLong( "opening_timestamp" ) > 0 && oResultSet.getLong( "closing_timestamp" ) <= 0 ) {
                		iActivityId = oResultSet.getInt( "id" );
                        sPhaseId = oResultSet.getString( "phase_id" );
				        String sPhaseValue = getPhaseByID( sPhaseId );
                        sMachineId = oResultSet.getString( "workstation_id" );
                        // P00 gets the phase string "id|number|description|hexflags" from
                        // getPhaseByID, or "" when the phase lookup finds nothing.
                        oReplyProperties.setProperty( "P00", sPhaseValue );
                        oReplyProperties.setProperty( "START", String.valueOf( oResultSet.getLong( "opening_timestamp" ) ) );
                        // Any nonzero fault column maps to "TRUE", zero to "FALSE".
                        oReplyProperties.setProperty( "FAULT", ( oResultSet.getInt( "fault" ) != 0 ? "TRUE" : "FALSE" ) );
                        // W00 gets "id|number|description|hexflags" from getWorkstationByID, or
                        // "|||4" when the row has no workstation id.
                        oReplyProperties.setProperty( "W00", getWorkstationByID( sMachineId, sPhaseId ) );
                        String sBarcodes = oResultSet.getString( "barcodes" );
                        if( (sBarcodes != null) && (sBarcodes.equalsIgnoreCase( "" ) == false) ) {
                            // getBarcodeInfo returns null when nothing matched, or a list ending
                            // in "ERROR" for a job or lot barcode in a matriculation phase;
                            // whatever it returns is copied as is.
                            Vector oBarcodeInfo = getBarcodeInfo( oResultSet.getString( "barcodes" ), sPhaseId );
                            if( oBarcodeInfo != null ) {
                                for( int i = 0; i < oBarcodeInfo.size(); i++ ) {
                                    String sBarcodeInfo = (String) oBarcodeInfo.elementAt( i );
                                    // Keys are "BC" plus the index padded to two digits: index 3
                                    // gives "BC03", index 12 gives "BC12".
                                    oReplyProperties.setProperty( "BC" + ( i < 10 ? "0" : "" ) + String.valueOf( i ), sBarcodeInfo );
                                }
                            }
                        }
                    }      
			    }
            }
            catch( Exception oException ) {
                if( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getOpenActivity ", oException );
				else
					oException.printStackTrace();
            }
            finally {
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}
		return iActivityId;
    }
    
    /**
	 * Get workstation details
     * @param String sWorkstationId
     * @param String sPhaseId
     * @return String
	 */
    private String getWorkstationByID( String sWorkstationId, String sPhaseId ) {
        // Returned as "" when there is no connection or no machine row.
        String sWorkstationProp = "";
        int iFlagsValue = 0;
        String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
                // With no workstation only 0x04 is set, giving "|||4": empty id, number and
                // description followed by the hex flags.
                if( sWorkstationId == null || sWorkstationId.equals( "" ) ) {
                    iFlagsValue |= 0x04;
                    sWorkstationProp = "|||" + Integer.toHexString( iFlagsValue );
                }
                else {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_workstations_x_phases_info" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sWorkstationId );
                    oPreparedStatement.setString( 2, sPhaseId );
                    oResultSet = oPreparedStatement.executeQuery();
                    boolean isDefaultPhase = false;
                    int iPhaseDirect = 0;
                    // The last returned row decides default_phase and direct; with no rows both
                    // stay false/0, so the non-direct branch below applies.
                    while( oResultSet.next() ) {
                        isDefaultPhase = oResultSet.getInt( "default_phase" ) != 0;
                        iPhaseDirect = oResultSet.getInt( "direct" );
                    }
                    // The same machine query getDeviceInfo uses; the string built from the last
                    // returned row is the one returned.
                    sSqlQuery = m_oSqlProperties.getProperty( "select_machine" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sWorkstationId );
                    oResultSet = oPreparedStatement.executeQuery();
                    while( oResultSet.next() ) {
                        iFlagsValue = 0;
                        String sMachineDescription = oResultSet.getString( "description" );
                        String sDeviceId = oResultSet.getString( "device_id" );
                        long lMachineNumber = oResultSet.getLong( "number" );
                        String sPrinterName = oResultSet.getString( "printer_name" );
                        boolean isPrintingEnabled = false;
                        if( sPrinterName != null && sPrinterName.equals( "" ) == false ) {
                            isPrintingEnabled = true;
                        }
                        // Non-direct phase: user, machine and production events, 0x07, and the
                        // print flag is never added on this path.
                        if( iPhaseDirect == 0 ) {
                            iFlagsValue = m_iSEND_USER_EVENT + m_iSEND_MACHINE_EVENT + m_iSEND_PRODUCTION_EVENT;
                        }
                        else {
                            // Direct phase on a workstation without a device id: also 0x07, plus
                            // printing below if a printer is set.
                            if( sDeviceId == null || sDeviceId.equalsIgnoreCase( "" ) == true ) {
                                iFlagsValue = m_iSEND_USER_EVENT + m_iSEND_MACHINE_EVENT + m_iSEND_PRODUCTION_EVENT;
                            }
                            else {
                                if( isDefaultPhase == true ) {
                                    // Direct default phase with a device: 0x06 when time_collector
                                    // is 0; otherwise the flags stay 0 before the print bit.
                                    if( oResultSet.getInt( "time_collector" ) == 0 ) {
                                        iFlagsValue = m_iSEND_MACHINE_EVENT + m_iSEND_PRODUCTION_EVENT;
                                    }
                                }
                                else {
                                    // Direct phase that is not the default for this workstation:
                                    // user and production events, 0x05.
                                    iFlagsValue = m_iSEND_USER_EVENT + m_iSEND_PRODUCTION_EVENT;
                                }
                            }
                            if( isPrintingEnabled == true ) {
                                // A non-empty printer name adds 0x08 on the direct paths, e.g.
                                // 0x05 becomes 0x0D, written "d".
                                iFlagsValue |= m_iSEND_TO_PRINT;
                            }
                        }
                        // Example: workstation "W1", number 4, description "Press", direct default
                        // phase, no time collector, printer set: 0x06 | 0x08 = 14, giving
                        // "W1|4|Press|e".
                        sWorkstationProp = sWorkstationId + "|" + lMachineNumber + "|" + sMachineDescription + "|" + Integer.toHexString( iFlagsValue );
                    }
                }
            }
            catch( Exception oException ) {
                if( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getWorkstationByID ", oException );
				else
					oException.printStackTrace();
            }
            finally {
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}
        return sWorkstationProp;
    }
    
    /**
	 * Get barcode info
     * @param String sBarcodes
     * @param String sPhaseId
     * @return Vector
	 */
    public Vector getBarcodeInfo( String sBarcodes, String sPhaseId ) {
        // Stays null when no token resolves, so callers must check for null.
        Vector oBarcodeInfo = null;
        boolean isMatriculationPhase = false;
        String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
                // The twelve-zero barcode string skips every lookup and yields one entry
                // "|000000000000||", which has four fields instead of the six built below.
                if( sBarcodes.equalsIgnoreCase( "000000000000" ) == false ) {
                    // Tokens are split on "|"; StringTokenizer skips empty tokens, so "A||B" looks
                    // up only A and B.
                    StringTokenizer oStringTokenizer = new StringTokenizer( sBarcodes, "|" );
                    while( oStringTokenizer.hasMoreTokens() == true ) {
                        String sBarcodeId = "";
                        String sJobId = "";
                        String sJobDescription = "";
                        String sBarcodeDescription = "";
                        String sBarcodeNotes = "";
                        String sBarcodeLevel = "";
                        boolean isFound = false;
                        String sBarcode = oStringTokenizer.nextToken();
                        isMatriculationPhase = false;
                        // The phase's matriculation setting is looked up again for each token,
                        // although the phase id does not change within a call.
                        sSqlQuery = m_oSqlProperties.getProperty( "select_phase" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sPhaseId );
                        oResultSet = oPreparedStatement.executeQuery();
                        while( oResultSet.next() ) {
                            // Any returned phase row with a positive matriculation value marks the
                            // phase.
                            if( oResultSet.getInt( "matriculation" ) > 0 ) {
                                isMatriculationPhase = true;
                            }
                        }
                        sSqlQuery = m_oSqlProperties.getProperty( "select_barcode" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sBarcode );
                        oResultSet = oPreparedStatement.executeQuery();
                        while( oResultSet.next() ) {
                            // The level comes from the last returned row; with no row it stays ""
                            // rather than null, so an unknown barcode goes to the BOM lookup
                            // branch.
                            sBarcodeLevel = oResultSet.getString( "description" );
                        }
                        if( sBarcodeLevel != null ) {
                            if( sBarcodeLevel.equalsIgnoreCase( "job" ) || sBarcodeLevel.equalsIgnoreCase( "lot" ) ) {
                                // In a matriculation phase a job or lot barcode ends the whole
                                // call: "ERROR" is appended after any entries already collected
                                // and returned at once, and the finally block still closes the
                                // resources.
                                if( isMatriculationPhase == true ) {
                                    if( oBarcodeInfo == null ) {
                                        oBarcodeInfo = new Vector();
                                    }
                                    oBarcodeInfo.add( "ERROR" );
                                    return oBarcodeInfo;
                                }
                                else {
                                    sSqlQuery = m_oSqlProperties.getProperty( "select_the_job_by_barcode" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    // The barcode is wrapped in % wildcards, so the statement can
                                    // match it as a substring; every returned row overwrites the
                                    // job fields, so the last one wins.
                                    oPreparedStatement.setString( 1, "%"+sBarcode+"%" );
                                    oResultSet = oPreparedStatement.executeQuery();
                                    while( oResultSet.next() ) {
                                        sBarcodeId = sJobId;
                                        sJobId = oResultSet.getString( "id" );
                                        sJobDescription = oResultSet.getString( "description" );
                                        sBarcodeDescription = sJobDescription;
                                        sBarcodeNotes = sJobDescription;
                                        isFound = true;
                                    }
                                }
                            }
                            else {
                                sSqlQuery = m_oSqlProperties.getProperty( "select_bom_by_barcode" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement.setString( 1, sBarcode );
                                // Parameters are barcode, phase id and barcode again, in the order
                                // select_bom_by_barcode expects.
                                oPreparedStatement.setString( 2, sPhaseId );
                                oPreparedStatement.setString( 3, sBarcode );
                                oResultSet = oPreparedStatement.executeQuery();
                                while( oResultSet.next() ) {
                                    int iNumEvents = oResultSet.getInt( "num_events" );
                                    sBarcodeId = oResultSet.getString( "code" );
                                    sJobId = oResultSet.getString( "job_id" );
                                    sJobDescription = oResultSet.getString( "job_desc" );
                                    sBarcodeDescription = oResultSet.getString( "label" );
                                    sBarcodeNotes = oResultSet.getString( "barcode_desc" );
                                    isFound = true;
                                    // The loop stops at the first row with no events; if every row
                                    // has events, the last row's values are kept.
                                    if( iNumEvents == 0 ) {
                                        break;
                                    }
                                }
                            }
                        }
                        // The list is created only when the first token resolves, which keeps the
                        // null result for calls where nothing matches.
                        if( oBarcodeInfo == null ) {
                            if( isFound == true ) {
                                oBarcodeInfo = new Vector();
                            }
                        }
                        if( isFound == true ) {
                            // Entry format "id|barcode|job id|job description|label|notes", e.g.
                            // "C1|B1|J1|Frame|Left arm|Steel"; tokens that resolve to nothing add
                            // no entry.
                            oBarcodeInfo.add( sBarcodeId + "|" + sBarcode + "|" + sJobId + "|" + sJobDescription + "|" + sBarcodeDescription + "|" + sBarcodeNotes );
                        }
                    }
                }
                else {
                    if( oBarcodeInfo == null ) {
                        oBarcodeInfo = new Vector();
                    }
                    oBarcodeInfo.add( "|" + sBarcodes + "||" );
                }
            }
            catch( Exception oException ) {
                if( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getBarcodeInfo ", oException );
				else
					oException.printStackTrace();
            }
            finally {
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}
        return oBarcodeInfo;
    }
    
    /**
	 * Get phase details
     * @param String sPhaseId
     * @return String
	 */
    private String getPhaseByID( String sPhaseId ) {
        // Returned as "" when there is no connection or no row for the phase.
        String sPhaseProp = "";
        int iFlagsValue = 0;
        String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
                sSqlQuery = m_oSqlProperties.getProperty( "get_phase_by_id" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sPhaseId );
                oResultSet = oPreparedStatement.executeQuery();
                // Every row overwrites the result, so the last returned row wins.
                while( oResultSet.next() ) {
                    iFlagsValue = 0;
                    long lNumber = 0;
                    String sPhaseDesription = oResultSet.getString( "description" );
                    lNumber = oResultSet.getLong( "number" );
                    // Group case 0 counts all workstations linked to the phase when setting the
                    // auto-selection flag.
                    iFlagsValue = getPhaseFlagsValue( oResultSet, sPhaseId, 0 );
                    // Example: phase "7", number 3, description "Weld", flags 0x1203 gives
                    // "7|3|Weld|1203".
                    sPhaseProp = sPhaseId + "|" + lNumber + "|" + sPhaseDesription + "|" + Integer.toHexString( iFlagsValue );
                }
            }
            catch( Exception oException ) {
                if( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getPhaseByID ", oException );
				else
					oException.printStackTrace();
            }
            finally {
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}
        return sPhaseProp;
    }
    
    /**
	 * Transform phase values to integer
     * @param ResultSet oResultSet
     * @param String sPhaseId
     * @param int iGroupCase
     * @return int
	 */
    public int getPhaseFlagsValue( ResultSet oResultSet, String sPhaseId, int iGroupCase ) {
        // Starts at 0; an exception part-way through returns whatever bits were set before it.
        int iFlagsValue = 0;
        try {
            // The result set must already be positioned on a row that has these five columns; a
            // missing column throws before any bit is set, so 0 is returned.
            int iPhaseDirect = oResultSet.getInt( "direct" );
            int iPhaseIndoor = oResultSet.getInt( "indoor" );
            int iAssistant = oResultSet.getInt( "assistant" );
            int iMatriculation = oResultSet.getInt( "matriculation" );
            int iSubAssLevel = oResultSet.getInt( "level" );
            // Only a value of exactly 1 sets a bit; 2 or -1 do not.
            if( iPhaseDirect == 1 ) {
                iFlagsValue |= m_iDIRECT_PHASE;
            }
            if( iPhaseIndoor == 1 ) {
                iFlagsValue |= m_iINDOOR_PHASE;
            }
            // The check bit needs both a check row for the phase and an active "ce" module;
            // hasPhaseCheck opens its own connection.
            if( hasPhaseCheck( sPhaseId ) == true ) {
                if( checkPermission( "ce" ) == true ) {
                    iFlagsValue |= m_iHAS_CHECK;
                }
            }
            if( iAssistant == 1 ) {
                iFlagsValue |= m_iHAS_ASSISTANT;
            }
            if( iMatriculation == 1 ) {
                iFlagsValue |= m_iHAS_MATRICULATION;
            }
            // Zero or one workstation sets auto selection; getMachinesPerPhase also returns 0 on
            // error, which sets the bit as well.
            if( getMachinesPerPhase( sPhaseId, iGroupCase ) <= 1 ) {
                iFlagsValue |= m_iAUTO_SELECTION;
            }
            // Uses m_sUserId, so the closing permission reflects whichever user this handler has
            // recorded.
            if( hasRole( m_sUserId, "closing_phase" ) == true ) {
                iFlagsValue |= m_iUSER_CAN_CLOSE_PHASE;
            }
            // Levels outside 0..4 add nothing, which leaves the field equal to level 0.
            switch( iSubAssLevel ) {
                case 0 : iFlagsValue |= m_iFITTING_LEVEL; break;
                case 1 : iFlagsValue |= m_iJOB_LEVEL; break;
                case 2 : iFlagsValue |= m_iITEM_LEVEL; break;
                case 3 : iFlagsValue |= m_iGROUP_LEVEL; break;
                case 4 : iFlagsValue |= m_iPIECE_LEVEL; break;
            }
            if( iPhaseDirect == 1 ) {
                // Only direct phases get a mode; getOperatingMode returns "" for an unrecognised
                // mode, parseInt("") throws, and the flags built so far come back without a mode.
                // Example: direct, assistant, level 2, one workstation, mode N-N, no check, no
                // closing role gives 0x01 | 0x08 | 0x20 | 0x200 | 0x2000 = 0x2229.
                switch( Integer.parseInt( getOperatingMode( sPhaseId ) ) ) {
                    case 0 : iFlagsValue |= m_i1_1_MODE; break;
                    case 1 : iFlagsValue |= m_iN_1_MODE; break;
                    case 2 : iFlagsValue |= m_iN_N_MODE; break;
                    case 3 : iFlagsValue |= m_iBUFFER; break;
                }
            }
        }
        catch( Exception oException ) {
            if( m_oLogger != null )
				m_oLogger.LogThrown( "Error during getPhaseFlagsValue ", oException );
			else
				oException.printStackTrace();
        }
        return iFlagsValue;
    }
    
    /**
	 * Get machines list
     * @param String sPhaseId
     * @param int iGroupCase
     * @return int
	 */
    private int getMachinesPerPhase( String sPhaseId, int iGroupCase ) {
        // Number of workstation rows returned; 0 on any failure.
        int iNumMachines = 0;
        String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
                // Group case chooses the query and parameter order: 0 and 1 bind the phase only; 2
                // binds TPM id, phase, phase; 3 binds user id, phase, phase; 4 binds TPM id, user
                // id, phase, phase.
                if( iGroupCase == 0 ) {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_workstations_x_phase" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseId );
                }
                else if( iGroupCase == 1 ) {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_workstations_x_phases_user_nogroup_tpm_nogroup" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseId );
                }
                else if( iGroupCase == 2 ) {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_workstations_x_phases_user_nogroup_tpm_group" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, m_sTPMId );
                    oPreparedStatement.setString( 2, sPhaseId );
                    oPreparedStatement.setString( 3, sPhaseId );
                }
                else if( iGroupCase == 3 ) {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_workstations_x_phases_user_group_tpm_nogroup" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, m_sUserId );
                    oPreparedStatement.setString( 2, sPhaseId );
                    oPreparedStatement.setString( 3, sPhaseId );
                }
                else if( iGroupCase == 4 ) {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_workstations_x_phases_user_group_tpm_group" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, m_sTPMId );
                    oPreparedStatement.setString( 2, m_sUserId );
                    oPreparedStatement.setString( 3, sPhaseId );
                    oPreparedStatement.setString( 4, sPhaseId );
                }
                // A group case outside 0..4 leaves the statement null, so this call throws, is
                // logged, and the count stays 0.
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() ) {
                    @SuppressWarnings( "unused" ) String sWorkstationId = oResultSet.getString( "workstation_id" );        
					// Rows are only counted; the workstation id read above is not kept.
					iNumMachines++;
                }
            }
            catch( Exception oException ) {
                if( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getMachinesPerPhase ", oException );
				else
					oException.printStackTrace();
            }
            finally {
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}
        return iNumMachines;
    }
    
    /**
	 * Chceck if current phase has checks
     * @param String sPhaseId
     * @return boolean
	 */
    public boolean hasPhaseCheck( String sPhaseId ) {
        boolean isOk = false;
        String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
                sSqlQuery = m_oSqlProperties.getProperty( "select_phase_checks" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sPhaseId );
                oResultSet = oPreparedStatement.executeQuery();
                // One returned row is enough; the remaining rows are not read.
                if( oResultSet.next() == true ) {
                    isOk = true;
                }
            }
            catch( Exception oException ) {
                if( m_oLogger != null )
					m_oLogger.LogThrown( "Error in hasPhaseCheck ", oException );
				else
					oException.printStackTrace();
            }
            finally {
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}
        return isOk;
    }
    
    /**
	 * Get phase operating mode
     * @param String sPhaseId
     * @return String
	 */
    private String getOperatingMode( String sPhaseId ) {
        // Stays "" when no row is returned or the mode text is not one of the four known values.
        String sMode = "";
        String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
                sSqlQuery = m_oSqlProperties.getProperty( "select_phase" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sPhaseId );
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() ) {
                    String sOperatingMode = oResultSet.getString( "operating_mode" );
                    // Mode text maps to the numbers the switch in getPhaseFlagsValue expects,
                    // ignoring case: "1-1" to "0", "1-N" to "1", "N-N" to "2", "BUFFER" to "3"; a
                    // null operating_mode throws, is logged, and keeps any earlier value.
                    if( sOperatingMode.equalsIgnoreCase( "1-1" ) ) {
                        sMode = "0";
                    }
                    else if( sOperatingMode.equalsIgnoreCase( "1-N" ) ) {
                        sMode = "1";
                    }
                    else if( sOperatingMode.equalsIgnoreCase( "N-N" ) ) {
                        sMode = "2";
                    }
                    else if( sOperatingMode.equalsIgnoreCase( "BUFFER" ) ) {
                        sMode = "3";
                    }
                }
            }
            catch( Exception oException ) {
                if( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getOperatingMode ", oException );
				else
					oException.printStackTrace();
            }    
            finally {
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}      
		return sMode;
    }
    
    /**
	 * Check if current user has access to the device
     * @param String sDeviceType
     * @param String sUserId
     * @param String sDeviceId
     * @return int
	 */    
    public int checkUserDeviceGroup( String sDeviceType, String sUserId, String sDeviceId ) {
        // Starts as allowed; only the common-group step or an exception switches it to denied.
        int iAccessStatus = m_iOK;
        boolean isGroupsFound = false;
        String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		// Without a connection no check runs and the method returns m_iOK.
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
            try {
                // Timemarker devices use their own user-group query; every other type uses the
                // general users-to-groups query.
                if( sDeviceType.equalsIgnoreCase( "timemarker" ) == true ) {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_timemarker_group" );
                }
                else {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_users_x_groups" );
                }
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sUserId );
                oResultSet = oPreparedStatement.executeQuery();
                // A user who belongs to no group returns m_iOK without any device check.
                while( oResultSet.next() ) {
                    isGroupsFound = true;
                }
                if( isGroupsFound == true ) {
                    isGroupsFound = false;
                    // The device's groups are looked up by device type; a device that belongs to
                    // no group also returns m_iOK.
                    if( sDeviceType.equalsIgnoreCase( "workstation" ) == true ) {
                        sSqlQuery = m_oSqlProperties.getProperty( "select_workstation_groups" );
                    }
                    else if( sDeviceType.equalsIgnoreCase( "gate" ) == true ) {
                        sSqlQuery = m_oSqlProperties.getProperty( "select_gate_groups" );	
                    }
                    else if( sDeviceType.equalsIgnoreCase( "device" ) == true ) {
                        sSqlQuery = m_oSqlProperties.getProperty( "select_device_groups" );
                    }
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sDeviceId );
                    oResultSet = oPreparedStatement.executeQuery();
                    while( oResultSet.next() ) {
                        isGroupsFound = true;
                    }
                    if( isGroupsFound == true ) {
                        isGroupsFound = false;
                        if( sDeviceType.equalsIgnoreCase( "workstation" ) == true ) {
                            sSqlQuery = m_oSqlProperties.getProperty( "select_user_workstation_common_groups" );
                        }
                        else if( sDeviceType.equalsIgnoreCase( "gate" ) == true ) {
                        	sSqlQuery = m_oSqlProperties.getProperty( "select_user_gate_common_groups" );
                        }
                        else if( sDeviceType.equalsIgnoreCase( "device" ) == true ) {
                        	sSqlQuery = m_oSqlProperties.getProperty( "select_user_device_common_groups" );
                        }
                        else if( sDeviceType.equalsIgnoreCase( "timemarker" ) == true ) {
                        	sSqlQuery = m_oSqlProperties.getProperty( "select_user_device_timamarker_groups" );
                        }
                        // The last step looks for a group shared by user and device; only when
                        // none exists is access denied.
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sUserId );
                        oPreparedStatement.setString( 2, sDeviceId );
                        oResultSet = oPreparedStatement.executeQuery();
                        while( oResultSet.next() ) {
                            isGroupsFound = true;
                        }                        
                        if( isGroupsFound == false ) {
                        	m_oLogger.LogInfo( "Access denied for the user" );
                            iAccessStatus = m_iACCESS_DENIED;									
                        }                            
                    }
                }
            }
            catch( Exception oException ) {
                if( m_oLogger != null )
					m_oLogger.LogThrown( "Error in checkUserGateGroup ", oException );
				else
					oException.printStackTrace();
                // Any error during the three steps denies access rather than allowing it.
                iAccessStatus = m_iACCESS_DENIED;
            }    
            finally {
				try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}
				try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch( Exception oException ) {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}	
		}
        return iAccessStatus; 
    }
    
    /******************************************************** begin Processing Event Routines ****/

    /**
	 * This is the main event handling procedure.
	 */
    public void handleRequest() {
    }

	/**
	 * This method is executed by the thread. Launches the handleRequest
	 */
	@Override
	public void run() {
		//Start processing of the event
		handleRequest();
	}//public void run()


     /**
     * Check if current module is active
     * @param sModule
     * @return true if the module is active, otherwise false
     */
    protected boolean checkPermission( String sModule ) {
        boolean canExecute = false;
        // Module state comes from the ActiveModules singleton; this method only forwards the
        // module name.
        @SuppressWarnings( "static-access" ) ActiveModules oActiveModules = ActiveModules.getInstance();
        try {
            // An exception from the module check is logged and the module is treated as inactive.
            canExecute = oActiveModules.checkIfModuleIsActive( sModule );
        }
        catch( Exception oException ) {
            if( m_oLogger != null )
                m_oLogger.LogThrown( "Error during checkPermission ", oException );
            else
                oException.printStackTrace();
        }
        return canExecute;
    }
    
    /**
	 * Builds and checks 40-bit signatures.
	 */
    private class UserAgreement {    
        /**
         * Each round moves the 40-bit data register right by two bits, so 200 rounds make 400
         * shifts, ten full turns of the register.
         */
        private final int ROUNDS = 200;
        /**
         * gensig signs with signKey1 and checksig recomputes with signKey2, so a signature passes
         * only when the two keys give the same output for that challenge.
         */
        private final short[] signKey1 = new short[]{ ( short ) 0x00, ( short ) 0x00, ( short ) 0x00, ( short ) 0x00, ( short ) 0x00 };
        private final short[] signKey2 = new short[]{ ( short ) 0x00, ( short ) 0x00, ( short ) 0x00, ( short ) 0x00, ( short ) 0x00 };
        /**
         * These 32-entry tables are indexed by the 5-bit d values (0..31) built in each round, and
         * each entry is a single bit.
         */
        private final byte[] sBoxOneA = new byte[]{ 1, 0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1, 1, 0, 0 };
        private final byte[] sBoxOneB = new byte[]{ 0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 1 };
        private final byte[] sBoxOneC = new byte[]{ 1, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1 };
        private final byte[] sBoxOneD = new byte[]{ 0, 1, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 0, 1, 0 };
        /**
         * Only 16 entries, which is enough because d12 and d14 are built from bits 0x01 to 0x08
         * alone and never exceed 15.
         */
        private final byte[] sBoxOneE = new byte[]{ 1, 1, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 1, 1 };
        /**
         * Indexed by the 4-bit a values (0..15) and yields one bit per a value, which together
         * form b.
         */
        private final byte[] sBoxTwo = new byte[]{ 0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0 };
        /**
         * Maps the 4-bit b value to a 2-bit value 0..3 that becomes the carry fed into the data
         * register.
         */
        private final byte[] sBoxFour = new byte[]{ 0, 1, 3, 3, 2, 1, 2, 0, 0, 2, 1, 2, 3, 3, 1, 0 };
        /**
         * If the SHA1PRNG algorithm is not available this stays null, and gensig then throws
         * inside its own catch and returns false.
         */
        private SecureRandom m_oSecureRandom;
        
        public UserAgreement() {
            try {                
                m_oSecureRandom = SecureRandom.getInstance( "SHA1PRNG" );
            }
            catch( Exception oException ) {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error: ", oException );
                else
                    oException.printStackTrace();
            }
        }
    
        /**
         * Runs the data bytes x through ROUNDS rounds keyed by k and writes the final five data
         * bytes to y; returns false when any array is null or shorter than five, or on any error.
         */
        private boolean digsig40Bit( short[] x, short[] k, short[] y ) {
            boolean bEncoded = false;				
            try {
                if( ( x != null ) && ( k != null ) && ( y != null ) ){
                    for( int i = 0; i < x.length; i++ ){
                        // The masking writes back into the caller's x and k arrays, so both are
                        // left with values in 0..255.
                        x[i] = ( short ) ( x[i] & 0xFF ); // For Java, need to eliminate negative
                    }
                    for( int i = 0; i < k.length; i++ ){
                        k[i] = ( short ) ( k[i] & 0xFF ); // For Java, need to eliminate negative
                    }
                    for( int i = 0; i < y.length; i++ ) {
                        // y is cleared first, so a call rejected by the length check below leaves
                        // y all zero.
                        y[i] = 0;
                    }			
                    // Only the first five elements of each array are used; longer arrays keep
                    // their extra elements untouched.
                    if( ( x.length >= 5 ) && ( k.length >= 5 ) && ( y.length >= 5 ) ) {
                        short x0 = x[0];
                        short x1 = x[1];
                        short x2 = x[2];
                        short x3 = x[3];
                        short x4 = x[4];
                        short k0 = k[0];
                        short k1 = k[1];
                        short k2 = k[2];
                        short k3 = k[3];
                        short k4 = k[4];
                        int round;
                        short i;
                        short a0, a1, a2, a3;
                        short b;
                        short d0, d1, d2, d3;
                        short d4, d5, d6, d7;
                        short d8, d9, d10, d11;
                        short d12, d13, d14, d15;
                        // The key register shifts after round 2 and then after every third round
                        // (2, 5, 8, ... 200), which is 67 key shifts over 200 rounds.
                        short count = 2;    // First key Shift after two rotations
                        for( round = 1; round <= ROUNDS; round++ ) {
                            b = 0;
                            a0 = a1 = a2 = a3 = 0;
                            d0 = d1 = d2 = d3 = 0;
                            d4 = d5 = d6 = d7 = 0;
                            d8 = d9 = d10 = d11 = 0;
                            d12 = d13 = d14 = d15 = 0;
                            ////////////////////////////// ( DATA / KEY BITS )
                            if( ( x4 & 0x01 ) == 0x01 ) d15 |= 0x10;
                            // Each round packs one bit position of all ten bytes into 5-bit d
                            // values; for example x4 = 0x01 and k3 = 0x01 with every other low bit
                            // clear give d15 = 0x10 | 0x02 = 18.
                            if( ( k4 & 0x01 ) == 0x01 ) d15 |= 0x08;
                            
                            if( ( x3 & 0x01 ) == 0x01 ) d15 |= 0x04;
                            if( ( k3 & 0x01 ) == 0x01 ) d15 |= 0x02;
                            
                            if( ( x2 & 0x01 ) == 0x01 ) d15 |= 0x01;
                            if( ( k2 & 0x01 ) == 0x01 ) d14 |= 0x08;
                            
                            if( ( x1 & 0x01 ) == 0x01 ) d14 |= 0x04;
                            if( ( k1 & 0x01 ) == 0x01 ) d14 |= 0x02;
                            
                            // Bits 0 and 1 of x0 never enter any d value; from bit 2 upward each
                            // odd d takes x4, k4, x3, k3, x2 and each even d takes k2, x1, k1, x0,
                            // k0 of that bit position.
                            if( ( k0 & 0x01 ) == 0x01 ) d14 |= 0x01;
                            
                            if( ( x4 & 0x02 ) == 0x02 ) d13 |= 0x10;
                            if( ( k4 & 0x02 ) == 0x02 ) d13 |= 0x08;
                            
                            if( ( x3 & 0x02 ) == 0x02 ) d13 |= 0x04;
                            if( ( k3 & 0x02 ) == 0x02 ) d13 |= 0x02;
                            
                            if( ( x2 & 0x02 ) == 0x02 ) d13 |= 0x01;
                            if( ( k2 & 0x02 ) == 0x02 ) d12 |= 0x08;
                            
                            if( ( x1 & 0x02 ) == 0x02 ) d12 |= 0x04;
                            if( ( k1 & 0x02 ) == 0x02 ) d12 |= 0x02;
                            
                            if( ( k0 & 0x02 ) == 0x02 ) d12 |= 0x01;
                            
                            if( ( x4 & 0x04 ) == 0x04 ) d11 |= 0x10;
                            if( ( k4 & 0x04 ) == 0x04 ) d11 |= 0x08;
                            
                            if( ( x3 & 0x04 ) == 0x04 ) d11 |= 0x04;
                            if( ( k3 & 0x04 ) == 0x04 ) d11 |= 0x02;
                            
                            if( ( x2 & 0x04 ) == 0x04 ) d11 |= 0x01;
                            if( ( k2 & 0x04 ) == 0x04 ) d10 |= 0x10;
                            
                            if( ( x1 & 0x04 ) == 0x04 ) d10 |= 0x08;
                            if( ( k1 & 0x04 ) == 0x04 ) d10 |= 0x04;
                            
                            if( ( x0 & 0x04 ) == 0x04 ) d10 |= 0x02;
                            if( ( k0 & 0x04 ) == 0x04 ) d10 |= 0x01;
                            
                            if( ( x4 & 0x08 ) == 0x08 ) d9 |= 0x10;
                            if( ( k4 & 0x08 ) == 0x08 ) d9 |= 0x08;
                            
                            if( ( x3 & 0x08 ) == 0x08 ) d9 |= 0x04;
                            if( ( k3 & 0x08 ) == 0x08 ) d9 |= 0x02;
                            
                            if( ( x2 & 0x08 ) == 0x08 ) d9 |= 0x01;
                            if( ( k2 & 0x08 ) == 0x08 ) d8 |= 0x10;
                            
                            if( ( x1 & 0x08 ) == 0x08 ) d8 |= 0x08;
                            if( ( k1 & 0x08 ) == 0x08 ) d8 |= 0x04;
                            
                            if( ( x0 & 0x08 ) == 0x08 ) d8 |= 0x02;
                            if( ( k0 & 0x08 ) == 0x08 ) d8 |= 0x01;
                            
                            if( ( x4 & 0x10 ) == 0x10 ) d7 |= 0x10;
                            if( ( k4 & 0x10 ) == 0x10 ) d7 |= 0x08;
                            
                            if( ( x3 & 0x10 ) == 0x10 ) d7 |= 0x04;
                            if( ( k3 & 0x10 ) == 0x10 ) d7 |= 0x02;
                            
                            if( ( x2 & 0x10 ) == 0x10 ) d7 |= 0x01;
                            if( ( k2 & 0x10 ) == 0x10 ) d6 |= 0x10;
                            
                            if( ( x1 & 0x10 ) == 0x10 ) d6 |= 0x08;
                            if( ( k1 & 0x10 ) == 0x10 ) d6 |= 0x04;
                            
                            if( ( x0 & 0x10 ) == 0x10 ) d6 |= 0x02;
                            if( ( k0 & 0x10 ) == 0x10 ) d6 |= 0x01;
                            
                            if( ( x4 & 0x20 ) == 0x20 ) d5 |= 0x10;
                            if( ( k4 & 0x20 ) == 0x20 ) d5 |= 0x08;
                            
                            if( ( x3 & 0x20 ) == 0x20 ) d5 |= 0x04;
                            if( ( k3 & 0x20 ) == 0x20 ) d5 |= 0x02;
                            
                            if( ( x2 & 0x20 ) == 0x20 ) d5 |= 0x01;
                            if( ( k2 & 0x20 ) == 0x20 ) d4 |= 0x10;
                            
                            if( ( x1 & 0x20 ) == 0x20 ) d4 |= 0x08;
                            if( ( k1 & 0x20 ) == 0x20 ) d4 |= 0x04;
                            
                            if( ( x0 & 0x20 ) == 0x20 ) d4 |= 0x02;
                            if( ( k0 & 0x20 ) == 0x20 ) d4 |= 0x01;
                            
                            if( ( x4 & 0x40 ) == 0x40 ) d3 |= 0x10;
                            if( ( k4 & 0x40 ) == 0x40 ) d3 |= 0x08;
                            
                            if( ( x3 & 0x40 ) == 0x40 ) d3 |= 0x04;
                            if( ( k3 & 0x40 ) == 0x40 ) d3 |= 0x02;
                            
                            if( ( x2 & 0x40 ) == 0x40 ) d3 |= 0x01;
                            if( ( k2 & 0x40 ) == 0x40 ) d2 |= 0x10;
                            
                            if( ( x1 & 0x40 ) == 0x40 ) d2 |= 0x08;
                            if( ( k1 & 0x40 ) == 0x40 ) d2 |= 0x04;
                            
                            if( ( x0 & 0x40 ) == 0x40 ) d2 |= 0x02;
                            if( ( k0 & 0x40 ) == 0x40 ) d2 |= 0x01;
                            
                            if( ( x4 & 0x80 ) == 0x80 ) d1 |= 0x10;
                            if( ( k4 & 0x80 ) == 0x80 ) d1 |= 0x08;
                            
                            if( ( x3 & 0x80 ) == 0x80 ) d1 |= 0x04;
                            if( ( k3 & 0x80 ) == 0x80 ) d1 |= 0x02;
                            
                            if( ( x2 & 0x80 ) == 0x80 ) d1 |= 0x01;
                            if( ( k2 & 0x80 ) == 0x80 ) d0 |= 0x10;
                            
                            if( ( x1 & 0x80 ) == 0x80 ) d0 |= 0x08;
                            if( ( k1 & 0x80 ) == 0x80 ) d0 |= 0x04;
                            
                            if( ( x0 & 0x80 ) == 0x80 ) d0 |= 0x02;
                            if( ( k0 & 0x80 ) == 0x80 ) d0 |= 0x01;
                            ///////////////////////// ( SBOX 1 )
                            if( sBoxOneA[d0] != 0 ) a0 |= 0x08;
                            // Each a value collects four single-bit lookups, so a0 to a3 are 4-bit
                            // values 0..15.
                            if( sBoxOneB[d1] != 0 ) a0 |= 0x04;
                            if( sBoxOneC[d2] != 0 ) a0 |= 0x02;
                            if( sBoxOneD[d3] != 0 ) a0 |= 0x01;
                            
                            if( sBoxOneA[d4] != 0 ) a1 |= 0x08;
                            if( sBoxOneB[d5] != 0 ) a1 |= 0x04;
                            if( sBoxOneC[d6] != 0 ) a1 |= 0x02;
                            if( sBoxOneD[d7] != 0 ) a1 |= 0x01;
                            
                            if( sBoxOneA[d8] != 0 ) a2 |= 0x08;
                            if( sBoxOneB[d9] != 0 ) a2 |= 0x04;
                            if( sBoxOneC[d10] != 0 ) a2 |= 0x02;
                            if( sBoxOneD[d11] != 0 ) a2 |= 0x01;
                            
                            // a3 uses the 16-entry sBoxOneE for d12 and d14, which matches their
                            // smaller range.
                            if( sBoxOneE[d12] != 0 ) a3 |= 0x08;
                            if( sBoxOneB[d13] != 0 ) a3 |= 0x04;
                            if( sBoxOneE[d14] != 0 ) a3 |= 0x02;
                            if( sBoxOneD[d15] != 0 ) a3 |= 0x01;
                            
                            /////////////////// ( SBOX 2 & GEN B )
                            if( sBoxTwo[a0] != 0 ) b |= 0x01;
                            // b gathers one sBoxTwo bit per a value, giving a 4-bit index 0..15
                            // into sBoxFour.
                            if( sBoxTwo[a1] != 0 ) b |= 0x02;
                            if( sBoxTwo[a2] != 0 ) b |= 0x04;
                            if( sBoxTwo[a3] != 0 ) b |= 0x08;
                            
                            short carry = ( short ) sBoxFour[b];
                            // The 2-bit carry is XOR-ed with the two low bits of x0, the two bits
                            // that leave the register in this round's shifts.
                            carry = ( short ) ( carry ^ ( x0 & 0x03 ) ); // x0-2Bit ^ SBox 4T
                            // Each pass shifts the five bytes right as one 40-bit register: bit 0
                            // of each higher byte moves into bit 7 of the byte below, and the next
                            // carry bit enters the top of x4.
                            for( i = 0; i < 2; i++ ) { // Two right shift rounds
                                x0 = ( short ) ( x0 >> 1 );
                                if( ( x1 & 0x01 ) == 0x01 ) x0 |= 0x80;
                                x1 = ( short ) ( x1 >> 1 );
                                if( ( x2 & 0x01 ) == 0x01 ) x1 |= 0x80;
                                x2 = ( short ) ( x2 >> 1 );
                                if( ( x3 & 0x01 ) == 0x01 ) x2 |= 0x80;
                                x3 = ( short ) ( x3 >> 1 );
                                if( ( x4 & 0x01 ) == 0x01 ) x3 |= 0x80;
                                x4 = ( short ) ( x4 >> 1 );
                                if( ( carry & 0x01 ) == 0x01 ) x4 |= 0x80;
                                carry = ( short ) ( carry >> 1 );
                            } // End of two right shift rounds
                            
                            // The key register is rotated as one 40-bit value only when the
                            // counter runs out, and the counter is then reset to 3.
                            count--;
                            if( count <= 0 ) {
                                count = 3;
                                short kcarry = 0; // Only 1 bit needed
                                // The new top bit of k4 is the XOR of k0 bits 0x01 and 0x04 and k2
                                // bits 0x08 and 0x20, taken before the shift.
                                kcarry = ( short ) ( kcarry ^ ( (k0&0x01) != 0? 1 : 0 ) );
                                kcarry = ( short ) ( kcarry ^ ( (k0&0x04) != 0? 1 : 0 ) );
                                kcarry = ( short ) ( kcarry ^ ( (k2&0x08) != 0? 1 : 0 ) );
                                kcarry = ( short ) ( kcarry ^ ( (k2&0x20) != 0? 1 : 0 ) );
                                k0 = ( short ) ( k0 >> 1 );
                                if( ( k1 & 0x01 ) == 0x01 ) k0 |= 0x80;
                                k1 = ( short ) ( k1 >> 1 );
                                if( ( k2 & 0x01 ) == 0x01 ) k1 |= 0x80;
                                k2 = ( short ) ( k2 >> 1 );
                                if( ( k3 & 0x01 ) == 0x01 ) k2 |= 0x80;
                                k3 = ( short ) ( k3 >> 1 );
                                if( ( k4 & 0x01 ) == 0x01 ) k3 |= 0x80;
                                k4 = ( short ) ( k4 >> 1 );
                                if( kcarry != 0 ) k4 |= 0x80;
                            }
                        }
                        // The output is the data register after the final round; the key locals
                        // are discarded and the caller's k array keeps only its masked values.
                        y[0] = x0;
                        y[1] = x1;
                        y[2] = x2;
                        y[3] = x3;
                        y[4] = x4;
                        bEncoded = true;
                    }
                }
            }
            catch( Throwable oThrowableException ) {
                // Any Throwable reports failure; y may already have been cleared.
                bEncoded = false;
            }
            return bEncoded;
        }
        
        /**
         * Fills x with a fresh random five-byte challenge and writes its signature to y; x needs
         * at least five elements or the write throws and false is returned.
         */
        private boolean gensig( short[] x, short[] y ) {
            boolean bEncoded = false;
            byte[] s;    
            try {
                if( ( x != null ) && ( y != null ) ){
                    s = new byte[5];
                    // Each call draws new bytes, so repeated calls give different challenge and
                    // signature pairs.
                    m_oSecureRandom.nextBytes( s );
                    x[0] = ( short ) ( s[0] & 0xFF ); // For Java, need to eliminate negative
                    x[1] = ( short ) ( s[1] & 0xFF ); // For Java, need to eliminate negative
                    x[2] = ( short ) ( s[2] & 0xFF ); // For Java, need to eliminate negative
                    x[3] = ( short ) ( s[3] & 0xFF ); // For Java, need to eliminate negative
                    x[4] = ( short ) ( s[4] & 0xFF ); // For Java, need to eliminate negative
                    // The result depends entirely on digsig40Bit, which also applies the length
                    // checks to y.
                    if( digsig40Bit( x, signKey1, y ) == true ) bEncoded = true;
                }
            }
            catch( Throwable oThrowableException ) {
                bEncoded = false;
            }
            return bEncoded;
        }
        
        /**
         * Recomputes the signature of x with signKey2 into a fresh five-element array and compares
         * it with y; x is masked in place as a side effect.
         */
        private boolean checksig( short[] x, short[] y ) {
            boolean bEncoded = false;
            short[] z = null;
            try {
                if( ( x != null ) && ( y != null ) ){
                    z = new short[5];
                    // A y shorter than five elements throws during the comparison and the catch
                    // turns that into false.
                    if( digsig40Bit( x, signKey2, z ) == true ) {
                        int j = 0;
                        while( ( j < z.length ) && ( y[j] == z[j] ) ) j++;
                        // True only when all five values match in order; the loop stops at the
                        // first difference.
                        if( j >= z.length ) bEncoded = true;
                    }
                }
            }
            catch( Throwable oThrowableException ) {
                bEncoded = false;
            }
            finally {
                // Drops the reference to the scratch array whether or not the comparison
                // succeeded.
                z = null;
            }    
            return bEncoded;
        }
    }
    
}//public class RequestHandlerBase
