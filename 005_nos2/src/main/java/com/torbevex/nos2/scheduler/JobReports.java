/*
 * Runs as a daemon thread that builds scheduled job report requests for one job, writes them as
 * XML files and mails the expected PDF paths to each schedule's recipients. run picks the
 * closing-job path (makeReportRequest) or the open-job path (makeOpenReportRequest) from the
 * creation type, runs it once, then calls shutdown so the loop ends. Both paths read today's
 * schedule rows and each row's report list, write one request per report through makeFile, which
 * writes a temporary file and renames it, and finish with sendMail. The closing path also filters
 * schedule rows by job or customer and sends one report kind to createDriverRequest instead.
 * setJobId must be called before the thread starts, because the job ID is used in the filters,
 * file names and request parameters.
 */
package com.torbevex.nos2.scheduler;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This is the scheduled Job reports setup manager.<br>
 * Creates xml report requests.
 */
public class JobReports extends Thread
{
    /**
     * Used as the thread name, as the logger name and as the watchdog monitor name, so all three
     * carry the same label.
     */
    private String                  m_sThreadName;
    private Logger                  m_oLogger;
    /**
     * Each SQL text is looked up by key on every use, so a query is read at the moment it is run
     * rather than cached here.
     */
    private CoreQueryProperties     m_oSqlProperties;                       // The properties file containing the SQL

    /**
     * Written as the lang attribute of every report request and used to load the resource bundle;
     * set to "it" by the constructor when the configuration gives null.
     */
    private String                  m_sLang;
    /**
     * Output folder for the XML report requests written by makeFile; filled from the configured
     * web-in folder.
     */
    private String                  m_sReportFolder;
    private String                  m_sDotMatrixXMLFolder;
    /**
     * Base PDF folder built from the DOTMATRIX_PDF_DIR environment variable plus pdf and reports;
     * each job gets a subfolder under it, named with the suffix _reportsJob for closing jobs or
     * _openJob for open jobs.
     */
    private String                  m_sDotMatrixPDFFolder;

    /**
     * Holds the mail subject and message patterns; it stays null when the constructor fails to
     * load the bundle.
     */
    private Nos2Bundle              m_oResourceBundle = null;

    private NOS2MailConfiguration   m_oNOS2MailConfiguration;
    private NOS2Configuration       m_oConfiguration;
    private DatabaseManager         m_oDatabaseManager;
    private MailManager             m_oMailManager;

    /**
     * The value "job_close", in any letter case, selects the closing-job path in run; any other
     * non-null value selects the open-job path.
     */
    private String                  m_sCreationType;
    /**
     * Loop condition of run; shutdown clears it so the loop ends after the current pass.
     */
    private boolean                 m_isAlive           = true;         // Thread alive status
    /**
     * True from the start of run until after the loop ends; shutdown polls it to wait for run to
     * finish.
     */
    private boolean                 m_isRunning         = false;

    /**
     * Current job, compared with schedule rows and used in every file name and request parameter;
     * set through setJobId before the thread starts.
     */
    private String                  m_sJobID;

    /**
     * Registered with the watchdog at the start of run, cleared on every pass, then unregistered
     * and set to null when run ends.
     */
    private WatchDogMonitor         m_oWatchDogMonitor;

    /**
     * Constructor
     */
    public JobReports( DatabaseManager oDatabaseManager, MailManager oMailManager, Logger oLogger, String sCreationType )
    {

        // The name is set first because the logger and the watchdog monitor created below both
        // take it.
        m_sThreadName = "JobReports";
        setName( m_sThreadName );
        setPriority( Thread.NORM_PRIORITY );
        // As a daemon thread it does not keep the JVM running once the other threads have ended.
        setDaemon( true );
        m_oLogger = new Logger(m_sThreadName, oLogger);
        m_oSqlProperties = CoreQueryProperties.getInstance();
        m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );
        m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
        m_oConfiguration = NOS2Configuration.getInstance();
        // The database and mail managers are shared objects passed in by the caller; this class
        // only borrows connections and sends through them.
        m_oDatabaseManager = oDatabaseManager;
        m_oMailManager = oMailManager;

        m_sReportFolder = m_oConfiguration.getWebInFolder();
        // Example: if the variable holds D:\out, the folder becomes D:\out\pdf\reports on Windows.
        m_sDotMatrixPDFFolder =  System.getenv("DOTMATRIX_PDF_DIR") + File.separator + "pdf" + File.separator + "reports";
        m_sDotMatrixXMLFolder = m_oConfiguration.getDotMatrixXmlFolder();
        m_sLang = m_oConfiguration.getLang();

        m_sCreationType = sCreationType;

        try
        {
            // When no language is configured, "it" is used so that the bundle still loads and the
            // requests get a non-null lang attribute.
            if( this.m_sLang != null )
            {
                this.m_oResourceBundle = new Nos2Bundle( m_sLang, "neuralRB" );
            }
            else
            {
                this.m_sLang = "it";
                this.m_oResourceBundle = new Nos2Bundle( m_sLang, "neuralRB" );
            }
        }
        catch( Exception e )
        {
            // A failure here is only logged; the object is still built, with m_oResourceBundle
            // left null.
            if( m_oLogger != null )
            {
                m_oLogger.LogThrown( "ERROR in get resourceBoundle ", e );
            }
            else
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Thread run method.<br>
     */
    @Override
    public void run()
    {
        // Each log call checks the logger for null, so the method also works without a logger and
        // prints stack traces instead.
        if( m_oLogger != null )
        {
            m_oLogger.LogInfo( "Starting " + getName() + "..." );
        }
        // Both flags are set again here, so a shutdown call made before start does not stop this
        // run.
        m_isAlive = true;
        m_isRunning = true;

        // Thread WatchDog registration.
        WatchDog.getInstance().register( m_oWatchDogMonitor );

        while( m_isAlive )
        {
            // The monitor is reset at the start of every pass of the loop.
            m_oWatchDogMonitor.clear();

            // Only one of the two request builders runs per pass; both open and close their own
            // database connection.
            if( m_sCreationType.equalsIgnoreCase( "job_close" ) )
            {
                makeReportRequest();
            }
            else
            {
                makeOpenReportRequest();
            }

            // The job runs only once, so that its mails are sent only once.
            this.shutdown();

            try
            {
                // shutdown runs on this same thread while m_isRunning is still true, so it waits
                // out its full 1250 ms limit before returning; with m_isAlive now false, the loop
                // then exits after this short sleep.
                sleep( 250 );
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

        }

        try
        {
            // Cleared before unregistering, so a shutdown call made from another thread stops
            // waiting on its next poll.
            m_isRunning = false;
            // Unregistering is paired with the registration at the top of run; the monitor
            // reference is then dropped.
            WatchDog.getInstance().unregister( m_oWatchDogMonitor );
            m_oWatchDogMonitor = null;
        }
        catch( Exception eRun )
        {
            if( m_oLogger != null )
            {
                m_oLogger.LogThrown( "Error: ", eRun );
            }
            else
            {
                eRun.printStackTrace();
            }
        }
        finally
        {
            if( m_oLogger != null )
            {
                // Written in finally so the stop message is logged even when unregistering throws.
                m_oLogger.LogInfo( getName() + " is off" );
            }
        }
    }

    /**
     * Shutdown method.<br>
     */
    public void shutdown()
    {

        try
        {
            if( m_oLogger != null )
            {
                m_oLogger.LogInfo( "Shutting down " + getName() + "..." );
            }
            // Clearing the flag only asks run to stop; the current request building and mailing
            // still run to the end.
            m_isAlive = false;

            long lCurrentTime;
            // Start time of the wait, used for the 1250 ms limit below.
            long lDisableTime = System.currentTimeMillis();

            while( m_isRunning )
            {
                lCurrentTime = System.currentTimeMillis();
                // Stops waiting when the clock went backwards or 1250 ms have passed. Example:
                // with the disable time at 1000, polls at 1000, 1250, 1500, 1750 and 2000 keep
                // waiting, and the poll at 2250 breaks because 2250 - 1000 = 1250.
                if( ( lDisableTime > lCurrentTime ) || ( ( lCurrentTime - lDisableTime ) >= 1250 ) )
                {
                    break;
                }
                // Thread.sleep is static, so this pauses the thread that called shutdown, not
                // necessarily this JobReports thread.
                sleep( 250 );
            }
        }
        catch( Throwable eExit )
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
    }

    /**
     * Creates the xml report request files for the scheduled job reports.
     */
    public boolean makeReportRequest()
    {
        // Starts true; it then holds the result of the last makeFile call, and is set to false
        // only when the outer block throws. Mail results and driver request results do not change
        // it.
        boolean isDone = true;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        String sSqlQuery;
        // get the conection
        Connection oConnection;

        // When no connection can be obtained nothing is built and the method returns true.
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {
                // Semicolon-separated list of the PDF paths to attach to the current schedule
                // item's mail.
                String sReportFiles = "";

                // The closing-job schedule query; its one parameter is today's date.
                sSqlQuery = this.m_oSqlProperties.getProperty( "select_job_scheduling" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                // java.sql.Date built from the current time, so the query receives today's date in
                // the JVM's time zone.
                java.sql.Date curdate = new java.sql.Date( new java.util.Date().getTime() );
                oPreparedStatement.setDate( 1, curdate );

                // Start jobs processing.
                for( oResultSet = oPreparedStatement.executeQuery(); oResultSet.next(); /* */ )
                {
                    // Get the scheduled_job item_id
                    String sScheduledItemId = oResultSet.getString( "id" );
                    // A schedule row may name a customer, a job, both or neither; the checks below
                    // use these columns to decide whether the row applies to the current job.
                    String sCustomer = oResultSet.getString( "customer_id" );
                    String sJobId = oResultSet.getString( "job_id" );
                    // Recipients of this row's mail; the mail step below calls a method on it.
                    String sRecipients = oResultSet.getString( "recipients" );
                    // Reset for every schedule row, so one row's attachments never reach another
                    // row's mail.
                    sReportFiles = ""; // the attachments of this schedule only

                    // check whether this scheduled item applies to this job
                    boolean isJobOk = true;
                    // A non-empty job_id takes priority: the row applies only when it matches the
                    // current job, ignoring case. Only when job_id is empty is the customer
                    // checked, and when both are empty the row applies to every job.
                    if( ( sJobId != null ) && !( sJobId.equals( "" ) ) )
                    {
                        // m_sJobID is the receiver here, so setJobId must have been called before
                        // the thread started.
                        if( !( this.m_sJobID.equalsIgnoreCase( sJobId ) ) )
                        {
                            isJobOk = false;
                        }
                    }
                    else if( ( sCustomer != null ) && !( sCustomer.equals( "" ) ) )
                    {
                        // These are a second statement and result set on the same connection, used
                        // while the outer schedule result set is still open; both are closed in
                        // the finally below.
                        ResultSet oResultSet1 = null;
                        PreparedStatement oPreparedStatement1 = null;
                        boolean isJobinSet = false;
                        try
                        {
                            // get the jobs of the customer
                            sSqlQuery = this.m_oSqlProperties.getProperty( "get_jobs_by_customer" );
                            // Returns the customer's job IDs; the loop stops at the first one that
                            // equals the current job, ignoring case.
                            oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement1.setString( 1, sCustomer );

                            for( oResultSet1 = oPreparedStatement1.executeQuery(); oResultSet1.next(); /* */ )
                            {
                                String sJobID = oResultSet1.getString( "id" );
                                if( sJobID.equalsIgnoreCase( this.m_sJobID ) )
                                {
                                    isJobinSet = true;
                                    break;
                                }
                            }
                        }
                        catch( Exception e )
                        {
                            // If the customer query fails, isJobinSet stays false, so the row is
                            // treated as not applying to this job.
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
                                if( oResultSet1 != null )
                                {
                                    oResultSet1.close();
                                }
                                oResultSet1 = null;
                            }
                            catch( Exception eClose )
                            {
                                if( m_oLogger != null )
                                {
                                    m_oLogger.LogThrown( "Error during oResultSet1.close ", eClose );
                                }
                                else
                                {
                                    eClose.printStackTrace();
                                }
                            }
                            // Closed here, after the result set, for each schedule row, so no
                            // statement is kept from one row to the next.
                            closeStatement( oPreparedStatement1 );
                        }

                        // A customer row applies only when the current job was found among that
                        // customer's jobs.
                        if( !isJobinSet )
                        {
                            isJobOk = false;
                        }

                    }

                    if( isJobOk )
                    {
                        // Stays 0 when the count query returns no row, which skips the row below.
                        int iNumReports = 0;
                        ResultSet oResultSet1 = null;
                        PreparedStatement oPreparedStatement1 = null;
                        try
                        {
                            // remove the old reports dir
                            String sReportDir = this.m_sDotMatrixPDFFolder + File.separator + this.m_sJobID + "_reportsJob";
                            // Directory <pdf folder>/<jobId>_reportsJob, e.g.
                            // .../reports/42_reportsJob for job 42; it is cleared for every
                            // schedule row that applies to the job, before any request is written.
                            File oReportDir = new File( sReportDir );

                            if( oReportDir.exists() )
                            {
                                File[] oReportFiles = oReportDir.listFiles();
                                // Only the directory's direct entries are deleted; delete results
                                // are not checked, and the directory itself is removed only if it
                                // ends up empty.
                                for( int i = 0; i < oReportFiles.length; i++ )
                                {
                                    File oReportFile = oReportFiles[i];
                                    oReportFile.delete();
                                }
                                oReportDir.delete();
                            }

                            sSqlQuery = this.m_oSqlProperties.getProperty( "get_scheduled_item_reports_num" );
                            oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement1.setString( 1, sScheduledItemId );

                            oResultSet1 = oPreparedStatement1.executeQuery();
                            // If the count query returns several rows, the last row's first column
                            // is kept.
                            while( oResultSet1.next() )
                            {
                                iNumReports = oResultSet1.getInt( 1 );
                            }

                            // if number of report is 0 then jump to next
                            if( iNumReports == 0 )
                            {
                                // This continue inside the try still runs the finally below, then
                                // moves on to the next schedule row, so a row with no reports gets
                                // no mail.
                                continue;
                            }

                            //get reports
                            sSqlQuery = this.m_oSqlProperties.getProperty( "get_scheduled_item_reports" );
                            // The count statement is closed before the variable is reused for the
                            // report list query.
                            closeStatement( oPreparedStatement1 );
                            oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement1.setString( 1, sScheduledItemId );

                            // Each row names one report of the schedule item; each report normally
                            // gives one XML request and one expected PDF path.
                            for( oResultSet1 = oPreparedStatement1.executeQuery(); oResultSet1.next(); /* */ )
                            {
                                String sReportName = oResultSet1.getString( "report_id" );
                                // The driver report, matched ignoring case, gets a read request in
                                // the input folder instead of a report request, and its PDF path
                                // is not added to the mail attachments.
                                if( sReportName.equalsIgnoreCase( "job_driver_report" ) )
                                {
                                    if( this.createDriverRequest( this.m_sJobID, sReportName ) )
                                    {
                                        if( m_oLogger != null )
                                        {
                                            m_oLogger.LogDebug( "Job reports request correctly created" );
                                        }
                                    }
                                    // Skips the report request building below; the loop goes on
                                    // with the next report row.
                                    continue;
                                }

                                // Start building xml request file
                                // Root request element.
                                Element oRootElement = new Element( "NOS2_REPORT_REQUEST" );
                                // num_pdf carries the schedule item's report count, so every
                                // request of the same item has the same value, e.g. 3 for an item
                                // with three reports.
                                oRootElement.setAttribute( "lang", this.m_sLang );
                                oRootElement.setAttribute( "pdf", "create" );
                                oRootElement.setAttribute( "num_pdf", String.valueOf( iNumReports ) );

                                Element oReportElement = new Element( "REPORT" );
                                oReportElement.setAttribute( "name", sReportName );

                                // The type "job" marks the closing-job requests; the open-job path
                                // writes "job_open" in the same place.
                                Element oTypeElement = new Element( "TYPE" ).setText( "job" );
                                oReportElement.addContent( oTypeElement );

                                Element oPeriodElement = new Element( "PERIOD" ).setText( "day" );
                                oReportElement.addContent( oPeriodElement );

                                // All three parameters carry the current job ID.
                                Element oParam1Element = new Element( "PARAM_1" ).setText( this.m_sJobID );
                                oReportElement.addContent( oParam1Element );

                                Element oParam2Element = new Element( "PARAM_2" ).setText( this.m_sJobID );
                                oReportElement.addContent( oParam2Element );

                                Element oParam3Element = new Element( "PARAM_3" ).setText( this.m_sJobID );
                                oReportElement.addContent( oParam3Element );

                                // setContent replaces the root's content, so the request holds
                                // exactly one REPORT element.
                                oRootElement.setContent( oReportElement );

                                Document oDocument = new Document( oRootElement );

                                // Example: job 42 with report summary gives 42_summary.xml; the
                                // same name is produced on each run, and makeFile replaces the
                                // older file.
                                String sFileName = this.m_sJobID + "_" + sReportName + ".xml";
                                // The result of this write overwrites isDone, so only the last
                                // request written decides what a successful run returns.
                                isDone = this.makeFile( oDocument, sFileName, this.m_sReportFolder );

                                // path of the pdf to attach to the mail
                                String sPdfFilename = sFileName.substring( 0, sFileName.lastIndexOf( "." ) );
                                // The PDF name is the XML name without its extension:
                                // 42_summary.xml becomes .../42_reportsJob/42_summary.pdf.
                                String sPdfFile = this.m_sDotMatrixPDFFolder + File.separator + this.m_sJobID + "_reportsJob" + File.separator + sPdfFilename + ".pdf";

                                // The first path is added alone and later ones after a ";", e.g.
                                // a.pdf, then a.pdf;b.pdf.
                                sReportFiles += ( ( sReportFiles.equalsIgnoreCase( "" ) ) ? "" : ";" ) + sPdfFile;

                                if( m_oLogger != null )
                                {
                                    m_oLogger.LogDebug( "Job reports request correctly created" );
                                }
                            }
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
                        finally
                        {
                            try
                            {
                                if( oResultSet1 != null )
                                {
                                    oResultSet1.close();
                                }
                                oResultSet1 = null;
                            }
                            catch( Exception eClose )
                            {
                                if( m_oLogger != null )
                                {
                                    m_oLogger.LogThrown( "Error during oResultSet1.close ", eClose );
                                }
                                else
                                {
                                    eClose.printStackTrace();
                                }
                            }
                            closeStatement( oPreparedStatement1 );
                        }

                        // Mail is sent only for rows with recipients and at least one report; a
                        // null recipients value throws here, and the outer catch then returns
                        // false and stops handling the remaining rows.
                        if( !( sRecipients.equalsIgnoreCase( "" ) ) && !( iNumReports == 0 ) )
                        {
                            SimpleDateFormat oDateFormatter = new SimpleDateFormat( "dd-MM-yyyy" );
                            SimpleDateFormat oTimeFormatter = new SimpleDateFormat( "HH:mm" );
                            // Message and subject patterns come from the resource bundle in the
                            // configured language.
                            MessageFormat oMessageFormatter = new MessageFormat( this.m_oResourceBundle.get( "odlcatcher.message.pattern" ) );
                            MessageFormat oMessageFormatter2 = new MessageFormat( this.m_oResourceBundle.get( "odlcatcher.subject.pattern" ) );
                            // Pattern arguments: {0} is the job ID, {1} and {2} are both today's
                            // date as dd-MM-yyyy, and {3} is the current time as HH:mm.
                            String[] sMessageParams = new String[ 4 ];
                            sMessageParams[ 0 ] = this.m_sJobID;
                            sMessageParams[ 1 ] = oDateFormatter.format( new java.util.GregorianCalendar().getTime() );
                            sMessageParams[ 2 ] = oDateFormatter.format( new java.util.GregorianCalendar().getTime() );
                            sMessageParams[ 3 ] = oTimeFormatter.format( new java.util.GregorianCalendar().getTime() );
                            // Sends the attachment list, recipients, formatted message and
                            // formatted subject; the result of sendMail is not used.
                            this.sendMail( sReportFiles, sRecipients, oMessageFormatter.format( sMessageParams ), oMessageFormatter2.format( sMessageParams ) );
                        }
                    }
                }
            }
            catch( Exception e )
            {
                // Any failure outside the inner blocks, such as in the schedule query, ends the
                // loop over schedule rows and makes the method return false.
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error in createJobReports ", e );
                }
                else
                {
                    e.printStackTrace();
                }
                isDone = false;
            }
            finally // Close connections.
            {
                // Each resource is closed in its own try, so a failure closing the statement or
                // the result set does not stop the connection from being returned.
                try
                {
                    if( oPreparedStatement != null )
                    {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch( Exception eClose )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", eClose );
                    }
                    else
                    {
                        eClose.printStackTrace();
                    }
                }
                try
                {
                    if( oResultSet != null )
                    {
                        oResultSet.close();
                    }
                    oResultSet = null;
                }
                catch( Exception eClose )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", eClose );
                    }
                    else
                    {
                        eClose.printStackTrace();
                    }
                }
                // Close connection.
                try
                {
                    // The connection is handed back through the database manager rather than
                    // closed directly.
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
            }
        }
        return isDone;
    }

    /**
     * Creates the xml report request files for the scheduled open job reports.
     */
    public boolean makeOpenReportRequest()
    {
        // Same result rule as the closing path: the last makeFile result, or false if the outer
        // block throws.
        boolean isDone = true;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        String sSqlQuery;
        // get the conection
        Connection oConnection;

        // When no connection can be obtained nothing is built and true is returned.
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {
                String sReportFiles = "";

                // The open-job schedule query, also bound to today's date; its rows are not
                // filtered by job or customer, so every returned row is used for the current job.
                sSqlQuery = this.m_oSqlProperties.getProperty( "select_job_scheduling_open" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                java.sql.Date curdate = new java.sql.Date( new java.util.Date().getTime() );
                oPreparedStatement.setDate( 1, curdate );

                // Start jobs processing.
                for( oResultSet = oPreparedStatement.executeQuery(); oResultSet.next(); /* */ )
                {
                    // Get the scheduled_job item_id
                    String sScheduledItemId = oResultSet.getString( "id" );
                    // Only the item ID and recipients are read here; the open-job path makes no
                    // job or customer check.
                    String sRecipients = oResultSet.getString( "recipients" );
                    // Reset for every schedule row, so each mail lists only its own row's PDF
                    // paths.
                    sReportFiles = ""; // the attachments of this schedule only

                    // Stays 0 when the count query returns no row; unlike the closing path, a zero
                    // count skips only the requests, not the mail.
                    int iNumReports = 0;
                    ResultSet oResultSet1 = null;
                    PreparedStatement oPreparedStatement1 = null;
                    try
                    {
                        sSqlQuery = this.m_oSqlProperties.getProperty( "get_scheduled_item_reports_num" );
                        oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement1.setString( 1, sScheduledItemId );

                        oResultSet1 = oPreparedStatement1.executeQuery();
                        while( oResultSet1.next() )
                        {
                            iNumReports = oResultSet1.getInt( 1 );
                        }

                        // build the requests only if there are reports
                        if( iNumReports != 0 )
                        {
                            //get reports
                            sSqlQuery = this.m_oSqlProperties.getProperty( "get_scheduled_item_reports" );
                            // The count statement is closed before the variable is reused for the
                            // report list query.
                            closeStatement( oPreparedStatement1 );
                            oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement1.setString( 1, sScheduledItemId );

                            // Unlike the closing path, the old PDF folder is not cleared here and
                            // no report kind is sent to createDriverRequest.
                            for( oResultSet1 = oPreparedStatement1.executeQuery(); oResultSet1.next(); /* */ )
                            {
                                String sReportName = oResultSet1.getString( "report_id" );

                                // Start building xml request file
                                // Root request element.
                                Element oRootElement = new Element( "NOS2_REPORT_REQUEST" );
                                oRootElement.setAttribute( "lang", this.m_sLang );
                                oRootElement.setAttribute( "pdf", "create" );
                                oRootElement.setAttribute( "num_pdf", String.valueOf( iNumReports ) );

                                Element oReportElement = new Element( "REPORT" );
                                oReportElement.setAttribute( "name", sReportName );

                                // The type "job_open" marks the open-job requests.
                                Element oTypeElement = new Element( "TYPE" ).setText( "job_open" );
                                oReportElement.addContent( oTypeElement );

                                Element oPeriodElement = new Element( "PERIOD" ).setText( "day" );
                                oReportElement.addContent( oPeriodElement );

                                Element oParam1Element = new Element( "PARAM_1" ).setText( this.m_sJobID );
                                oReportElement.addContent( oParam1Element );

                                Element oParam2Element = new Element( "PARAM_2" ).setText( this.m_sJobID );
                                oReportElement.addContent( oParam2Element );

                                Element oParam3Element = new Element( "PARAM_3" ).setText( this.m_sJobID );
                                oReportElement.addContent( oParam3Element );

                                oRootElement.setContent( oReportElement );

                                Document oDocument = new Document( oRootElement );

                                String sFileName = this.m_sJobID + "_" + sReportName + ".xml";
                                // The result of this write overwrites isDone, so the last written
                                // request decides what a successful run returns.
                                isDone = this.makeFile( oDocument, sFileName, this.m_sReportFolder );

                                // path of the pdf to attach to the mail
                                String sPdfFilename = sFileName.substring( 0, sFileName.lastIndexOf( "." ) );
                                // Open-job PDFs go to the subfolder <jobId>_openJob, e.g.
                                // .../42_openJob/42_summary.pdf.
                                String sPdfFile = this.m_sDotMatrixPDFFolder + File.separator + this.m_sJobID + "_openJob" + File.separator + sPdfFilename + ".pdf";

                                sReportFiles += ( ( sReportFiles.equalsIgnoreCase( "" ) ) ? "" : ";" ) + sPdfFile;

                                if( m_oLogger != null )
                                {
                                    m_oLogger.LogDebug( "Job reports request correctly created" );
                                }
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        // A failure in one row is logged and that row still reaches the mail step
                        // below.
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
                            if( oResultSet1 != null )
                            {
                                oResultSet1.close();
                            }
                            oResultSet1 = null;
                        }
                        catch( Exception eClose )
                        {
                            if( m_oLogger != null )
                            {
                                m_oLogger.LogThrown( "Error during oResultSet1.close ", eClose );
                            }
                            else
                            {
                                eClose.printStackTrace();
                            }
                        }
                        // Closed for every schedule row, after its result set.
                        closeStatement( oPreparedStatement1 );
                    }

                    // Mail goes out whenever recipients are non-empty, even when the row had no
                    // reports, in which case the attachment list is the empty string.
                    if( !( sRecipients.equalsIgnoreCase( "" ) ) )
                    {
                        SimpleDateFormat oDateFormatter = new SimpleDateFormat( "dd-MM-yyyy" );
                        SimpleDateFormat oTimeFormatter = new SimpleDateFormat( "HH:mm" );
                        // Open-job mails use their own message and subject patterns, with the same
                        // four arguments as the closing path.
                        MessageFormat oMessageFormatter = new MessageFormat( this.m_oResourceBundle.get( "odlinsert.message.pattern" ) );
                        MessageFormat oMessageFormatter2 = new MessageFormat( this.m_oResourceBundle.get( "odlinsert.subject.pattern" ) );
                        String[] sMessageParams = new String[ 4 ];
                        sMessageParams[ 0 ] = this.m_sJobID;
                        sMessageParams[ 1 ] = oDateFormatter.format( new java.util.GregorianCalendar().getTime() );
                        sMessageParams[ 2 ] = oDateFormatter.format( new java.util.GregorianCalendar().getTime() );
                        sMessageParams[ 3 ] = oTimeFormatter.format( new java.util.GregorianCalendar().getTime() );
                        this.sendMail( sReportFiles, sRecipients, oMessageFormatter.format( sMessageParams ), oMessageFormatter2.format( sMessageParams ) );
                    }
                }
            }
            catch( Exception e )
            {
                // A failure outside the inner blocks ends the loop over schedule rows and makes
                // the method return false.
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error in createJobReports ", e );
                }
                else
                {
                    e.printStackTrace();
                }
                isDone = false;
            }
            finally // Close connections.
            {
                // Each close is guarded on its own, so the connection is returned even if closing
                // the statement or the result set fails.
                try
                {
                    if( oPreparedStatement != null )
                    {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch( Exception eClose )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", eClose );
                    }
                    else
                    {
                        eClose.printStackTrace();
                    }
                }
                try
                {
                    if( oResultSet != null )
                    {
                        oResultSet.close();
                    }
                    oResultSet = null;
                }
                catch( Exception eClose )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", eClose );
                    }
                    else
                    {
                        eClose.printStackTrace();
                    }
                }
                // Close connection.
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
            }
        }
        return isDone;
    }

    /**
     * Closes the given statement, logging any error.
     */
    private void closeStatement( PreparedStatement oStatement )
    {
        // A null statement is ignored and close errors are only logged, so callers can use this
        // inside finally blocks without any risk of an exception escaping.
        try
        {
            if( oStatement != null )
            {
                oStatement.close();
            }
        }
        catch( Exception eClose )
        {
            if( m_oLogger != null )
            {
                m_oLogger.LogThrown( "Error during oPreparedStatement.close ", eClose );
            }
            else
            {
                eClose.printStackTrace();
            }
        }
    }

    /**
     * Creates an xml file.
     */
    private boolean makeFile( Document oDocument, String sFileName, String sOutDir )
    {
        // Set to false when writing the temporary file fails or anything else throws; the rename
        // result does not change it.
        boolean isDone = true;
        try
        {
            XMLOutputter oXMLOutputter = new XMLOutputter();
            // The XMLOutputter is built with no arguments, so it uses its default output format.
            String sXmlOutDoc = oXMLOutputter.outputString( oDocument );

            // remove the encoding declaration
            sXmlOutDoc = sXmlOutDoc.replace( "encoding=\"UTF-8\"", "" );

            // Removing carriage returns, line feeds and tabs puts the whole request on one line;
            // these characters are also removed from element text, such as a report name
            // containing a tab.
            sXmlOutDoc = sXmlOutDoc.replaceAll( "\\r", "" );
            sXmlOutDoc = sXmlOutDoc.replaceAll( "\\n", "" );
            sXmlOutDoc = sXmlOutDoc.replaceAll( "\\t", "" );

            /*
             *  First write a file with a trailing "_" and then rename it, so that
             *  the final file appears only once it is completely written.
             */

            File oFileOut = new File( sOutDir + File.separator + sFileName + "_" );
            // Both handles are kept so that each can be closed in its own finally step.
            Writer oWriterOutput = null;
            FileWriter oFileWriter = null;
            try
            {
                oFileWriter = new FileWriter( oFileOut );
                oWriterOutput = new BufferedWriter( oFileWriter );
                oWriterOutput.write( sXmlOutDoc );
                // The buffer is flushed here, before the writers are closed in the finally block.
                oWriterOutput.flush();
            }
            catch( Exception eWrite )
            {
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error creating xml response file", eWrite );
                }
                else
                {
                    eWrite.printStackTrace();
                }
                isDone = false;
            }
            finally
            {
                try
                {
                    // Close the filewriter
                    if( oFileWriter != null )
                    {
                        // The FileWriter is closed first; the buffered writer's own close runs in
                        // the nested finally so it is attempted even if this close throws.
                        oFileWriter.close();
                    }
                    oFileWriter = null;
                }
                catch( Throwable tFinally )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oFileWriter.close() ", tFinally );
                    }
                    else
                    {
                        tFinally.printStackTrace();
                    }
                }
                finally
                {
                    try
                    {
                        // close the output writer
                        if( oWriterOutput != null )
                        {
                            // This second close also acts on the FileWriter already closed above,
                            // because the buffered writer wraps it.
                            oWriterOutput.close();
                        }
                        oWriterOutput = null;
                    }
                    catch( Throwable tFinally2 )
                    {
                        if( m_oLogger != null )
                        {
                            m_oLogger.LogThrown( "Error during oWriterOutput.close() ", tFinally2 );
                        }
                        else
                        {
                            tFinally2.printStackTrace();
                        }
                    }
                }
            }

            // Delete any existing file with the same filename, then rename the temporary file.
            File oFinalFileOut = new File( sOutDir + File.separator + sFileName );
            // The old final file is removed even when writing the temporary file failed, so no
            // file with the final name is left in that case.
            try
            {
                if( oFinalFileOut.exists() )
                {
                    oFinalFileOut.delete();
                }
            } catch( Exception eDeleteExistingFile )
            {
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error: oFinalFileOut.delete() ", eDeleteExistingFile );
                }
                else
                {
                    eDeleteExistingFile.printStackTrace();
                }
            }

            if( isDone )
            {
                // Renamed only after a successful write; the boolean result of renameTo is not
                // checked.
                oFileOut.renameTo( new File( sOutDir + File.separator + sFileName ) );
            }
        }
        catch( Exception e )
        {
            if( m_oLogger != null )
            {
                m_oLogger.LogThrown( "Error in creating xml files ", e );
            }
            else
            {
                e.printStackTrace();
            }
            isDone = false;
        }
        // Errors are logged and reported through the returned flag, never thrown to the caller.
        return isDone;
    }

    /**
     * Creates a read request for the job times of the given job.
     */
    private boolean createDriverRequest( String sJobId, String sReport )
    {
        // The name carries the current time in milliseconds, e.g. 42_<millis>.xml, so each call
        // creates a new file instead of replacing an earlier one.
        String sFilename = sJobId + "_" + System.currentTimeMillis() + ".xml";
        // The read request goes to the configured input folder, not to the report folder used by
        // makeFile.
        String sInputFolder = this.m_oConfiguration.getInFolder();
        Writer oWriter = null;
        boolean isCreationOk = true;

        try
        {
            File oRequestFile = new File( sInputFolder, sFilename );
            // The request has one QUERY named job_times whose single PARAM is the job ID.
            Element oRootElement = new Element( "FPW_READ_REQUEST" );

            Element oQueryElement = new Element("QUERY");
            oQueryElement.setAttribute( "name", "job_times" );

            Element oParamElement = new Element( "PARAM" );
            oParamElement.setText( sJobId );
            oQueryElement.addContent( oParamElement );

            oRootElement.addContent( oQueryElement );

            Document oDocument = new Document( oRootElement );
            XMLOutputter oXMLOutputter = new XMLOutputter();
            String sXmlOut = oXMLOutputter.outputString( oDocument );
            // Only the declared encoding is changed; line breaks are kept, unlike makeFile, and
            // the file is written directly under its final name with no temporary file.
            sXmlOut = sXmlOut.replace( "encoding=\"UTF-8\"", "encoding=\"ISO-8859-1\"" );

            // Open an output stream to write the xml stringbuffer.
            try
            {
                // FileWriter writes with the platform's default character set.
                oWriter = new BufferedWriter( new FileWriter( oRequestFile ) );
                oWriter.write( sXmlOut );
                oWriter.flush();
            }
            catch (Exception ex)
            {
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "ERROR: ", ex );
                }
                else
                {
                    ex.printStackTrace();
                }
                isCreationOk = false;
            }
            finally
            {
                // Closing the buffered writer also closes the FileWriter it wraps.
                try
                {
                    if( oWriter != null )
                    {
                        oWriter.close();
                    }
                    oWriter = null;
                }
                catch (Throwable t)
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oOutputWriter.close() ", t );
                    }
                    else
                    {
                        t.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            if( m_oLogger != null )
            {
                m_oLogger.LogThrown( "ERROR: ", ex );
            }
            else
            {
                ex.printStackTrace();
            }
            isCreationOk = false;
        }

        // False when building or writing the request failed; the closing path only logs when this
        // is true.
        return isCreationOk;
    }

    /**
     * Sends the report mail with the given attachments.
     */
    private boolean sendMail( String sFileName, String sRecipients, String sText, String sSubject )
    {
        // Returns false if building the properties or sending throws; the exception is logged and
        // not passed on.
        boolean isDone = true;
        try
        {
            Properties oEmailProperties = new Properties();
            oEmailProperties.setProperty( "from", this.m_oNOS2MailConfiguration.getMailFrom() );
            // The recipients string from the schedule row is passed unchanged as the to value.
            oEmailProperties.setProperty( "to", sRecipients );
            oEmailProperties.setProperty( "subject", sSubject );
            oEmailProperties.setProperty( "text", sText );
            // The attachment value is the semicolon-joined PDF path list built by the caller,
            // possibly the empty string.
            oEmailProperties.setProperty( "attachment", sFileName );
            // The SMTP auth setting comes from the mail configuration, as do the sender and
            // credentials.
            oEmailProperties.setProperty( "mail.smtp.auth", this.m_oNOS2MailConfiguration.getAuthentication() );

            // The user and password are set on the shared mail manager right before each send.
            this.m_oMailManager.setSmtpUser( this.m_oNOS2MailConfiguration.getUser() );
            this.m_oMailManager.setSmtpPassword( this.m_oNOS2MailConfiguration.getPassword() );

            if( m_oLogger != null )
            {
                m_oLogger.LogInfo( "Sending job reports to " + sRecipients );
            }

            this.m_oMailManager.send( oEmailProperties );
        }
        catch( Exception e )
        {
            if( m_oLogger != null )
            {
                m_oLogger.LogThrown( "ERROR in sending mail", e );
            }
            else
            {
                e.printStackTrace();
            }
            isDone = false;
        }

        return isDone;
    }

    /**
     * set the job id.
     */
    public void setJobId( String sJobID )
    {
        // Must be called before the thread starts; both request builders compare against this
        // value and use it in every file name.
        this.m_sJobID = sJobID;
    }

    /**
     * Sends an error mail to the configured errors recipients.
     */
    private boolean sendErrorMail()
    {
        // Built like sendMail but sent to the configured error recipients, with a fixed subject, a
        // bundle message text and no attachment.
        boolean isDone = true;
        try
        {
            Properties oEmailProperties = new Properties();
            oEmailProperties.setProperty( "from", this.m_oNOS2MailConfiguration.getMailFrom() );
            String sRecipients = this.m_oNOS2MailConfiguration.getErrorsRecipients();
            oEmailProperties.setProperty( "to", sRecipients );
            oEmailProperties.setProperty( "subject", "Neural Error" );
            // The body is the bundle text under the dotmatrix_message key; the bundle must be
            // loaded for this line to succeed.
            oEmailProperties.setProperty( "text", this.m_oResourceBundle.get( "dotmatrix_message" ) );
            oEmailProperties.setProperty( "mail.smtp.auth", this.m_oNOS2MailConfiguration.getAuthentication() );

            this.m_oMailManager.setSmtpUser( this.m_oNOS2MailConfiguration.getUser() );
            this.m_oMailManager.setSmtpPassword( this.m_oNOS2MailConfiguration.getPassword() );

            if( m_oLogger != null )
            {
                m_oLogger.LogInfo( "Sending Customer Order reports to " + sRecipients );
            }
            // Failures are logged and turned into a false result.
            this.m_oMailManager.send( oEmailProperties );
        }
        catch( Exception e )
        {
            if( m_oLogger != null )
            {
                m_oLogger.LogThrown( "ERROR in sending mail", e );
            }
            else
            {
                e.printStackTrace();
            }
            isDone = false;
        }

        return isDone;
    }

    /**
     * Method to get dotmatrix running state
     */
    private boolean checkDotMatrix()
    {
        // Starts false; set to true when a matching process line is found or when the check itself
        // fails.
        boolean isDotMatrixRunning = false;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader buffeRedreader = null;
        try
        {
            Runtime runtime = Runtime.getRuntime();
            // Runs tasklist through the Windows command interpreter and reads its output line by
            // line.
            String[] cmds = {"cmd", "/c", "tasklist"} ;
            Process oDotMatrixProcess = runtime.exec( cmds );
            inputStream = oDotMatrixProcess.getInputStream();
            inputStreamReader = new InputStreamReader( inputStream );
            buffeRedreader = new BufferedReader( inputStreamReader );

            String sLine;
            while( ( sLine = buffeRedreader.readLine() ) != null )
            {
                // The match is a case-sensitive substring test on each output line, and the scan
                // stops at the first matching line.
                if( sLine.contains( "dotmatrix" ) )
                {
                    isDotMatrixRunning = true;
                    break;
                }
            }

        } catch( Exception e )
        {
            // When the command cannot be run or read, the method reports true.
            e.printStackTrace();
            isDotMatrixRunning = true;
        }
        finally
        {
            try
            {
                if( buffeRedreader != null )
                {
                    // Closing the buffered reader also closes the readers it wraps; the later
                    // closes act on streams that are already closed.
                    buffeRedreader.close();
                    buffeRedreader = null;
                }
                if( inputStreamReader != null )
                {
                    inputStreamReader.close();
                    inputStreamReader = null;
                }
                if( inputStream != null )
                {
                    inputStream.close();
                    inputStream = null;
                }
            }
            catch( Exception e )
            {
                m_oLogger.LogThrown( "ERROR interface stream close ", e );
            }
        }
        return isDotMatrixRunning;
    }
}
