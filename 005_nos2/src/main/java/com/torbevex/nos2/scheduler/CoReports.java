/*
 * Runs one report job as a daemon thread: it checks that a process whose tasklist line contains
 * "dotmatrix" is running, then reads today's schedules from the database. For each accepted
 * schedule it writes one XML report request per configured report into the report folder and mails
 * the expected PDF paths to the schedule's recipients. The creation type selects one of two paths.
 * The closed-order path, makeReportRequest, adds job or customer matching, CE document zipping
 * through makeReportCERequest and a serial-number alert. The open-order path is
 * makeOpenReportRequest. The job id must be set through setJobId before start, since every path
 * builds file names and mail text from it. If the process check finds nothing, an error mail goes
 * to the configured error recipients instead.
 */
package com.torbevex.nos2.scheduler;

import com.torbevex.nos2.CE.DocumentsCreator;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Extends Thread so that start runs the whole job on its own thread. Callers construct it, set the
 * job id, start it, and may call shutdown to end the loop.
 */
public class CoReports extends Thread {
    private String m_sThreadName;
    private Logger m_oLogger;
    private CoreQueryProperties m_oSqlProperties;
    private String m_sLang;
    /**
     * Folder where makeFile writes the XML report requests, taken from the configuration's web-in
     * folder.
     */
    private String m_sReportFolder;
    private String m_sDotMatrixXMLFolder;
    /**
     * Base folder of the generated PDFs, built in the constructor from DOTMATRIX_PDF_DIR. The
     * mailed PDF paths and the CE tickets folders are derived from it.
     */
    private String m_sDotMatrixPDFFolder;
    private Nos2Bundle m_oResourceBundle = null;
    private NOS2MailConfiguration m_oNOS2MailConfiguration;
    private NOS2Configuration m_oConfiguration;
    private DatabaseManager m_oDatabaseManager;
    private MailManager m_oMailManager;
    /**
     * Compared case-insensitively with "co_close" in run: that value selects makeReportRequest,
     * and any other value selects makeOpenReportRequest.
     */
    private String m_sCreationType;
    /**
     * Loop flag of run, cleared by shutdown so the loop ends after the current pass.
     */
    private boolean m_isAlive;
    /**
     * True while run is inside its loop; shutdown waits on it for at most 1250 ms.
     */
    private boolean m_isRunning;
    /**
     * Job id set through setJobId. It must be set before the thread starts, because schedule
     * matching calls methods on it and it forms the XML file names, the PDF folder names and the
     * first mail argument.
     */
    private String m_sJobID;
    /**
     * Monitor registered with the WatchDog for the duration of run and cleared on every pass of
     * the loop.
     */
    private WatchDogMonitor m_oWatchDogMonitor;

    /**
     * Only prepares state: it names and configures the thread, wraps the given logger, fetches the
     * query, mail and general configuration singletons and loads the resource bundle. No database
     * or file work happens until run.
     */
    public CoReports(DatabaseManager oDatabaseManager, MailManager oMailManager, Logger oLogger, String sCreationType) {
        m_isAlive = true;
        m_isRunning = false;

        m_sThreadName = "CoReports";
        setName( m_sThreadName );
        setPriority( Thread.NORM_PRIORITY );
        // As a daemon thread it does not keep the JVM alive when other threads finish.
        setDaemon( true );

        // The thread's own logger is named after the thread and built on the given logger. The
        // null checks elsewhere fall back to printing stack traces.
        m_oLogger = new Logger( m_sThreadName, oLogger );

        m_oSqlProperties = CoreQueryProperties.getInstance();

        //  WATCHDOG MONITOR
        m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );

        /**
         * mail configuration
         */
        m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();

        /**
         * cnfiguration
         */
        m_oConfiguration = NOS2Configuration.getInstance();

        m_oDatabaseManager = oDatabaseManager;
        m_oMailManager = oMailManager;

        m_sReportFolder = m_oConfiguration.getWebInFolder();
        // The PDF folder is DOTMATRIX_PDF_DIR followed by pdf and reports; for example, with the
        // variable set to /dm it becomes /dm/pdf/reports.
        m_sDotMatrixPDFFolder = System.getenv( "DOTMATRIX_PDF_DIR" ) + File.separator + "pdf" + File.separator + "reports";
        m_sDotMatrixXMLFolder = m_oConfiguration.getDotMatrixXmlFolder();

        m_sLang = m_oConfiguration.getLang();
        m_sCreationType = sCreationType;

        // If loading the bundle throws, the error is only logged and m_oResourceBundle keeps its
        // null value.
        try {
            if( m_sLang != null ) {
                m_oResourceBundle = new Nos2Bundle( m_sLang, "neuralRB" );
            }
            else {
                // A missing configured language falls back to "it". That value is also written
                // into the lang attribute of every XML request.
                m_sLang = "it";
                m_oResourceBundle = new Nos2Bundle( m_sLang, "neuralRB" );
            }
        } catch( Exception oException ) {
            if( m_oLogger != null ) {
                m_oLogger.LogThrown( "ERROR in get resourceBoundle ", oException );
            }
            else {
                oException.printStackTrace();
            }
        }
    }

    /**
     * Makes one pass of work: clears the watchdog, checks for the document process, then builds
     * requests of the selected type or sends the error mail. It then calls shutdown itself, so the
     * loop ends. The watchdog registration is undone after the loop.
     */
    @Override
    public void run() {
        if( m_oLogger != null ) {
            m_oLogger.LogInfo( "Starting " + getName() + "..." );
        }

        // Both flags are set again here, so a shutdown call made between construction and start is
        // overridden once the thread runs.
        m_isAlive = true;
        m_isRunning = true;

        /**
         * Set the daemon to active state
         * */
        WatchDog.getInstance().register( m_oWatchDogMonitor );

        // The body ends with a call to shutdown, which clears m_isAlive, so the loop condition is
        // false after the first pass.
        while( m_isAlive ) {
            /**
             * Clear the Watchdog
             */
            m_oWatchDogMonitor.clear();

            // checkDotMatrix returns true when a tasklist line contains "dotmatrix" and also when
            // the check itself throws. Report requests are therefore skipped only when the process
            // list was read and had no such line.
            if( checkDotMatrix() ) {

                if( m_sCreationType.equalsIgnoreCase( "co_close" ) ) {
                    // close co report request
                    makeReportRequest();
                } else {
                    // open co report request
                    makeOpenReportRequest();
                }
            } else {
                m_oLogger.LogError( "DOTMATRIX NON E' ATTIVO!!" );
                // The error mail is sent only when the mail configuration enables error sending;
                // otherwise the missing process is only logged.
                if( m_oNOS2MailConfiguration.isSendErrors() ) {
                    sendErrorMail();
                }
            }

            // the job runs only once, so that its mails are sent only once
            this.shutdown();

            // Shutdown has already returned at this point; because it was called from this same
            // thread while m_isRunning was still true, it waited up to its 1250 ms limit before
            // returning.
            try {
                sleep( 250 );
            }
            catch( Exception oException ) {
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error: ", oException );
                }
                else {
                    oException.printStackTrace();
                }
            }
        }

        // m_isRunning is cleared before unregistering, so a shutdown call waiting on another
        // thread stops waiting.
        try {
            m_isRunning = false;

            /**
             * Unregister the thread
             * */
            WatchDog.getInstance().unregister( m_oWatchDogMonitor );

            m_oWatchDogMonitor = null;
        }
        catch( Exception oException ) {
            if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error: ", oException );
            }
            else {
                oException.printStackTrace();
            }
        } finally {
            if( m_oLogger != null ) {
                m_oLogger.LogInfo( getName() + " is off" );
            }
        }
    }

    /**
     * Clears m_isAlive and then waits in 250 ms steps while m_isRunning is true, giving up once
     * 1250 ms have passed. For a call at time T, the checks fall at about T, T+250, T+500, T+750,
     * T+1000, and the loop breaks at the first check at or after T+1250. Any Throwable, including
     * an interrupted sleep, is logged and swallowed.
     */
    public void shutdown() {
        try {
            if( m_oLogger != null ) {
                m_oLogger.LogInfo( "Shutting down " + getName() + "..." );
            }

            m_isAlive = false;
            long lDisableTime = System.currentTimeMillis();

            while( m_isRunning ) {
                long lCurrentTime = System.currentTimeMillis();
                // lDisableTime > lCurrentTime catches a system clock set back during the wait.
                // Without it, the elapsed time could stay below 1250 ms and the wait would
                // continue.
                if( ( lDisableTime > lCurrentTime ) || ( ( lCurrentTime - lDisableTime ) >= 1250 ) ) {
                    break;
                }

                sleep( 250 );
            }
        }
        catch( Throwable eExit ) {
            if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error: ", eExit );
            }
            else {
                eExit.printStackTrace();
            }
        }
    }

    /**
     * Processes today's closed-order schedules on one connection. Each row is matched against the
     * job id, its old PDF folder is removed, one XML request per report is written, CE documents
     * are handed to makeReportCERequest, and the expected PDF paths are mailed. Errors inside one
     * schedule are logged and the loop moves on. Only an error outside those inner blocks sets the
     * result to false. Otherwise the result is the return value of the last makeFile call.
     */
    public boolean makeReportRequest() {
        boolean isDone = true;

        PreparedStatement oPreparedStatement = null;
        PreparedStatement oPreparedStatement1 = null;
        ResultSet oResultSet = null;
        Connection oConnection;

        // Without a connection nothing is done and true is returned.
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
            try {
                String sReportFiles = "";

                String sSqlQuery = m_oSqlProperties.getProperty( "select_co_scheduling" );

                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                java.util.Date today = new java.util.Date();
                // The schedule query's single parameter is today's date, as a java.sql.Date built
                // from the current time.
                Date curdate = new Date( today.getTime() );

                oPreparedStatement.setDate( 1, curdate );

                oResultSet = oPreparedStatement.executeQuery();

                // Each row is one schedule; its id keys the report lookups and its recipients
                // column addresses the mail.
                while( oResultSet.next() ) {
                    String sScheduledItemId = oResultSet.getString( "id" );
                    String sCustomer = oResultSet.getString( "customer_id" );
                    String sJobId = oResultSet.getString( "job_id" );
                    String sRecipients = oResultSet.getString( "recipients" );
                    sReportFiles = ""; // the attachments of this schedule only

                    // A schedule is accepted in three cases. First, its job_id equals m_sJobID
                    // ignoring case. Second, it has no job_id, but the orders that
                    // get_co_by_customer returns for its customer include m_sJobID. Third, it has
                    // neither, in which case it applies to any job. For example, with m_sJobID
                    // "J7", a row with job_id "j7" is accepted and one with job_id "J8" is
                    // rejected without the customer being consulted.
                    boolean isJobOk = true;

                    if( ( sJobId != null ) && ( !sJobId.equals( "" ) ) ) {
                        if( !( m_sJobID.equalsIgnoreCase( sJobId ) ) ) {
                            isJobOk = false;
                        }
                    } else if( ( sCustomer != null ) && !( sCustomer.equals( "" ) ) ) {
                        ResultSet oResultSet1 = null;
                        boolean isJobinSet = false;
                        try {
                            sSqlQuery = m_oSqlProperties.getProperty( "get_co_by_customer" );
                            // The shared second statement is closed before each re-prepare; per
                            // JDBC this also closes any result set still open on it.
                            if( oPreparedStatement1 != null ) oPreparedStatement1.close();
                            oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );

                            oPreparedStatement1.setString( 1, sCustomer );
                            oResultSet1 = oPreparedStatement1.executeQuery();
                            // The scan stops at the first customer order id that equals the job
                            // id. An exception in this lookup leaves isJobinSet false, so the
                            // schedule is rejected.
                            while( oResultSet1.next() ) {
                                if( oResultSet1.getString( "id" ).equalsIgnoreCase( m_sJobID ) ) {
                                    isJobinSet = true;
                                    break;
                                }
                            }
                        } catch( Exception oException ) {
                            if( m_oLogger != null ) {
                                m_oLogger.LogThrown( "Error: ", oException );
                            } else {
                                oException.printStackTrace();
                            }
                        } finally {
                            try {
                                if( oResultSet1 != null ) {
                                    oResultSet1.close();
                                }

                                oResultSet1 = null;
                            } catch( Exception e ) {
                                if( m_oLogger != null ) {
                                    m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if( !( isJobinSet ) ) {
                            isJobOk = false;
                        }

                    }
                    if( isJobOk ) {
                        int iNumReports = 0;
                        boolean checkMatriculation = false;
                        ResultSet oResultSet1 = null;
                        try {
                            // delete old pdf reports
                            String sReportDir = m_sDotMatrixPDFFolder + File.separator + m_sJobID + "_reports";
                            // Removing the <job>_reports folder first keeps PDFs from earlier runs
                            // out of the folder whose paths are mailed below. Only the entries
                            // directly inside are deleted, then the folder itself.
                            File oReportDir = new File( sReportDir );
                            if( oReportDir.exists() ) {
                                File[] oReportFiles = oReportDir.listFiles();
                                for( int i = 0; i < oReportFiles.length; i++ ) {
                                    File oReportFile = oReportFiles[ i ];
                                    oReportFile.delete();
                                }
                                oReportDir.delete();
                            }

                            sSqlQuery = m_oSqlProperties.getProperty( "get_scheduled_item_co_reports_num" );
                            if( oPreparedStatement1 != null ) oPreparedStatement1.close();
                            oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );

                            oPreparedStatement1.setString( 1, sScheduledItemId );

                            oResultSet1 = oPreparedStatement1.executeQuery();

                            // The count query is read row by row and the last row wins. No rows
                            // leaves the count at zero, which skips the report listing.
                            while( oResultSet1.next() ) {
                                iNumReports = oResultSet1.getInt( 1 );
                            }

                            if( iNumReports != 0 ) {
                                sSqlQuery = m_oSqlProperties.getProperty( "get_scheduled_item_reports" );
                                if( oPreparedStatement1 != null ) oPreparedStatement1.close();
                                oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );

                                oPreparedStatement1.setString( 1, sScheduledItemId );

                                oResultSet1 = oPreparedStatement1.executeQuery();

                                // One XML request is written per report row. The loop also builds
                                // the semicolon-separated attachment list from the PDF each
                                // request is expected to produce.
                                while( oResultSet1.next() ) {
                                    String sReportName = oResultSet1.getString( "report_id" );
                                    // The "ce_documents" report (in any case) is not sent as XML:
                                    // makeReportCERequest creates, zips and mails those documents
                                    // on its own, and the count is lowered so later requests and
                                    // the mail check leave it out. Rows read before it still carry
                                    // the higher count; for example, three reports with
                                    // ce_documents last give num_pdf 3 on the first two.
                                    if( sReportName.equalsIgnoreCase( "ce_documents" ) ) {
                                        // create documents
                                        makeReportCERequest( sRecipients );
                                        iNumReports--;
                                        continue;
                                    }

                                    // A report name ending in "serial_numbers", in any case, turns
                                    // on the non-matriculated structures check before mailing.
                                    if( sReportName.toLowerCase().endsWith( "serial_numbers" ) ) {
                                        checkMatriculation = true;
                                    }

                                    // The request has a NOS2_REPORT_REQUEST root with lang, pdf
                                    // and num_pdf attributes and one REPORT child. That child
                                    // holds TYPE "co", PERIOD "day" and the job id in all three
                                    // PARAM elements.
                                    Element oRootElement = new Element( "NOS2_REPORT_REQUEST" );
                                    oRootElement.setAttribute( "lang", m_sLang );
                                    oRootElement.setAttribute( "pdf", "create" );
                                    oRootElement.setAttribute( "num_pdf", String.valueOf( iNumReports ) );

                                    Element oReportElement = new Element( "REPORT" );
                                    oReportElement.setAttribute( "name", sReportName );

                                    Element oTypeElement = new Element( "TYPE" ).setText( "co" );

                                    oReportElement.addContent( oTypeElement );

                                    Element oPeriodElement = new Element( "PERIOD" ).setText( "day" );

                                    oReportElement.addContent( oPeriodElement );

                                    Element oParam1Element = new Element( "PARAM_1" ).setText( m_sJobID );

                                    oReportElement.addContent( oParam1Element );

                                    Element oParam2Element = new Element( "PARAM_2" ).setText( m_sJobID );

                                    oReportElement.addContent( oParam2Element );

                                    Element oParam3Element = new Element( "PARAM_3" ).setText( m_sJobID );

                                    oReportElement.addContent( oParam3Element );

                                    // setContent replaces the root's content, so the root holds
                                    // exactly this REPORT element.
                                    oRootElement.setContent( oReportElement );

                                    Document oDocument = new Document( oRootElement );

                                    // The XML name is <job>_<report>.xml; for example, job J7 with
                                    // report orders gives J7_orders.xml, and the expected PDF is
                                    // <PDF folder>/J7_reports/J7_orders.pdf.
                                    String sFileName = m_sJobID + "_" + sReportName + ".xml";

                                    isDone = this.makeFile( oDocument, sFileName, m_sReportFolder );

                                    // Cutting at the last dot gives the base name, so
                                    // J7_orders.xml becomes J7_orders.
                                    String sPdfFilename = sFileName.substring( 0, sFileName.lastIndexOf( "." ) );
                                    // get pdf file names
                                    String sPdfFile = sReportDir + File.separator + sPdfFilename + ".pdf";
                                    // Paths are joined with ";" without a leading separator, so
                                    // after two reports the value reads like a.pdf;b.pdf.
                                    sReportFiles = ( sReportFiles + ( sReportFiles.equalsIgnoreCase( "" ) ? "" : ";" ) + sPdfFile );
                                    if( m_oLogger != null ) {
                                        m_oLogger.LogDebug( "Customer Order reports request correctly created" );
                                    }
                                } // getting reports

                            }
                        } catch( Exception oException ) {
                            if( m_oLogger != null ) {
                                m_oLogger.LogThrown( "Error: ", oException );
                            } else {
                                oException.printStackTrace();
                            }
                        } finally {
                            try {
                                if( oResultSet1 != null ) {
                                    oResultSet1.close();
                                }

                                oResultSet1 = null;
                            } catch( Exception e ) {
                                if( m_oLogger != null ) {
                                    m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Mail is sent only when recipients is non-empty and at least one non-CE
                        // report remains. A schedule whose only report is ce_documents ends with a
                        // count of zero and skips this mail.
                        if( !sRecipients.equalsIgnoreCase( "" ) ) {
                            if( iNumReports == 0 ) // no reports for the schedule
                            {
                                continue;
                            }

                            // getting un matriculated structures
                            int iNonMatriculatedItems = 0;
                            // The non-matriculated count is read only when a serial_numbers report
                            // was requested. Otherwise it stays zero and no alert is added.
                            if( checkMatriculation ) {
                                try {
                                    sSqlQuery = m_oSqlProperties.getProperty( "get_non_matriculated_structures" );
                                    if( oPreparedStatement1 != null ) oPreparedStatement1.close();
                                    oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );

                                    oPreparedStatement1.setString( 1, m_sJobID );

                                    oResultSet1 = oPreparedStatement1.executeQuery();

                                    // Only the first column of the first row is used as the count.
                                    if( oResultSet1.next() ) {
                                        iNonMatriculatedItems = oResultSet1.getInt( 1 );
                                    }
                                } catch( Exception oException ) {
                                    if( m_oLogger != null ) {
                                        m_oLogger.LogThrown( "Error: ", oException );
                                    } else {
                                        oException.printStackTrace();
                                    }
                                } finally {
                                    try {
                                        if( oResultSet1 != null ) {
                                            oResultSet1.close();
                                        }

                                        oResultSet1 = null;
                                    } catch( Exception e ) {
                                        if( m_oLogger != null ) {
                                            m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                                        } else {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Date and time come from the current clock, formatted as dd-MM-yyyy
                            // and HH:mm.
                            SimpleDateFormat oDateFormatter = new SimpleDateFormat( "dd-MM-yyyy" );
                            SimpleDateFormat oTimeFormatter = new SimpleDateFormat( "HH:mm" );
                            // Body and subject patterns come from the resource bundle. The alert
                            // pattern is loaded only when non-matriculated structures exist.
                            MessageFormat oMessageFormatter = new MessageFormat( m_oResourceBundle.get( "odlcatcherCO.message.pattern" ) );
                            MessageFormat oMessageFormatter2 = new MessageFormat( m_oResourceBundle.get( "odlcatcherCO.subject.pattern" ) );
                            MessageFormat oMessageFormatter3 = null;
                            if( iNonMatriculatedItems != 0 ) {
                                oMessageFormatter3 = new MessageFormat( m_oResourceBundle.get( "odlcatcherCO.message_alert.pattern" ) );
                            }
                            // Pattern arguments: {0} is the job id, {1} and {2} both hold today's
                            // date, and {3} holds the current time.
                            String[] sMessageParams = new String[ 4 ];

                            // job id and today's date/time
                            sMessageParams[ 0 ] = m_sJobID;
                            sMessageParams[ 1 ] = oDateFormatter.format( new GregorianCalendar().getTime() );
                            sMessageParams[ 2 ] = oDateFormatter.format( new GregorianCalendar().getTime() );
                            sMessageParams[ 3 ] = oTimeFormatter.format( new GregorianCalendar().getTime() );
                            // With an alert, the formatted alert text is appended to the body. The
                            // subject gets " - " plus the raw alert subject entry, which is not
                            // formatted with the arguments; for example, a subject "CO J7" becomes
                            // "CO J7 - " followed by that entry.
                            sendMail( sReportFiles, sRecipients,
                                    oMessageFormatter.format( sMessageParams )
                                            + ( ( oMessageFormatter3 != null ) ? oMessageFormatter3.format( sMessageParams ) : "" ),
                                    oMessageFormatter2.format( sMessageParams )
                                            + ( ( oMessageFormatter3 != null ) ? ( " - " + m_oResourceBundle.get( "odlcatcherCO.subject_alert.pattern" ) ) : "" ) );

                        }
                    }
                }
            } catch( Exception oException ) {
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error in createJobReports ", oException );
                } else {
                    oException.printStackTrace();
                }

                // Only exceptions outside the per-schedule try blocks reach here, such as a
                // failure of the schedule query or of building the mail text.
                isDone = false;
            } finally {
                // The outer statement, the shared second statement, the schedule result set and
                // the connection are closed in separate try blocks, so one failing close does not
                // stop the others. The connection goes back through the database manager.
                try {
                    if( oPreparedStatement != null ) {
                        oPreparedStatement.close();
                    }
                    if( oPreparedStatement1 != null ) oPreparedStatement1.close();

                    oPreparedStatement = null;
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    } else {
                        e.printStackTrace();
                    }
                }

                try {
                    if( oResultSet != null ) {
                        oResultSet.close();
                    }

                    oResultSet = null;
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    } else {
                        e.printStackTrace();
                    }
                }

                try {
                    m_oDatabaseManager.closeConnection( oConnection );
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        }

        return ( isDone );
    }

    /**
     * Starts CE document creation for the job, waits for its output folder, zips that folder and
     * mails the zip to the given recipients. The watched folders sit under the parent of the PDF
     * folder: tickets/job/<job id> on success and tickets/job/<job id>_error on failure. The
     * result is false only if an exception escapes the inner blocks.
     */
    public boolean makeReportCERequest( String sRecipients ) {
        boolean isDone = true;

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Connection oConnection;

        // Without a connection nothing is started and true is returned.
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
            try {
                File[] oReportCEFiles = null;
                File oPdfDir = null;
                try {
                    // The creator receives the manager, logger and PDF folder. After start
                    // returns, its outcome is detected only through the folders on disk.
                    DocumentsCreator oDocumentsCreator = new DocumentsCreator( m_oDatabaseManager, m_oLogger, m_sDotMatrixPDFFolder, true );
                    oDocumentsCreator.setJobId( m_sJobID );
                    oDocumentsCreator.start();
                    oPdfDir = new File( new File( m_sDotMatrixPDFFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" + File.separator + m_sJobID );
                    // folder created when document creation fails
                    File oPdfDirError = new File( new File( m_sDotMatrixPDFFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" + File.separator + m_sJobID + "_error" );
                    // Polls every 100 ms until either folder exists. The only other exit is an
                    // exception, such as an interrupted sleep, which is caught below.
                    while( !( oPdfDir.exists() ) && !( oPdfDirError.exists() ) ) {
                        Thread.sleep( 100 );
                    }
                    // On success the folder's file list is kept as the signal to zip. On failure
                    // the _error folder is deleted, which File.delete does only for an empty
                    // folder, and nothing is mailed.
                    if( oPdfDir.exists() ) {
                        oReportCEFiles = oPdfDir.listFiles();
                    } else if( oPdfDirError.exists() ) {
                        oPdfDirError.delete();
                    }
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error: ", e );
                    } else {
                        e.printStackTrace();
                    }
                }
                // The mail goes out only with non-empty recipients, a listed success folder and a
                // non-null zip file. It uses the CE patterns with the same four arguments as the
                // CO mail.
                if( !sRecipients.equalsIgnoreCase( "" ) ) {
                    SimpleDateFormat oDateFormatter = new SimpleDateFormat( "dd-MM-yyyy" );
                    SimpleDateFormat oTimeFormatter = new SimpleDateFormat( "HH:mm" );
                    MessageFormat oMessageFormatter = new MessageFormat( m_oResourceBundle.get( "odlcatcherCE.message.pattern" ) );
                    MessageFormat oMessageFormatter2 = new MessageFormat( m_oResourceBundle.get( "odlcatcherCE.subject.pattern" ) );
                    String[] sMessageParams = new String[ 4 ];

                    // job id and today's date/time
                    sMessageParams[ 0 ] = m_sJobID;
                    sMessageParams[ 1 ] = oDateFormatter.format( new GregorianCalendar().getTime() );
                    sMessageParams[ 2 ] = oDateFormatter.format( new GregorianCalendar().getTime() );
                    sMessageParams[ 3 ] = oTimeFormatter.format( new GregorianCalendar().getTime() );

                    if( oReportCEFiles != null ) {
                        // zip file
                        File oZipFile = zipDirectory( oPdfDir );
                        if( oZipFile != null ) {
                            sendMail( oZipFile.getAbsolutePath(), sRecipients,
                                    oMessageFormatter.format( sMessageParams ),
                                    oMessageFormatter2.format( sMessageParams )
                            );
                        }
                    }
                }
            } catch( Exception oException ) {
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error in makeReportCERequest ", oException );
                } else {
                    oException.printStackTrace();
                }

                isDone = false;
            } finally {
                try {
                    if( oPreparedStatement != null ) {
                        oPreparedStatement.close();
                    }

                    oPreparedStatement = null;
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    } else {
                        e.printStackTrace();
                    }
                }

                try {
                    if( oResultSet != null ) {
                        oResultSet.close();
                    }

                    oResultSet = null;
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    } else {
                        e.printStackTrace();
                    }
                }

                try {
                    m_oDatabaseManager.closeConnection( oConnection );
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        }

        return ( isDone );
    }

    /**
     * Open-order path: for each schedule that select_co_scheduling_open returns for today's date,
     * writes one co_open XML request per report and mails the expected PDF paths. There is no job
     * or customer matching and no CE or serial-number handling. The PDFs are expected in <PDF
     * folder>/<job>_openCO, and that folder is not cleared beforehand.
     */
    public boolean makeOpenReportRequest() {
        boolean isDone = true;

        PreparedStatement oPreparedStatement = null;
        PreparedStatement oPreparedStatement1 = null;
        ResultSet oResultSet = null;
        Connection oConnection;

        // Without a connection nothing is done and true is returned.
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
            try {
                String sReportFiles = "";

                String sSqlQuery = m_oSqlProperties.getProperty( "select_co_scheduling_open" );

                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                java.util.Date today = new java.util.Date();
                Date curdate = new Date( today.getTime() );

                oPreparedStatement.setDate( 1, curdate );

                oResultSet = oPreparedStatement.executeQuery();

                while( oResultSet.next() ) {
                    String sScheduledItemId = oResultSet.getString( "id" );
                    String sRecipients = oResultSet.getString( "recipients" );
                    sReportFiles = ""; // the attachments of this schedule only

                    int iNumReports = 0;

                    ResultSet oResultSet1 = null;

                    try {
                        sSqlQuery = m_oSqlProperties.getProperty( "get_scheduled_item_reports_num" );
                        if( oPreparedStatement1 != null ) oPreparedStatement1.close();
                        oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );

                        oPreparedStatement1.setString( 1, sScheduledItemId );

                        oResultSet1 = oPreparedStatement1.executeQuery();

                        // As in the closed path, the last row of the count query gives the number,
                        // which also becomes num_pdf of every request.
                        while( oResultSet1.next() ) {
                            iNumReports = oResultSet1.getInt( 1 );
                        }

                        if( iNumReports != 0 ) {
                            sSqlQuery = m_oSqlProperties.getProperty( "get_scheduled_item_reports" );
                            if( oPreparedStatement1 != null ) oPreparedStatement1.close();
                            oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );

                            oPreparedStatement1.setString( 1, sScheduledItemId );

                            oResultSet1 = oPreparedStatement1.executeQuery();

                            while( oResultSet1.next() ) {
                                String sReportName = oResultSet1.getString( "report_id" );

                                Element oRootElement = new Element( "NOS2_REPORT_REQUEST" );
                                oRootElement.setAttribute( "lang", m_sLang );
                                oRootElement.setAttribute( "pdf", "create" );
                                oRootElement.setAttribute( "num_pdf", String.valueOf( iNumReports ) );

                                Element oReportElement = new Element( "REPORT" );
                                oReportElement.setAttribute( "name", sReportName );

                                // The request layout is the same as in the closed path, except
                                // that TYPE is "co_open".
                                Element oTypeElement = new Element( "TYPE" ).setText( "co_open" );

                                oReportElement.addContent( oTypeElement );

                                Element oPeriodElement = new Element( "PERIOD" ).setText( "day" );

                                oReportElement.addContent( oPeriodElement );

                                Element oParam1Element = new Element( "PARAM_1" ).setText( m_sJobID );

                                oReportElement.addContent( oParam1Element );

                                Element oParam2Element = new Element( "PARAM_2" ).setText( m_sJobID );

                                oReportElement.addContent( oParam2Element );

                                Element oParam3Element = new Element( "PARAM_3" ).setText( m_sJobID );

                                oReportElement.addContent( oParam3Element );

                                oRootElement.setContent( oReportElement );

                                Document oDocument = new Document( oRootElement );

                                String sFileName = m_sJobID + "_" + sReportName + ".xml";
                                isDone = this.makeFile( oDocument, sFileName, m_sReportFolder );

                                String sPdfFilename = sFileName.substring( 0, sFileName.lastIndexOf( "." ) );
                                // get pdf file names
                                String sPdfFile = m_sDotMatrixPDFFolder + File.separator
                                        + m_sJobID + "_openCO" + File.separator + sPdfFilename + ".pdf";
                                // For example, job J7 with reports a and b yields <PDF
                                // folder>/J7_openCO/J7_a.pdf;<PDF folder>/J7_openCO/J7_b.pdf.
                                sReportFiles = ( sReportFiles + ( sReportFiles.equalsIgnoreCase( "" ) ? "" : ";" )
                                        + sPdfFile );

                                if( m_oLogger != null ) {
                                    m_oLogger.LogDebug( "Customer Order reports request correctly created" );
                                }
                            }
                        }
                    } catch( Exception oException ) {
                        if( m_oLogger != null ) {
                            m_oLogger.LogThrown( "Error: ", oException );
                        } else {
                            oException.printStackTrace();
                        }
                    } finally {
                        try {
                            if( oResultSet1 != null ) {
                                oResultSet1.close();
                            }

                            oResultSet1 = null;
                        } catch( Exception e ) {
                            if( m_oLogger != null ) {
                                m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                            } else {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The mail is sent whenever recipients is non-empty, even if no reports were
                    // found or the listing failed. In that case the attachment value is an empty
                    // string.
                    if( !sRecipients.equalsIgnoreCase( "" ) ) {
                        SimpleDateFormat oDateFormatter = new SimpleDateFormat( "dd-MM-yyyy" );
                        SimpleDateFormat oTimeFormatter = new SimpleDateFormat( "HH:mm" );
                        MessageFormat oMessageFormatter = new MessageFormat( m_oResourceBundle.get( "odlinsert.message.pattern" ) );
                        MessageFormat oMessageFormatter2 = new MessageFormat( m_oResourceBundle.get( "odlinsert.subject.pattern" ) );
                        String[] sMessageParams = new String[ 4 ];

                        // job id and today's date/time
                        sMessageParams[ 0 ] = m_sJobID;
                        sMessageParams[ 1 ] = oDateFormatter.format( new GregorianCalendar().getTime() );
                        sMessageParams[ 2 ] = oDateFormatter.format( new GregorianCalendar().getTime() );
                        sMessageParams[ 3 ] = oTimeFormatter.format( new GregorianCalendar().getTime() );
                        sendMail( sReportFiles, sRecipients,
                                oMessageFormatter.format( sMessageParams ),
                                oMessageFormatter2.format( sMessageParams )
                        );
                    }

                }
            } catch( Exception oException ) {
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error in createCoReports ", oException );
                } else {
                    oException.printStackTrace();
                }

                isDone = false;
            } finally {
                try {
                    if( oPreparedStatement != null ) {
                        oPreparedStatement.close();
                    }
                    if( oPreparedStatement1 != null ) oPreparedStatement1.close();

                    oPreparedStatement = null;
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    } else {
                        e.printStackTrace();
                    }
                }

                try {
                    if( oResultSet != null ) {
                        oResultSet.close();
                    }

                    oResultSet = null;
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    } else {
                        e.printStackTrace();
                    }
                }

                try {
                    m_oDatabaseManager.closeConnection( oConnection );
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        }

        return ( isDone );
    }

    /**
     * Serialises the document with JDOM, strips the encoding declaration and all carriage returns,
     * line feeds and tabs, and writes the result to <name>_. It then renames that file to the
     * final name, so the final name appears only after the content has been written. Returns false
     * only when writing the temporary file fails.
     */
    private boolean makeFile( Document oDocument, String sFileName, String sOutDir ) {
        boolean isDone = true;

        try {

            XMLOutputter oXMLOutputter = new XMLOutputter();
            // JDOM's default output starts with <?xml version="1.0" encoding="UTF-8"?>; after the
            // replace below it reads <?xml version="1.0" ?>.
            String sXmlOutDoc = oXMLOutputter.outputString( oDocument );
            // remove encoding UTF-8
            sXmlOutDoc = sXmlOutDoc.replace( "encoding=\"UTF-8\"", "" );
            // Removing \r, \n and \t (as regex escapes) puts the whole document on one line. Any
            // of these characters inside text values are removed as well.
            sXmlOutDoc = sXmlOutDoc.replaceAll( "\\r", "" );
            sXmlOutDoc = sXmlOutDoc.replaceAll( "\\n", "" );
            sXmlOutDoc = sXmlOutDoc.replaceAll( "\\t", "" );
            // The temporary name only adds an underscore, for example J7_orders.xml_.
            File oFileOut = new File( sOutDir + File.separator + sFileName + "_" );
            Writer oWriterOutput = null;
            FileWriter oFileWriter = null;
            try {
                oFileWriter = new FileWriter( oFileOut );
                oWriterOutput = new BufferedWriter( oFileWriter );
                oWriterOutput.write( sXmlOutDoc );
                // Flushing here pushes the buffered text into the FileWriter before the finally
                // block, which closes the FileWriter before the BufferedWriter that wraps it.
                oWriterOutput.flush();
            } catch( Exception oException ) {
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error creating xml response file", oException );
                } else {
                    oException.printStackTrace();
                }
                isDone = false;
            } // end catch
            finally {
                try {
                    if( oFileWriter != null ) {
                        oFileWriter.close();
                    }
                    oFileWriter = null;
                } catch( Throwable t ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oFileWriter.close() ", t );
                    } else {
                        t.printStackTrace();
                    }
                }
                try {
                    if( oWriterOutput != null ) {
                        oWriterOutput.close();
                    }
                    oWriterOutput = null;
                } catch( Throwable t ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oWriterOutput.close() ", t );
                    } else {
                        t.printStackTrace();
                    }
                }
            } // end finally
            // An existing final file is deleted first, since File.renameTo may fail when the
            // target already exists.
            File oFinalFileOut = new File( sOutDir + File.separator + sFileName );
            try {
                if( oFinalFileOut.exists() ) {
                    // remove old file
                    oFinalFileOut.delete();
                }
            } catch( Exception e1 ) {
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error: oFinalFileOut.delete() ", e1 );
                } else {
                    e1.printStackTrace();
                }
            }
            // The temporary file is removed if the write failed or the rename did not succeed.
            if( !isDone || !oFileOut.renameTo( oFinalFileOut ) ) {
                oFileOut.delete();
            }
        } catch( Exception e ) {
            if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error in creating xml files ", e );
            } else {
                e.printStackTrace();
            }
        }

        return ( isDone );
    }

    /**
     * Builds a property set with sender, recipients, subject, text and attachment, sets the SMTP
     * credentials on the shared mail manager and hands the properties to its send method.
     * Exceptions are logged and not rethrown, so the calling loops go on with the next schedule.
     */
    private boolean sendMail( String sFileName, String sRecipients, String sText, String sSubject ) {
        boolean isDone = true;

        try {
            Properties oEmailProperties = new Properties();

            oEmailProperties.setProperty( "from", m_oNOS2MailConfiguration.getMailFrom() );
            oEmailProperties.setProperty( "to", sRecipients );
            oEmailProperties.setProperty( "subject", sSubject );
            oEmailProperties.setProperty( "text", sText );
            // sFileName carries either the semicolon-joined PDF list or a single zip path and is
            // passed unchanged; how it is read is up to the mail manager.
            oEmailProperties.setProperty( "attachment", sFileName );
            oEmailProperties.setProperty( "mail.smtp.auth", m_oNOS2MailConfiguration.getAuthentication() );
            // Credentials are set on the shared MailManager right before each send, from the mail
            // configuration.
            m_oMailManager.setSmtpUser( m_oNOS2MailConfiguration.getUser() );
            m_oMailManager.setSmtpPassword( m_oNOS2MailConfiguration.getPassword() );

            if( m_oLogger != null ) {
                m_oLogger.LogInfo( "Sending Customer Order reports to " + sRecipients );
            }

            m_oMailManager.send( oEmailProperties );
        } catch( Exception e ) {
            if( m_oLogger != null ) {
                m_oLogger.LogThrown( "ERROR in sending mail", e );
            } else {
                e.printStackTrace();
            }
        }

        return ( isDone );
    }

    /**
     * Sends the fixed "Neural Error" subject and the bundle's dotmatrix_message text, with no
     * attachment, to the configured error recipients. Returns false if building or sending the
     * mail throws.
     */
    private boolean sendErrorMail() {
        boolean isDone = true;

        try {
            Properties oEmailProperties = new Properties();

            oEmailProperties.setProperty( "from", m_oNOS2MailConfiguration.getMailFrom() );
            String sRecipients = m_oNOS2MailConfiguration.getErrorsRecipients();
            oEmailProperties.setProperty( "to", sRecipients );
            oEmailProperties.setProperty( "subject", "Neural Error" );
            oEmailProperties.setProperty( "text", m_oResourceBundle.get( "dotmatrix_message" ) );
            oEmailProperties.setProperty( "mail.smtp.auth", m_oNOS2MailConfiguration.getAuthentication() );
            m_oMailManager.setSmtpUser( m_oNOS2MailConfiguration.getUser() );
            m_oMailManager.setSmtpPassword( m_oNOS2MailConfiguration.getPassword() );

            if( m_oLogger != null ) {
                m_oLogger.LogInfo( "Sending Customer Order reports to " + sRecipients );
            }

            m_oMailManager.send( oEmailProperties );
        } catch( Exception e ) {
            if( m_oLogger != null ) {
                m_oLogger.LogThrown( "ERROR in sending mail", e );
            } else {
                e.printStackTrace();
            }

            isDone = false;
        }

        return ( isDone );
    }

    /**
     * Must be called before start, because every request path in run reads m_sJobID.
     */
    public void setJobId( String sJobID ) {
        m_sJobID = sJobID;
    }

    /**
     * Zips the files of the given folder into a sibling "<folder>.zip" file
     */
    private File zipDirectory( File dir ) {
        // The zip is written beside the folder, so .../tickets/job/J7 becomes
        // .../tickets/job/J7.zip, and that File is returned. It is assigned before any stream
        // opens, so it is also returned after an IOException has been printed.
        File oZipFile = null;
        try {
            // create byte buffer
            byte[] buffer = new byte[ 1024 ];

            oZipFile = new File( dir.getParentFile().getAbsolutePath(), dir.getName() + ".zip" );

            FileOutputStream fos = new FileOutputStream( dir.getParentFile().getAbsolutePath() + File.separator + dir.getName() + ".zip" );

            ZipOutputStream zos = new ZipOutputStream( fos );

            // Only the direct entries of the folder are zipped. Each entry name is the absolute
            // path minus the folder path and one separator; for example, .../J7/a.pdf gives a.pdf.
            File[] files = dir.listFiles();
            for( int i = 0; i < files.length; i++ ) {
                String filePath = files[ i ].getAbsolutePath();
                System.out.println( " Zipping " + filePath );
                ZipEntry ze = new ZipEntry( filePath.substring( dir.getAbsolutePath().length() + 1, filePath.length() ) );
                zos.putNextEntry( ze );
                FileInputStream fis = new FileInputStream( filePath );

                int len;
                // Copies each file in 1024-byte chunks until read reports the end of the stream.
                while( ( len = fis.read( buffer ) ) > 0 ) {
                    zos.write( buffer, 0, len );
                }

                // Each entry is closed before the next putNextEntry. Closing zos writes the
                // archive's central directory and also closes fos, so the later fos.close has
                // nothing left to release.
                zos.closeEntry();
                fis.close();
            }
            zos.close();
            fos.close();
        } catch( IOException ex ) {
            ex.printStackTrace();
        }
        return ( oZipFile );
    }

    /**
     * Verifica se dotmatrix è attivo in background
     */
    private boolean checkDotMatrix() {
        // Runs the Windows tasklist command through cmd /c and scans its output line by line for
        // the text "dotmatrix". The match is case-sensitive and may occur anywhere in a line; the
        // scan stops at the first hit.
        boolean isDotMatrixRunning = false;

        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            Runtime rt = Runtime.getRuntime();
            String[] cmds = { "cmd", "/c", "tasklist" };
            Process oDotMatrixProcess = rt.exec( cmds );
            is = oDotMatrixProcess.getInputStream();
            isr = new InputStreamReader( is );
            br = new BufferedReader( isr );

            String sLine;

            while( ( sLine = br.readLine() ) != null ) {
                if( sLine.contains( "dotmatrix" ) ) {
                    isDotMatrixRunning = true;
                    break;
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
            // A failure to run or read the command counts as running, so the report requests are
            // still attempted instead of the error mail being sent.
            isDotMatrixRunning = true;
        } finally {
            // Readers are closed from the outermost inward. Closing the BufferedReader already
            // closes the wrapped reader and stream, so the later closes repeat that.
            try {
                if( br != null ) {
                    br.close();
                    br = null;
                }

                if( isr != null ) {
                    isr.close();
                    isr = null;
                }

                if( is != null ) {
                    is.close();
                    is = null;
                }
            } catch( Exception eException ) {
                m_oLogger.LogThrown( "ERROR interface stream close ", eException );
            }
        }

        return ( isDotMatrixRunning );
    }

}
