package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.jdom.Element;

public class WebRequest
{
	// DATA MEMBERS
	
	private Logger				  m_oLogger	            	   = null;
	private DatabaseManager 	  m_oDatabaseManager       	   = null;
	private XMLQueryProperties	  m_oXMLSqlProperties		   = null;

  /**
    * Insert a device message
    * 
    * @param oRowElement
    * @param isUpdate if true the secondary user and machine events are not inserted
    * @return String - import status
    */
	private String InsertDeviceMessage ( Element oRowElement, boolean isUpdate )
	{
		String			sException				= "";
    String          sSqlQuery               = "";
		
		PreparedStatement oPreparedStatement	= null;
		ResultSet         oResultSet            = null;
		
		Connection		oConnection				= null;
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{				
        String sWorkstationId   = oRowElement.getAttributeValue( "workstation" );
        String sPhaseId         = oRowElement.getAttributeValue( "phase" );
        String sEventDate       = oRowElement.getAttributeValue( "event_date" );
        String sJobId           = oRowElement.getAttributeValue( "job" );
				// rimuovo lo zero iniziale dal vox
        String sVox 			= oRowElement.getAttributeValue( "vox" ).startsWith("0") ? oRowElement.getAttributeValue( "vox" ).substring(1) : oRowElement.getAttributeValue( "vox" );
        String sOperations      = oRowElement.getAttributeValue( "operations" );
        String sIndirect        = oRowElement.getAttributeValue( "indirect" );   
        String sTimeFrom        = oRowElement.getAttributeValue( "timeFrom" ); 
        String sTimeTo          = oRowElement.getAttributeValue( "timeTo" );
        String sOperator        = oRowElement.getAttributeValue( "operator" );
        String sPhaseLevel      = oRowElement.getAttributeValue( "level" ); 
        
        String sBarcode         = oRowElement.getAttributeValue( "barcode" );
    		String sBarcodeLevel    = oRowElement.getAttributeValue( "barcode_level" );

        String sEndtype         = oRowElement.getAttributeValue( "end_type" ); 
        String sEndtype2        = oRowElement.getAttributeValue( "end_type2" ); 
        
        String sGenerator       = oRowElement.getAttributeValue( "generator" );
        
        
    		
        boolean isAllEvents = true;         // check if there are secondary events on details 
        String    sSmart = "";				// stringa vuota false, 1 true
        int 	iPhaseLevel = 0, iBarcodeLevel = 0;
        String  sDeviceId   = "", sDeviceType = "";       
        
    	//recupero id e type del dispositivo 
		sSqlQuery = m_oXMLSqlProperties.getProperty( "get_user_ibutton" );		
		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		oPreparedStatement.setString( 1, sOperator );
		oResultSet = oPreparedStatement.executeQuery();      
      
		while ( oResultSet.next() )
		{            	 
			sDeviceId   = oResultSet.getString( "id" );
			sDeviceType = oResultSet.getString( "type" );
		}
		
		if ( !sIndirect.equalsIgnoreCase("1") )
		{
		    if ( sBarcode == null || sBarcode.equals("") ){
		    	   sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_barcode" );
		    	   oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		    	   oPreparedStatement.setString( 1, sJobId );
		    	   oResultSet = oPreparedStatement.executeQuery();
		    	   
		    	   while ( oResultSet.next() ) {            	    
		    		   sBarcode = oResultSet.getString( "barcode" );
		    	   }
		    	   
		    	   if ( !sBarcode.equals("") ) {
		    		   if ( !sVox.equals("") ) {
		    			   sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_by_position" );
		    			   oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		    			   oPreparedStatement.setString( 1, sJobId );
		    			   oPreparedStatement.setString( 2, sVox );
				    	   oResultSet = oPreparedStatement.executeQuery();
				    	   
				    	   while ( oResultSet.next() )
				    	    {            	    
				    		   sBarcode = oResultSet.getString( "barcode" );
				    		   iBarcodeLevel = 2;
				    		   sBarcodeLevel = "item";
				    	   }    			      			   			   
		    		   }
		    		   else {
		    			   iBarcodeLevel = 1;
		    		   }
		    	   }	   
		    }
		    else {
		    		if ( !sVox.equals("") && sBarcodeLevel.equalsIgnoreCase("job")) {					
	    			   sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_by_position" );
	    			   oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    			   oPreparedStatement.setString( 1, sJobId );
	    			   oPreparedStatement.setString( 2, sVox );
			    	   oResultSet = oPreparedStatement.executeQuery();
			    	   
			    	   while ( oResultSet.next() )
			    	    {            	    
			    		   sBarcode = oResultSet.getString( "barcode" );
			    		   iBarcodeLevel = 2;
			    		   sBarcodeLevel = "item";
			    	   } 			   			   
		    		}			    
		    		else {
		    			// prendo il livello di barcode 
				    	sSqlQuery = m_oXMLSqlProperties.getProperty( "get_level" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sBarcodeLevel );
						oResultSet = oPreparedStatement.executeQuery();
					    	   
					    while ( oResultSet.next() )
					    { 
					    	iBarcodeLevel =  oResultSet.getInt( "level" );	    		   
					    }			    			
		    		}
		    }
		    // prendo il livello del phase 
	    	sSqlQuery = m_oXMLSqlProperties.getProperty( "get_level" );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setString( 1, sPhaseLevel );
			oResultSet = oPreparedStatement.executeQuery();
		    	   
		    while ( oResultSet.next() )
		    { 
		    	iPhaseLevel =  oResultSet.getInt( "level" );	    		   
		    }		    
		}		

		//per una registrazione indiretta senza workstation non inserisco gli eventi secondari
		if ( sIndirect.equalsIgnoreCase("1") && sWorkstationId.equals("") ){
			isAllEvents = false;
		}
		//SE HO SMARTEVENT IL BARCODE NON E' VUOTO E IL LIVELLO E' > DEL LIVELLO DEL BARCODE
		if ( !sBarcode.equals("") && iPhaseLevel > iBarcodeLevel) {
			sSmart = "1";
		}
		
		//la stringa msgType e' TIME_MSG, salvo quando il tipo di fine e' "no":
		//in tal caso e' SUSPENSION_MSG
		String sMsgType;
		sMsgType = "TIME_MSG"; 
		if (sPhaseLevel != null && sPhaseLevel.equalsIgnoreCase("job"))
		{
			if (sEndtype != null && sEndtype.equalsIgnoreCase("no"))
			{
				sMsgType = "SUSPENSION_MSG";
			}
		}
		else
		{
			if (sEndtype2 != null && sEndtype2.equalsIgnoreCase("no"))
			{
				sMsgType = "SUSPENSION_MSG";
			}
		}
		
		Date event_date = null;
		SimpleDateFormat DateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
		try
		{
			event_date = new Date(DateFormatter.parse( sEventDate ).getTime());
		}
		catch ( Exception oException ) {}
		
		long lTime = 0;
		SimpleDateFormat TimeFormatter = new SimpleDateFormat( "HH:mm:ss" );
		Time oTimeFrom = null;
		if (sTimeFrom.length() == 5)
			sTimeFrom += ":00";
		try
		{
			oTimeFrom = new Time(TimeFormatter.parse( sTimeFrom ).getTime());
		}
		catch ( Exception oException ) {}
		Time oTimeTo = null;
		if (sTimeTo.length() == 5)
			sTimeTo += ":00";
		try
		{
			oTimeTo = new Time(TimeFormatter.parse( sTimeTo ).getTime());			
		}
		catch ( Exception oException ) {}
		if (oTimeFrom != null && oTimeTo != null)
		{
			lTime = (oTimeTo.getTime() - oTimeFrom.getTime());
		}
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(event_date);
		cal.set(Calendar.HOUR_OF_DAY, oTimeTo.getHours());
		cal.set(Calendar.MINUTE, oTimeTo.getMinutes());
		cal.set(Calendar.SECOND, oTimeTo.getSeconds());
		long lTimestamp = cal.getTimeInMillis();
		// creo un messaggio d'inserimento job da operazioni manuali
		String sMessage = "{MACHINE_ID=" + sWorkstationId + ",USER=" + sDeviceId +
						  ",USER_TYPE=" + sDeviceType + ",PHASE_ID=" + sPhaseId +
						  ",WORKING=" + lTime + ",BARCODE=" + sBarcode +
						  ",JOB_NAME=" + sBarcode + ",OPERATIONS="+ sOperations + ",TIME=" + lTimestamp +
						  ",TYPE=" + sMsgType +
						  ",SMART=" + sSmart +
						  ( sGenerator != null ? ",GENERATOR=" + sGenerator : "" ) +
						  ",QUEUE=PRODUCTION_EVENT,MESSAGEID=0,INSERT_TYPE=MANUAL}";
		
		// inserisco il messaggio
        sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_device_message" );
		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		oPreparedStatement.setLong( 1, lTimestamp );
		oPreparedStatement.setString( 2, sMessage );
		oPreparedStatement.setInt( 3, 1 );
		oPreparedStatement.execute();
		
		if ( m_oLogger != null )
		{
			m_oLogger.LogDebug( "NEW DEVICE MESSAGE INSERTED = " + sMessage );				
		}
		
		//inserisco i log secondari relativi all'utente uscenti dalle registrazioni manuali dal timbratore
		if (!isUpdate)
		{
		if ( isAllEvents )
		{
			String sOperatorName      = "";
			// per user e workstation non ho i valori in input considerati i dati, devo cercarli in base ai valori immessi dall'utente timbratura
			// prendo il nome dell'operatore
			 sSqlQuery = m_oXMLSqlProperties.getProperty( "select_user" );
			 oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			 oPreparedStatement.setString( 1, sOperator );
			 oResultSet = oPreparedStatement.executeQuery();

			 while ( oResultSet.next() )
			 {
				 sOperatorName      = oResultSet.getString( "name" );
			 }
			
			 // prendo la descrizione della workstation
			 String sWorkstationDescription = "";
			 sSqlQuery = m_oXMLSqlProperties.getProperty("select_workstation");
			 oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			 oPreparedStatement.setString( 1, sWorkstationId );
			 oResultSet = oPreparedStatement.executeQuery();

			 while ( oResultSet.next() )
			 {
				 sWorkstationDescription = oResultSet.getString( "description" );
			 }
			// Login (ACCESS_GRANTED)
	        sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_user_workstation_event" );
	
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setLong( 1, lTimestamp - lTime );
			oPreparedStatement.setDate( 2, event_date );
			oPreparedStatement.setTime( 3, oTimeFrom );
			oPreparedStatement.setString( 4, "ACCESS_GRANTED" );
			oPreparedStatement.setString( 5, sWorkstationId );
			oPreparedStatement.setString( 6, sWorkstationDescription );
			oPreparedStatement.setString( 7, sOperator );
			oPreparedStatement.setString( 8, sOperatorName );
			oPreparedStatement.setLong( 9, (long)0 );
			oPreparedStatement.execute();  
			// Logout (LOGOUT)
	        sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_user_workstation_event" );
	
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setLong( 1, lTimestamp );
			oPreparedStatement.setDate( 2, event_date );
			oPreparedStatement.setTime( 3, oTimeTo );
			oPreparedStatement.setString( 4, "LOGOUT" );
			oPreparedStatement.setString( 5, sWorkstationId );
			oPreparedStatement.setString( 6, sWorkstationDescription );
			oPreparedStatement.setString( 7, sOperator );
			oPreparedStatement.setString( 8, sOperatorName );
			oPreparedStatement.setLong( 9, lTime );
			oPreparedStatement.execute(); 
	        // inserisco l'evento macchina
			sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_machine_event" );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	        oPreparedStatement.setLong( 1, lTimestamp );
	        oPreparedStatement.setDate( 2, event_date );
	        oPreparedStatement.setTime( 3, oTimeTo );
	        if ( sIndirect.equalsIgnoreCase("1") )
	            oPreparedStatement.setString( 4, "indirect" );
	        else
	        	oPreparedStatement.setString( 4, "WORKING" );
	        oPreparedStatement.setString( 5, sWorkstationId );
	        oPreparedStatement.setString( 6, sWorkstationDescription );
	        oPreparedStatement.setString( 7, sOperator );
	        oPreparedStatement.setString( 8, sOperatorName );
	        oPreparedStatement.setLong( 9, lTime );
	        oPreparedStatement.execute();							
		}
		}
		boolean canProced = false;
		int iCount = 1000;
		
		// ripeto la query finche' manual non vale 0, al massimo 1000 volte
		do
		{
			iCount--;
			Thread.sleep( 100 );
			sSqlQuery = m_oXMLSqlProperties.getProperty( "select_count_device_messages_is_manual" );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oResultSet = oPreparedStatement.executeQuery();
	    	
			while ( oResultSet.next() )
			{
				if ( oResultSet.getInt( "manual" ) == 0 )
				{
					canProced = true;
				}
			}	
		}
		while ( iCount != 0 && !canProced );
			}
			catch ( Exception oException )
			{ 
				sException = oException.getMessage();
				
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error: ", oException );
				else
					oException.printStackTrace();
			}
			finally
			{
				try
				{
					if ( oPreparedStatement != null )
						oPreparedStatement.close();

					oPreparedStatement = null;
				}
				catch ( Exception oException )
				{				
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}

				try
				{
					if ( oResultSet != null )
						oResultSet.close();

					oResultSet = null;
				}
				catch ( Exception oException )
				{				
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch ( Exception oException )
				{				
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}				
			}
		}
		
		return sException;
	}
}
