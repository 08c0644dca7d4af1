package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class ReportRequest extends Thread {

	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;
	
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat( "yyyy-MM-dd kk:mm:ss" );

	/** returns the list of phase typologies of the given job */
	@SuppressWarnings("unchecked")
	private List getPhaseTypologies( String sJobId ) {
		ArrayList oPhaseTypologies = new ArrayList();

		Hashtable oTypologies = new Hashtable();
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		if( null != (oConnection = m_oDatabaseManager.getConnection() ) ) {
			try {
				String sFpc = null;
		
				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_job_fpc") );
				oPreparedStatement.setString( 1, sJobId );
				 
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() ) {
					sFpc = oResultSet.getString( "fpc_id" );
		
					this.putInPhaseTypologyTable( sFpc, oTypologies );
				}

				if( ! oTypologies.isEmpty() ) {
					Iterator oIterator = oTypologies.keySet().iterator();
		
					while( oIterator.hasNext() ) {
						oPhaseTypologies.add( oIterator.next() );
					}
				}
			}
			catch( Exception e ) {
				if( null != m_oLogger )
					m_oLogger.LogThrown( "Error: ", e );
				else
					e.printStackTrace();
			}
			finally {
				try {
					if( null != oPreparedStatement )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch ( Exception e ) {
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else
						e.printStackTrace();
				}
				try {
					if( null != oResultSet )
						oResultSet.close();
					oResultSet = null;
				}
				catch ( Exception e ) {
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e ) {
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
		}
		
		return( oPhaseTypologies );
	}
	
	/** prepares data for the XML report of delays */
	private List getReportDelayXml( String fromDateStr, String sReportName ) {
		List oNewPhaseList = new ArrayList();
		Date oDate = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if( null != (oConnection = m_oDatabaseManager.getConnection() ) ) {
			try {
				String sJobId, sJobFpcId;
				String sJobDescription;
				String sEndDate;
				boolean isCustomerOrder = true;
				SimpleDateFormat DateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
				Element oNewPhaseElement;
				Element oPhaseElement;
				Element oElement;
				
				try {
					oDate = new java.sql.Date( DateFormatter.parse( fromDateStr ).getTime() );
				}
				catch( Exception e ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown("Error: ", e );
					}
					else
						e.printStackTrace();
				}
												
				if( isCustomerOrder ) {
					oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_open_orders") );
				}
				else {
					oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_open_jobs") );
				}		
				oPreparedStatement.setDate( 1, oDate );
				oResultSet = oPreparedStatement.executeQuery();
				
				while( oResultSet.next() ) {
					
					sJobId = oResultSet.getString( "id" );
					sJobDescription = oResultSet.getString( "description" );
					sJobFpcId = oResultSet.getString( "fpc_id" );
					sEndDate = oResultSet.getString( "end_date" );
			
					List oPhaseList = getCOPhaseTimes( sJobId, sReportName ); 

					if ( oPhaseList == null || oPhaseList.isEmpty() ){
						oNewPhaseList = null;
					}
					else {
						Iterator oPhaseIter = oPhaseList.iterator();
						
				  		while( oPhaseIter.hasNext() ) {
				  			oPhaseElement = (Element) oPhaseIter.next();
		  		
				  			oNewPhaseElement = (Element) oPhaseElement.clone();
				  			String sPhaseId = oPhaseElement.getChildText( "PHASE_ID" );
				  		
				  			oElement = new Element( "JOB_DESCRIPTION" );
				  			oElement.setText( sJobDescription );
				  			oNewPhaseElement.addContent( oElement );
				  			oElement = new Element( "JOB_END_DATE" );
				  			oElement.setText( sEndDate );
				  			oNewPhaseElement.addContent( oElement );

				  			long lStartTime = 0;
				  			String sStartDateTime = "";
				  			/*** check start time ***/
				  			oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_phase_first_event_co") );
				  			oPreparedStatement.setString( 1, sJobId );
				  			oPreparedStatement.setString( 2, sPhaseId );
				  			ResultSet oResultSet1 = null;
				  			try{
				  				oResultSet1 = oPreparedStatement.executeQuery();
				  				if( oResultSet1.next() ){
				  					lStartTime = ((Long)oResultSet1.getLong( 1 )).longValue();
				  				}
				  			}
				  			catch ( Exception e ) {
				  				if( null != m_oLogger )
				  					m_oLogger.LogThrown( "Error: ", e );
				  				else
				  					e.printStackTrace();
				  			}
				  			finally{
				  				try {
				  					if( null != oResultSet1 )
				  						oResultSet1.close();
				  					oResultSet1 = null;
				  				}
				  				catch ( Exception e ){
				  					if( null != m_oLogger )
				  						m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
				  					else
				  						e.printStackTrace();
				  				}
				  			}

				  			Calendar oCalendar = new GregorianCalendar();
				  			if( lStartTime != 0 ){
				  				oCalendar.setTimeInMillis( lStartTime );
				  				sStartDateTime = m_oExtendDateFormat.format( oCalendar.getTime() );
				  	  			
				  				oElement = new Element( "EVENT_START" );
				  				oElement.setText( sStartDateTime );
				  				oNewPhaseElement.addContent( oElement );
				  				oElement = new Element( "STARTED" );
				  				oElement.setText( "1" );
				  				oNewPhaseElement.addContent( oElement );
				  			}
				  			else{
				  				lStartTime = oCalendar.getTimeInMillis();
				  				sStartDateTime = m_oExtendDateFormat.format( oCalendar.getTime() );
				  				
				  				oElement = new Element( "EVENT_START" );
					  			oElement.setText( sStartDateTime );
					  			oNewPhaseElement.addContent( oElement );
					  			oElement = new Element( "STARTED" );
					  			oElement.setText( "0" );
					  			oNewPhaseElement.addContent( oElement );
				  			}
				  			
				  			/*** check end time ***/
				  			long lEndTime = 0;
				  			
				  			// current time
				  			long lCurrentTime = java.util.Calendar.getInstance().getTimeInMillis();
				  			// estimated end time
				  			String sEstimatedEnd = oPhaseElement.getChildText( "MAX_END" );
							Calendar oEstimatedEndCal = new GregorianCalendar();
							oEstimatedEndCal.setTime( m_oExtendDateFormat.parse( sEstimatedEnd ) );
							long lestimatedEnd = oEstimatedEndCal.getTimeInMillis();
				  			
				  			// operation to perform for Job Phase
							int iPhaseOperationsTodo = getJobPhaseOperationsTodo( sJobId, sPhaseId, sJobFpcId, isCustomerOrder );
							// operation performed in Phase
							int iPhaseOperationsDone = getCOPhaseOperationsDone( sJobId, sPhaseId );
				  			if( iPhaseOperationsTodo == 0  || iPhaseOperationsTodo > iPhaseOperationsDone ){
				  				// if all operation are not performed
				  				oElement = new Element( "EVENT_END" );
					  			oElement.setText( "" );
					  			oNewPhaseElement.addContent( oElement );
					  			oElement = new Element( "FINISHED" );
					  			oElement.setText( "0" );
					  			oNewPhaseElement.addContent( oElement );
				  			}
				  			else{
				  				try{
				  					oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_phase_last_event_co") );
				  					oPreparedStatement.setString( 1, sJobId );
				  					oPreparedStatement.setString( 2, sPhaseId );
				  					oResultSet1 = oPreparedStatement.executeQuery();

				  					if( oResultSet1.next() ){
				  						lEndTime = ((Long)oResultSet1.getLong( 1 )).longValue();
				  						oCalendar.setTimeInMillis( lEndTime );
					  	  	  			String sEndDateTime = m_oExtendDateFormat.format( oCalendar.getTime() );

					  	  	  			oElement = new Element( "EVENT_END" );
					  	  	  			oElement.setText( sEndDateTime );
					  	  	  			oNewPhaseElement.addContent( oElement );
					  	  	  			oElement = new Element( "FINISHED" );
					  	  	  			oElement.setText( "1" );
					  	  	  			oNewPhaseElement.addContent( oElement );
					  	  	  		}
				  					else{
				  						oElement = new Element( "EVENT_END" );
					  	  	  			oElement.setText( "" );
					  	  	  			oNewPhaseElement.addContent( oElement );
					  	  	  			oElement = new Element( "FINISHED" );
					  	  	  			oElement.setText( "0" );
					  	  	  			oNewPhaseElement.addContent( oElement );				  					}
				  				}
				  				catch ( Exception e ) {
				  					if( null != m_oLogger )
				  						m_oLogger.LogThrown( "Error: ", e );
				  					else
				  						e.printStackTrace();
				  				}
				  				finally{
				  					try {
				  						if( null != oResultSet1 )
				  							oResultSet1.close();
				  						oResultSet1 = null;
				  					}
				  					catch ( Exception e ){
				  						if( null != m_oLogger )
				  							m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
				  						else 
				  							e.printStackTrace();
				  					}
				  				}
					  		}
				  			
				  			long lDelay = 0;
				  			if( lEndTime == 0 && lCurrentTime <= lestimatedEnd ){
				  				// if not finished and not in actual delay
				  				String sestimatedStart = oPhaseElement.getChildText( "MAX_START" );
					  			
					  			Calendar oestimatedStartCal = new GregorianCalendar();
					  			oestimatedStartCal.setTime( m_oExtendDateFormat.parse( sestimatedStart ) );
					  			long lestimatedStart = oestimatedStartCal.getTimeInMillis();
					  				
				  				lDelay = lStartTime - lestimatedStart;
					  		}
				  			else if( lEndTime != 0 ){
				  				lDelay = lEndTime - lestimatedEnd;
				  			}
				  			else{
				  				lDelay = lCurrentTime - lestimatedEnd;
				  			}
				  			
				  			if( lDelay >= 0 ){
				  				oElement = new Element( "DELAY" );
				  				oElement.setText( getFormattedTime( lDelay ) );
				  				oNewPhaseElement.addContent( oElement );
				  				oElement = new Element( "ADVANCE" );
				  				oElement.setText( "00:00:00" );
				  				oNewPhaseElement.addContent( oElement );
				  			}
				  			else {
				  				long lAdvance = -lDelay;
				  				if( ((Element) oNewPhaseElement.getChild( "STARTED" )).getText().equals( "1" ) ){
				  					oElement = new Element( "ADVANCE" );
					  				oElement.setText( getFormattedTime( lAdvance ) );
					  				oNewPhaseElement.addContent( oElement );
				  				}
				  				else{
				  					oElement = new Element( "ADVANCE" );
					  				oElement.setText( "00:00:00" );
					  				oNewPhaseElement.addContent( oElement );
				  				}
				  				oElement = new Element( "DELAY" );
				  				oElement.setText( "00:00:00" );
				  				oNewPhaseElement.addContent( oElement );

				  			}
							oNewPhaseList.add(oNewPhaseElement);
						}
					}
				}
			}
			catch( Exception e ) {
				if( null != m_oLogger )
					m_oLogger.LogThrown( "Error in getReportDelayXml " , e );
				else
					e.printStackTrace();
				oNewPhaseList = null;
			}
			finally {
				try {
					if( null != oPreparedStatement )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch ( Exception e ) {
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else
						e.printStackTrace();
				}
				try {
					if( null != oResultSet )
						oResultSet.close();
					oResultSet = null;
				}
				catch ( Exception e ){
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else 
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch ( Exception e ){
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
		}
		return oNewPhaseList;
	}
}
