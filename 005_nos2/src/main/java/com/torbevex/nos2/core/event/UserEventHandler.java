/*
 * Saves one user workstation event from a message's properties as a row, using the configured
 * insert_user_workstation_event statement. The event type comes from TYPE, or from EVENT_TYPE when
 * TYPE is empty. TIME in milliseconds supplies the epoch value and the date and time columns. The
 * user is looked up by IBUTTON when one is present and otherwise by USER and USER_TYPE, and the
 * machine description comes from getMachine. The method returns true only after the insert runs.
 * Any exception is logged and gives false, and a missing connection gives false without logging.
 */
package com.torbevex.nos2.core.event;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.DeviceSession;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.util.Properties;

public class UserEventHandler extends MessageHandlerBase
{
    /**
     * The device session is kept in a field, and the base class receives a fixed handler name.
     */
    public UserEventHandler( DeviceSession oDeviceSession,
                             DatabaseManager oDatabaseManager, 
                             Logger oLogger )
    {
        super( "UserHandler", oDatabaseManager, oLogger );
        
        m_oDeviceSession = oDeviceSession;
    }
	
    public boolean handleUserEventMsg( Properties oMessage )
    {
        boolean         isHandled            = false;
        String          sSqlQuery            = null;
        Connection      oConnection          = null;
        PreparedStatement  oPreparedStatement   = null;
		
        if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {		
                String  	sUser 			 = oMessage.getProperty("USER","");
                String  	sUserType 		 = oMessage.getProperty("USER_TYPE","");
                String  	sIbutton         = (String)oMessage.get( "IBUTTON" );	
                String  	sPhaseId         = (String)oMessage.get( "PHASE_ID" );
                String  	sMachineId       = (String)oMessage.get( "MACHINE_ID" );
                String  	sType            = oMessage.getProperty("TYPE","");
                if(sType == null || sType.equalsIgnoreCase(""))
                	sType = (String)oMessage.get( "EVENT_TYPE" );                    
                // TIME and DURATION must be decimal long strings. When either is missing or not
                // numeric, new Long throws, the catch below logs it, and the event is not saved.
                // For example, TIME "1000" gives lTime 1000, and the date and time objects are
                // built from that same instant.
                long    	lTime            = (new Long( (String)oMessage.get( "TIME" ))).longValue();	
        		long    	lDuration        = (new Long( (String)oMessage.get( "DURATION" ))).longValue();	
                Date      	oEventDate       = new Date(lTime);
                Time      	oEventTime       = new Time(lTime);
                String      sUserName		 = null;
                String      sUserId			 = null;
                String      sMachineDescription = null;
                sMachineDescription = getMachine( sMachineId );
                // The last two characters of the returned description are removed, so "LATHE01"
                // becomes "LATHE". A description shorter than two characters makes substring
                // throw, which leads to the catch below.
                sMachineDescription = sMachineDescription.substring(0, (sMachineDescription.length() - 2 ));
                
                if(sMachineDescription == null) 
                	sMachineDescription = "";
                String      sUserArray[]	= null;
                // An iButton takes precedence over the user name and type. An empty IBUTTON counts
                // as absent.
                if (sIbutton != null && !sIbutton.equalsIgnoreCase("") ) 
                {
                	sUserArray = getUser(sIbutton,"IBUTTON");
                }
                else 
                {
                	sUserArray = getUser(sUser,sUserType);
                }
                // Index 0 is read as the user id and index 1 as the name. When there is no result
                // or it has fewer than two entries, both columns are bound as null.
                if(sUserArray != null && sUserArray.length > 1 )
                {
                	sUserId  	 = sUserArray[0];
                	sUserName    = sUserArray[1]; 
                }    

                                
                sSqlQuery          =  m_oSqlProperties.getProperty( "insert_user_workstation_event" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
        			
                // The order of these nine bindings must match the placeholders in the configured
                // insert query.
                oPreparedStatement.setLong(1,lTime);
                oPreparedStatement.setDate(2,oEventDate);
                oPreparedStatement.setTime(3,oEventTime);
                oPreparedStatement.setString(4,sType);
        		oPreparedStatement.setLong(5,lDuration);
                oPreparedStatement.setString(6,sUserId);
                oPreparedStatement.setString(7,sUserName);
                oPreparedStatement.setString(8,sMachineId);
                oPreparedStatement.setString(9,sMachineDescription);
				
                oPreparedStatement.execute();		
                // This is reached only once execute has returned without throwing.
                isHandled = true;
                
                if(m_oLogger != null)
                  m_oLogger.LogInfo( "User_workstation_event saved successfully" );
            }
            catch( Exception eMsg )
            {
                isHandled = false;
                
                if ( m_oLogger != null )
                    m_oLogger.LogThrown( "Error in saving message ", eMsg );
                else
                    eMsg.printStackTrace();
            }
            finally
            {
                try
                {
                    // The statement is closed in its own try so that a failure here does not skip
                    // handing the connection back.
                    if ( oPreparedStatement != null )
                        oPreparedStatement.close();
                    oPreparedStatement   = null;            
                }
                catch( Exception eClosePreparedStatement )
                {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", eClosePreparedStatement );
                    else
                        eClosePreparedStatement.printStackTrace();
                }
                
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception eCloseConnection )
                {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", eCloseConnection );
                    else
                        eCloseConnection.printStackTrace();
                }
            }
        }

        // Also false when getConnection returned null, since nothing was attempted.
        return isHandled;
    }
	/**
	 * Set only by the constructor.
	 */
	private DeviceSession m_oDeviceSession;


}
