/*
 * Computes, for one sub-assembly level, a performance percentage of operations done against
 * operations planned up to the current five-minute slot of today, and writes it as an XML response
 * file. A caller builds the thread, sets the level id with setLevelId, then starts it. run
 * registers a watchdog monitor, calls getPerformance and stops itself after that pass, since
 * getPerformance always returns true. getPerformance fills two 24-by-12 grids of hour and
 * five-minute slot: cumulative planned operations built per workstation shift by
 * setIntervalOperationsTodo and setBreakOperationsTodo, and cumulative done operations taken from
 * event rows. shutdown and terminated let other threads stop and poll the thread through the two
 * flag fields.
 */
package com.torbevex.nos2.core.performance;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.core.xml.XMLUtilities;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jdom.Document;
import org.jdom.Element;

// Versione di LevelPerformanceThread con integrazione WatchDog
public class LevelPerformanceThread extends Thread
{
	private String				m_sThreadName				= null;
	private Logger				m_oLogger					= null;
	private XMLQueryProperties	m_oXMLSqlProperties			= null;
	private String				m_sOutFolder				= null;
	private String				m_sFileName					= null;
	private NOS2Configuration	m_oConfiguration			= null;
	private DatabaseManager		m_oDatabaseManager			= null;
	/**
	 * Loop flag for run; shutdown clears it, which ends the loop after the current pass.
	 */
	private boolean				m_isAlive					= true;
	/**
	 * True only between the start of run and its cleanup; shutdown waits on it and terminated
	 * reports its negation.
	 */
	private boolean 			m_isRunning 				= false;
	/**
	 * Set through setLevelId and bound as the first parameter of the workstation and
	 * done-operations queries, then copied into the ROW attribute, so it must be set before start.
	 */
	private String				m_sSubAssemblyLevelId		= null;
	/**
	 * Planned operations as [hour 0-23][five-minute slot 0-11]: each cell holds the cumulative
	 * operations all workstations should have finished by that slot, summed across workstations
	 * with +=.
	 */
	private double[][]			m_oOperationsTodo			= null;
	/**
	 * Done operations on the same grid; only slots with an event row get a value, namely the
	 * running total up to that row.
	 */
	private double[][]			m_oOperationsDone			= null;

	/**
	 * Used to turn the hours and minutes of a java.sql.Time into milliseconds; seconds are ignored
	 * wherever these are used.
	 */
	private long MILLIS4HOUR      = (1000 * 60 * 60);
	private long MILLIS4MINUTE    = (1000 * 60);

	/**
	 * Cleared once per loop pass so the WatchDog sees the thread progressing; registered in run
	 * and set to null after unregistering.
	 */
	private WatchDogMonitor m_oWatchDogMonitor = null;
	
	/**
	 * Only stores collaborators and names the thread; no database work happens until run.
	 */
	public LevelPerformanceThread( DatabaseManager oDatabaseManager, Logger oLogger, String sFileName, String sOutFolder )
	{
		m_sThreadName = "levelPerformanceThread";
		this.setName( m_sThreadName );
		this.setPriority( Thread.NORM_PRIORITY );
		// A daemon thread does not keep the JVM running on its own.
		this.setDaemon( true );
		m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );
		
		// Child logger tagged with the thread name, built on the caller's logger.
		m_oLogger = new Logger( m_sThreadName, oLogger );

		m_oConfiguration = NOS2Configuration.getInstance();
		
		m_oDatabaseManager	= oDatabaseManager;
		m_oXMLSqlProperties = XMLQueryProperties.getInstance();
		m_sOutFolder		= sOutFolder;
		m_sFileName         = sFileName;
	}
	
	@Override
	public void run()
	{
		if( m_oLogger != null )
		{
			m_oLogger.LogInfo( "Starting " + this.getName() + "..." );
		}
		
		// Both flags are set before registering, so a shutdown from another thread waits for this
		// pass.
		m_isAlive 	= true;
		m_isRunning	= true;
		
		WatchDog.getInstance().register(m_oWatchDogMonitor);
		
		while( m_isAlive )
		{
			// Resets the monitor at the start of each pass, before the database work of
			// getPerformance.
			m_oWatchDogMonitor.clear();
			
			// getPerformance starts with isDone true and never changes it, so after one report
			// shutdown clears m_isAlive and the loop ends after the sleep below.
			boolean isDone = getPerformance();
			if( isDone == true )
			{
				shutdown();
			} // : if ( isDone == true )

			try
			{
				// Throttles passes to 250 ms; an InterruptedException here is logged and the loop
				// goes on to check m_isAlive.
				sleep(250);
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error: ", e );
				}
				else
				{
					e.printStackTrace();
				}
			}
		} // : while( m_isAlive ) {
		
		try
		{
			// Cleared before unregistering so a shutdown waiting in another thread can return.
			m_isRunning = false;
			
			//
			// Monitoring
			//
			WatchDog.getInstance().unregister(m_oWatchDogMonitor);
			m_oWatchDogMonitor = null;				
		}
		catch ( Exception e )
		{
			if( m_oLogger != null )
			{
				m_oLogger.LogThrown( "Error: ", e );
			}
			else
			{
				e.printStackTrace();
			}
		}
		finally
		{
			if( m_oLogger != null )
			{
				m_oLogger.LogInfo( this.getName() +  " is off" );
			}
		}
	} // : run( ) {
	
	
	/**
	 * Stops the loop, then waits for run to clear m_isRunning, polling every 250 ms for about 1250
	 * ms at most; it also gives up if the clock jumps backwards. Errors, including an interrupt
	 * during sleep, are logged and not rethrown.
	 */
	public void shutdown()
	{
		try
		{
			if( m_oLogger != null )
			{
				m_oLogger.LogInfo( "Shutting down " + this.getName() + "..." );
			}
			
			m_isAlive = false;
			
			long lDisableTime	= System.currentTimeMillis();
			while ( m_isRunning == true )
			{
				long lCurrentTime = System.currentTimeMillis();
				
				//
				// Protezione temporale anti loop
				//  ( Se accade un fatto del genere esce comunque )
				//
				if ( lDisableTime > lCurrentTime ||
					 ( lCurrentTime - lDisableTime ) >= 1250 )
				{
					// Leaves the wait once 1250 ms have passed or the clock went back, so shutdown
					// blocks only about 1250 ms at most.
					break;
				}
				
				sleep( 250 );
			} // : while ( m_isRunning == true ) {
		}
		catch ( Throwable eExit )
		{
			if( m_oLogger != null )
			{
				m_oLogger.LogThrown( "Error: ", eExit );
			}
			else
			{
				eExit.printStackTrace();
			}
		}
	} // : shutdown( ) {
	
	
	/**
	 * Also true before start, since m_isRunning is only set inside run.
	 */
	public boolean terminated()
	{
		return !m_isRunning;
	} // : terminated( ) {
	
	
	/**
	 * Must be called before start; getPerformance reads the id on each pass.
	 */
	public void setLevelId( String sLevelId )
	{
		m_sSubAssemblyLevelId = sLevelId;
	}
	
	/**
	 * Invia la risposta alla richiesta di performance per uno specifico livello
	 * @return
	 */	
	private boolean getPerformance()
	{
		// Never changed below; run treats it as the signal to stop after this pass.
		boolean isDone = true;

		String					sSqlQuery				= "";
		PreparedStatement		oPreparedStatement		= null;
		ResultSet				oResultSet				= null;		
		XMLUtilities			oUtil					= new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
		Element					oResultElement		    = null;
		Element					oOutputRootElement		= null;
		// The root always carries RESULT OK, even on the error path below, which only forces
		// performance to 0.0.
		oOutputRootElement = new Element( "NOS2_PERFORMANCE_RESPONSE" );
		oResultElement	= new Element( "RESULT" );
		oResultElement.setText( "OK" );
		oOutputRootElement.addContent( oResultElement );
		// Fresh 24 x 12 grids on every call: hour of day by five-minute slot, so 08:37 maps to
		// [8][7].
		m_oOperationsTodo           = new double [24][12]; // matrici di lavorazioni previste
		m_oOperationsDone           = new double [24][12]; // matrici di lavorazioni fatte
		initMatrix();
		double dTotProductivity = 0;
		
		Connection oConnection = null;

		// With no connection nothing is written and the method returns true, so the thread ends
		// without a response file.
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// Today's date, bound into the working-time and done-operations queries.
				Date oDate 	= new Date( Calendar.getInstance().getTime().getTime() );
				// Latest end_time among workstations that have a working-time row; decides when
				// the whole day's target applies.
				Time oMaxEndTime = null;
				ResultSet oResultSet1 	= null;
				try
				{
					// aggancio i workstations legati a questo codice di subasslvl
					sSqlQuery 			= m_oXMLSqlProperties.getProperty( "select_workstations_productivity_by_level" );
					oPreparedStatement 	= oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1 , m_sSubAssemblyLevelId );
					oResultSet1 			= oPreparedStatement.executeQuery();
					// Each workstation adds its productivity to the level total and, if it has a
					// working time today, adds its planned curve into m_oOperationsTodo.
					while ( oResultSet1.next() )
					{
						String sWorkstationId              	= oResultSet1.getString( "workstation_id" );
						double dWorkstationProductivity = oResultSet1.getDouble( "productivity" );
						// Added before the working-time lookup, so a workstation without a
						// working-time row still counts in the end-of-day target.
						dTotProductivity += dWorkstationProductivity;
												
						// prendo giorno / orario di lavoro workstation
						sSqlQuery 			= m_oXMLSqlProperties.getProperty( "get_workstation_working_time" );
						oPreparedStatement 	= oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sWorkstationId );
						// The same date fills three parameters of the working-time query.
						oPreparedStatement.setDate( 2 , oDate );
						oPreparedStatement.setDate( 3 , oDate );
						oPreparedStatement.setDate( 4 , oDate );
						oResultSet 			= oPreparedStatement.executeQuery();
						if ( oResultSet.next() )
						{
							Time oWorkingTime                  = oResultSet.getTime( "working_time" );
							Time oStartTime                    = oResultSet.getTime( "start_time" );
							Time oEndTime                      = oResultSet.getTime( "end_time" );
							// Compares only times of day, keeping the latest shift end.
							if ( ( oMaxEndTime == null  ) || ( oMaxEndTime.getTime() < oEndTime.getTime() ) ) oMaxEndTime = oEndTime;
							Time oLunchBreakDuration           = oResultSet.getTime( "lunch_break_duration" );
							Time oLunchBreakStartTime          = oResultSet.getTime( "lunch_break_start_time" );
							Time oLunchBreakEndTime            = null;
							long lLunchBreakDurationTime = 0;
							// Duration in milliseconds from hours and minutes; a null duration
							// gives 0, so the lunch end equals its start.
							if ( oLunchBreakDuration != null ) lLunchBreakDurationTime       = oLunchBreakDuration.getHours() * MILLIS4HOUR + oLunchBreakDuration.getMinutes() * MILLIS4MINUTE;
							if ( oLunchBreakStartTime != null ) oLunchBreakEndTime            = new Time( oLunchBreakStartTime.getTime() + lLunchBreakDurationTime );
							// Shift length in hours, e.g. working_time 07:30 gives 7.5.
							double dWorkingHours               = ( (double)( ( oWorkingTime.getHours() * MILLIS4HOUR + oWorkingTime.getMinutes() * MILLIS4MINUTE ) ) ) / MILLIS4HOUR;
							// prendo le fasce orarie di pausa
							long lMorningAndAfternoonBreakDurationTime = 0;
							Time oMorningBreakEndTime = null;
							Time oAfternoonBreakEndTime = null;
							Time oMorningBreakStartTime        = oResultSet.getTime( "morning_break_start_time" );
							Time oAfternoonBreakStartTime      = oResultSet.getTime( "afternoon_break_start_time" );
							Time oMorningAndAfternoonBreakDuration      = oResultSet.getTime( "morning_and_afternoon_break_duration" );
							if ( oMorningAndAfternoonBreakDuration != null ) 
							{
								// Morning and afternoon breaks share one duration; without it both
								// end times stay null and their hour and slot become 0.
								lMorningAndAfternoonBreakDurationTime  = oMorningAndAfternoonBreakDuration.getHours() * MILLIS4HOUR + oMorningAndAfternoonBreakDuration.getMinutes() * MILLIS4MINUTE;
								oMorningBreakEndTime = (oMorningBreakStartTime != null ? new Time( oMorningBreakStartTime.getTime() + lMorningAndAfternoonBreakDurationTime ) : null );
								oAfternoonBreakEndTime = (oAfternoonBreakStartTime != null ? new Time( oAfternoonBreakStartTime.getTime() + lMorningAndAfternoonBreakDurationTime ) : null );
							}
							// Spreads productivity evenly over the shift: 480 operations over 8.0
							// hours is 60 per hour and 5 per five-minute step.
							double dProductivityPerHour             = dWorkstationProductivity / dWorkingHours;
							double dProductivityPerStep            = dProductivityPerHour / 12;
							// Running planned total for this workstation, carried across intervals
							// and held flat over breaks.
							double dTotWorkstationProductivity = 0;
							// definisco l' intervallo di lavoro in base alle pause
							int iStartHour = oStartTime.getHours();
							// Minutes become a slot index 0-11 by integer division, so 10:29 is
							// slot 5.
							int iStartMinutes = oStartTime.getMinutes() / 5;
							int iMorningBreakStartHour = (oMorningBreakStartTime != null ? oMorningBreakStartTime.getHours() : 0);
							int iMorningBreakStartMinutes = (oMorningBreakStartTime != null ? oMorningBreakStartTime.getMinutes() / 5 : 0);
							int iMorningBreakEndHour = (oMorningBreakEndTime != null ? oMorningBreakEndTime.getHours() : 0);
							int iMorningBreakEndMinutes = (oMorningBreakEndTime != null ? oMorningBreakEndTime.getMinutes() / 5 : 0);
							int iBreakStartHour = (oLunchBreakStartTime != null ? oLunchBreakStartTime.getHours() : 0);
							int iBreakStartMinutes = (oLunchBreakStartTime != null ? oLunchBreakStartTime.getMinutes() / 5 : 0);
							int iAfternoonBreakStartHour = (oAfternoonBreakStartTime != null ? oAfternoonBreakStartTime.getHours() : 0);
							int iAfternoonBreakStartMinutes = (oAfternoonBreakStartTime != null ? oAfternoonBreakStartTime.getMinutes() / 5 : 0);
							int iAfternoonBreakEndHour = (oAfternoonBreakEndTime != null ? oAfternoonBreakEndTime.getHours() : 0);
							int iAfternoonBreakEndMinutes = (oAfternoonBreakEndTime != null ? oAfternoonBreakEndTime.getMinutes() / 5 : 0);
							int iBreakEndHour = (oLunchBreakEndTime != null ? oLunchBreakEndTime.getHours() : 0);
							int iBreakEndMinutes = (oLunchBreakEndTime != null  ? oLunchBreakEndTime.getMinutes() / 5 : 0);
							// End hour and slot close the last work interval; the branches below
							// walk the shift as alternating intervals and breaks, each interval
							// returning the total that the next break holds flat and the next
							// interval continues from.
							int iEndHour = oEndTime.getHours();
							int iEndMinutes = oEndTime.getMinutes() /5 ;
							// definisco le 24 ore con break e calcolo track per track il totale delle operazioni
							if ( ( oMorningBreakStartTime != null ) && ( oAfternoonBreakStartTime != null ) ) // presenza sia pausa ml che pausa pm)
							{
								// totalizzo fino a met‡ mattino
								dTotWorkstationProductivity = setIntervalOperationsTodo( iStartHour, iMorningBreakStartHour, iStartMinutes, iMorningBreakStartMinutes, dTotWorkstationProductivity, dProductivityPerStep );
								setBreakOperationsTodo( iMorningBreakStartHour, iMorningBreakEndHour, iMorningBreakStartMinutes, iMorningBreakEndMinutes, dTotWorkstationProductivity );
								// With a lunch break, the span between the morning and afternoon
								// breaks is split around lunch.
								if ( oLunchBreakStartTime != null )
								{
									dTotWorkstationProductivity = setIntervalOperationsTodo( iMorningBreakEndHour, iBreakStartHour, iMorningBreakEndMinutes, iBreakStartMinutes, dTotWorkstationProductivity, dProductivityPerStep );
									setBreakOperationsTodo( iBreakStartHour, iBreakEndHour, iBreakStartMinutes, iBreakEndMinutes, dTotWorkstationProductivity );
									dTotWorkstationProductivity = setIntervalOperationsTodo( iBreakEndHour, iAfternoonBreakStartHour, iBreakEndMinutes, iAfternoonBreakStartMinutes, dTotWorkstationProductivity, dProductivityPerStep );
								}
								// totalizzo metˆa pomeriggio
								else dTotWorkstationProductivity = setIntervalOperationsTodo( iMorningBreakEndHour, iAfternoonBreakStartHour, iMorningBreakEndMinutes, iAfternoonBreakStartMinutes, dTotWorkstationProductivity, dProductivityPerStep );
								setBreakOperationsTodo( iAfternoonBreakStartHour, iAfternoonBreakEndHour, iAfternoonBreakStartMinutes, iAfternoonBreakEndMinutes, dTotWorkstationProductivity );
								// The last interval's return value is not kept, since nothing
								// follows it.
								setIntervalOperationsTodo( iAfternoonBreakEndHour, iEndHour, iAfternoonBreakEndMinutes, iEndMinutes, dTotWorkstationProductivity, dProductivityPerStep );
							}
							else if ( oMorningBreakStartTime != null ) // presenza di pausa ml ma no pausa pm
							{
								// totalizzo fino a met‡ mattino
								dTotWorkstationProductivity = setIntervalOperationsTodo( iStartHour, iMorningBreakStartHour, iStartMinutes, iMorningBreakStartMinutes, dTotWorkstationProductivity, dProductivityPerStep );
								setBreakOperationsTodo( iMorningBreakStartHour, iMorningBreakEndHour, iMorningBreakStartMinutes, iMorningBreakEndMinutes, dTotWorkstationProductivity );
								if ( oLunchBreakStartTime != null )
								{
									dTotWorkstationProductivity = setIntervalOperationsTodo( iMorningBreakEndHour, iBreakStartHour, iMorningBreakEndMinutes, iBreakStartMinutes, dTotWorkstationProductivity, dProductivityPerStep );
									setBreakOperationsTodo( iBreakStartHour, iBreakEndHour, iBreakStartMinutes, iBreakEndMinutes, dTotWorkstationProductivity );
									setIntervalOperationsTodo( iBreakEndHour, iEndHour, iBreakEndMinutes, iEndMinutes, dTotWorkstationProductivity, dProductivityPerStep );
								}
								// totalizzo metˆa pomeriggio
								else setIntervalOperationsTodo( iMorningBreakEndHour, iEndHour, iMorningBreakEndMinutes, iEndMinutes, dTotWorkstationProductivity, dProductivityPerStep );
							}
							else if ( oAfternoonBreakStartTime != null ) // presenza di pausa pm ma non pausa ml
							{
								// Without a morning break, the first interval runs from shift
								// start to lunch, or to the afternoon break when there is no
								// lunch.
								if ( oLunchBreakStartTime != null )
								{
									dTotWorkstationProductivity = setIntervalOperationsTodo( iStartHour, iBreakStartHour, iStartMinutes, iBreakStartMinutes, dTotWorkstationProductivity, dProductivityPerStep );
									setBreakOperationsTodo( iBreakStartHour, iBreakEndHour, iBreakStartMinutes, iBreakEndMinutes, dTotWorkstationProductivity );
									dTotWorkstationProductivity = setIntervalOperationsTodo( iBreakEndHour, iAfternoonBreakStartHour, iBreakEndMinutes, iAfternoonBreakStartMinutes, dTotWorkstationProductivity, dProductivityPerStep );
								}
								else dTotWorkstationProductivity = setIntervalOperationsTodo( iStartHour, iAfternoonBreakStartHour, iStartMinutes, iAfternoonBreakStartMinutes, dTotWorkstationProductivity, dProductivityPerStep );
								setBreakOperationsTodo( iAfternoonBreakStartHour, iAfternoonBreakEndHour, iAfternoonBreakStartMinutes, iAfternoonBreakEndMinutes, dTotWorkstationProductivity );
								setIntervalOperationsTodo( iAfternoonBreakEndHour, iEndHour, iAfternoonBreakEndMinutes, iEndMinutes, dTotWorkstationProductivity, dProductivityPerStep );
							}
							else // nessuna pausa
							{
								// Only start and end are used here, so the whole shift is counted
								// as work.
								setIntervalOperationsTodo( iStartHour, iEndHour, iStartMinutes, iEndMinutes, dTotWorkstationProductivity, dProductivityPerStep );
							}
						} else 
						{
							if( m_oLogger != null )
							{
								m_oLogger.LogDebug( "NO WORKING TIME DEFINED FOR WORKSTATION " + sWorkstationId );
							}								
						}
					} // while workstation
				} catch( Exception e ) 
				{
					// A failure in the workstation phase is logged and the method goes on to
					// compute performance with whatever targets were built so far.
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error: ", e );
					}
					else
					{
						e.printStackTrace();
					}
				}
				finally
				{
					try
					{
						// Closes the workstation result set; whatever oPreparedStatement and
						// oResultSet hold at the end is closed in the outer finally.
						if( oResultSet1 != null ) 
						{
							oResultSet1.close();
							oResultSet1 = null;
						}
					}
					catch( Exception e )
					{
						if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
						}
						else
						{
							e.printStackTrace();
						}						
					}
				}
				// After the loop these hold the slot of the last event row, or [0][0] when there
				// are none.
				int i_index = 0;
				int j_index = 0;
				// conto tutte le lavorazioni fatte per questo od
				sSqlQuery 			= m_oXMLSqlProperties.getProperty( "get_operations_done_per_level" );
				oPreparedStatement 	= oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, m_sSubAssemblyLevelId );
				oPreparedStatement.setDate( 2 , oDate );
				oResultSet = oPreparedStatement.executeQuery();
				double dTotOperations = 0;
				// Each row stores the running total at its event slot, so values follow the row
				// order the query returns; a later row in the same slot overwrites the earlier
				// one.
				while ( oResultSet.next() )
				{
					Time oEventTime = oResultSet.getTime( "event_time" );
					double dOperations = oResultSet.getDouble( "operations" );
				
				
					// trovo il track di riferimento del tempo di lavoro fatto
					i_index = oEventTime.getHours(); 
					j_index = (oEventTime.getMinutes() / 5);
					m_oOperationsDone[ i_index ][ j_index ] = ( dTotOperations + dOperations );
					dTotOperations += dOperations;
				}
				// recupero le operazioni stimate per questa ora / min

				double dPerformance = 0.0;
				// calcolo (se necessario e possibile) la performance
				String sCurrentTime = new SimpleDateFormat( "HH:mm" ).format( Calendar.getInstance().getTime() );
				// Current hour and five-minute slot parsed from HH:mm, e.g. 14:23 gives hour 14,
				// slot 4.
				int iCuttentHour = Integer.parseInt( sCurrentTime.substring( 0 , sCurrentTime.indexOf( ":" ) ) );
				int iCurrentMinutes = Integer.parseInt( sCurrentTime.substring( sCurrentTime.indexOf( ":") + 1 ) ) / 5;
				// java.sql.Time.toString gives hh:mm:ss, so characters 0-2 are the hour and 3-5
				// the minutes; with no working time found both stay 0.
				int iMaxWorkingHour = (oMaxEndTime != null ? Integer.valueOf( oMaxEndTime.toString().substring( 0, 2 ) ).intValue() : 0);
				int iMaxWorkingMinutes = (oMaxEndTime != null ? Integer.valueOf( oMaxEndTime.toString().substring( 3, 5) ).intValue() / 5 : 0);
				double dTodo = 0;
				// Past the latest shift end the target is the full productivity sum of all
				// workstations, e.g. a shift ending 17:00 checked at 17:10; otherwise it is the
				// planned cumulative value of the current slot.
				if ( ( iCuttentHour > iMaxWorkingHour ) || ( ( iCuttentHour == iMaxWorkingHour) && ( iCurrentMinutes > iMaxWorkingMinutes ) ) ) dTodo = dTotProductivity;
				else dTodo = m_oOperationsTodo[ iCuttentHour ][ iCurrentMinutes ];
				// A zero target leaves performance at 0.0 and avoids dividing by zero.
				if ( dTodo != 0 )
				{
					// The cell at the last event slot always equals the total of all done
					// operations, since the last write stores the final running sum; e.g. 150 done
					// against 200 planned gives 75.0.
					double dDone = m_oOperationsDone[ i_index ][ j_index ];
					dPerformance = ( dDone / dTodo ) * 100;
				}
				
				Element oRowElement = new Element( "ROW" );
				oRowElement.setAttribute( "sub_assembly_level_id",   m_sSubAssemblyLevelId );
				// Non-zero values are cut to their first three characters, so 75.0 becomes "75.",
				// 123.45 becomes "123" and 5.25 becomes "5.2".
				if( dPerformance != 0 )
					oRowElement.setAttribute( "performance",  String.valueOf( dPerformance ).substring( 0, 3) );
				else
					oRowElement.setAttribute( "performance",  "0.0" );
				oOutputRootElement.addContent( oRowElement );

				Document oOutDocument = new Document( oOutputRootElement );
				// Writes the document through XMLUtilities as m_sFileName in m_sOutFolder.
				oUtil.makeResponse( oOutDocument, m_sFileName, m_sOutFolder );
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error: ", e );
				}
				else
				{
					e.printStackTrace();
				}

				// On any failure after the connection is obtained, a ROW with performance 0.0 is
				// added to the same root and a response is still written.
				Element oRowElement = new Element( "ROW" );
				oRowElement.setAttribute( "sub_assembly_level_id",   m_sSubAssemblyLevelId );
				oRowElement.setAttribute( "performance",  "0.0" );
				oOutputRootElement.addContent( oRowElement );

				Document oOutDocument = new Document( oOutputRootElement );
				oUtil.makeResponse( oOutDocument, m_sFileName, m_sOutFolder );
			}
			finally
			{
				try
				{
					// Closes the statement and result set last assigned, then returns the
					// connection through the DatabaseManager; each close has its own catch, so one
					// failure does not skip the rest.
					if( oPreparedStatement != null ) 
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					} 
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					}
					else
					{
						e.printStackTrace();
					}
				}
				
				try
				{
					if( oResultSet != null ) 
					{
						oResultSet.close();
						oResultSet = null;
					} 
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					}
					else
					{
						e.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					}
					else
					{
						e.printStackTrace();
					}
				}
			} // :finally
		} // : if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		
		return isDone;
	} // : getPerformance( ) {

	/**
	 * Totalizza le lavorazioni previste su un inetrvallo di ora specifico..
	 * @param iStartHour
	 * @param iEndHour
	 * @param iStartMinutes
	 * @param iEndMinutes
	 * @param dTotWorkstationProductivity
	 * @param dProductivityPerStep
	 * @return
	 */
	private double setIntervalOperationsTodo( int iStartHour, int iEndHour, int iStartMinutes, int iEndMinutes, double dTotWorkstationProductivity, double dProductivityPerStep )
	{
		// Fills slots from [iStartHour][iStartMinutes] up to, but not including,
		// [iEndHour][iEndMinutes], adding the running total plus one step into each cell. E.g.
		// 08:00 to 10:30 with step 5 from 0 gives hour 8 values 5 to 60, hour 9 65 to 120, hour 10
		// slots 0-5 125 to 150, and returns 150.
		for ( int i = iStartHour; i < iEndHour; i++ )
		{
			for ( int j = 0; j < 12; j++ )
			{
				// In the first hour, slots before the start slot are skipped.
				if ( ( i == iStartHour ) && ( j >= iStartMinutes ) )
				{
					m_oOperationsTodo[ i ][ j ] += ( dTotWorkstationProductivity + dProductivityPerStep );
					dTotWorkstationProductivity += dProductivityPerStep;
				}
				else if ( i != iStartHour ) 
				{
					m_oOperationsTodo[ i ][ j ] += ( dTotWorkstationProductivity + dProductivityPerStep );
					dTotWorkstationProductivity += dProductivityPerStep;
				}
			}
		}
		// The tail covers the end hour up to the slot before iEndMinutes; 0 means the interval
		// ended on the hour and nothing more is added.
		if ( iEndMinutes != 0 )
		{
			for ( int j = 0; j < iEndMinutes; j++ )
			{
				m_oOperationsTodo[ iEndHour ][ j ] += ( dTotWorkstationProductivity + dProductivityPerStep );
				dTotWorkstationProductivity += dProductivityPerStep;
			}
		}
		return dTotWorkstationProductivity;
	}

	/**
	 * gestisce le operazioni previste a fronte di una pausa
	 * @param iBreakStartHour
	 * @param iBreakEndHour
	 * @param iBreakStartMinutes
	 * @param iBreakEndMinutes
	 * @param dTotWorkstationProductivity
	 */
	private void setBreakOperationsTodo( int iBreakStartHour, int iBreakEndHour, int iBreakStartMinutes, int iBreakEndMinutes, double dTotWorkstationProductivity ) 
	{
		// Adds the unchanged running total to each break slot so the planned curve stays flat; the
		// end slot is excluded as in setIntervalOperationsTodo. E.g. a break 10:00 to 10:15 with
		// total 100 adds 100 to slots 0-2 of hour 10.
		if ( iBreakStartHour != iBreakEndHour )
		{
			for ( int i = iBreakStartHour; i < iBreakEndHour; i++ )
			{
				if ( i == iBreakStartHour )
				{
					for ( int j = iBreakStartMinutes; j < 12; j++ )
					{
						m_oOperationsTodo[ i ][ j ] += dTotWorkstationProductivity;					
					}
				} else
				{
					for ( int j = 0; j < 12; j++ )
					{
						m_oOperationsTodo[ i ][ j ] += dTotWorkstationProductivity;
					}			
				}
			}
			if ( iBreakEndMinutes != 0 )
			{
				for ( int j = 0; j < iBreakEndMinutes; j++ )
				{
					m_oOperationsTodo[ iBreakEndHour ][ j ] += dTotWorkstationProductivity;
				}
			} 
		} else
		{
			// Break within one hour: only slots from its start slot up to before its end slot.
			for ( int j = iBreakStartMinutes; j < iBreakEndMinutes; j++ )
			{
				m_oOperationsTodo[ iBreakEndHour ][ j ] += dTotWorkstationProductivity;
			}
		}
	}

	/**
	 * Zeroes both grids before any workstation adds into them.
	 */
	private void initMatrix()
	{
		for ( int i = 0; i < 24; i++ )
		{
			for ( int j = 0; j < 12; j++ )
			{
				m_oOperationsTodo[ i ][ j ] = 0;
				m_oOperationsDone[ i ][ j ] = 0;				
			}
		}
	}
}
