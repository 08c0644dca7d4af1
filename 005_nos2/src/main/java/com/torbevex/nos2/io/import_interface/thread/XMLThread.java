/*
 * Polls the XML subfolder of the configured dot-matrix XML folder about once a second and turns
 * each accepted file into an output file in the NOS2 input folder. run owns the polling loop and
 * the watchdog registration and hands every listed entry to dispatchFile. shutdown stops the loop
 * by clearing m_isAlive, then waits up to about five seconds for run to clear m_isRunning, which
 * terminated reports. dispatchFile filters by extension, decrypts xc1 and xc2 content, parses it
 * with JDOM and routes it by root tag: itt documents are flattened and written under the source
 * file's base name, and job documents go to exportJobFiles, which may wrap them with a matching
 * file from the job folder. Outputs are written under a name ending in an underscore and then
 * renamed. Files skipped early, such as those with an unknown extension or root tag, stay in the
 * folder and are seen again on the next pass.
 */
package com.torbevex.nos2.io.import_interface.thread;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;
import com.torbevex.nos2.core.config.NOS2DriverConfiguration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 This Thread waits for job XML files and moves them, merged with their job file where one exists, into the NOS2 input folder.
 
 */

public class XMLThread extends Thread
{
    private String                  m_sThreadName    ;
    /**
     * A child logger named after the thread. Every use is guarded by a null check that falls back
     * to printStackTrace.
     */
    private Logger                  m_oLogger        ;
    /**
     * The configuration singleton, fetched once in the constructor. It supplies the dot-matrix XML
     * folder, the NOS2 input folder and the job folder.
     */
    private NOS2DriverConfiguration m_oConfiguration ;
    private boolean                 m_isAlive        ; // this is the shutdown flag
    private boolean                 m_isRunning      ; // this is the on/off flag
    /**
     * Registered with the WatchDog singleton when run starts and unregistered, then nulled, when
     * run ends. It is cleared once per polling pass.
     */
    private WatchDogMonitor         m_oWatchDogMonitor;
    
    /**
     Constructor
     @param          oLogger          The logger
     */
    
    public XMLThread( Logger oLogger )
    {
        m_sThreadName = "XMLThread" ;
        // Wraps the caller's logger under this thread's name, so messages from this thread carry
        // "XMLThread".
        m_oLogger = new Logger( m_sThreadName, oLogger );
        m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );
        m_oConfiguration = NOS2DriverConfiguration.getInstance();
        
        setName         ( m_sThreadName ) ;
        setPriority     ( Thread.NORM_PRIORITY  ) ;
        // As a daemon, this thread does not keep the JVM alive. Calling shutdown is the way to let
        // run finish its cleanup.
        setDaemon       ( true ) ;
    }
    
    /**
     Run method of the Thread, starting the XMLThread Service
     */
    
    public void run()
    {
        // Both flags are set at the start of run, not in the constructor. Before run executes,
        // m_isRunning is false, so terminated() already reports true.
        if( m_oLogger != null ) m_oLogger.LogInfo( "Starting " + getName() + "..." );
        m_isAlive   = true ;
        m_isRunning = true ;
        
        boolean isDotMatrixXMLFolderFound = false;
        // The watched folder is the configured dot-matrix XML folder plus an "XML" subfolder. For
        // example, "/data/fp" becomes "/data/fp/XML".
        File oInFile = new File( m_oConfiguration.getFPProDotMatrixXmlFolder()+ File.separator + "XML" );
        
        // If the folder is absent, it is created with mkdirs and polling goes ahead either way.
        if( oInFile != null && oInFile.exists() && oInFile.isDirectory() ) isDotMatrixXMLFolderFound = true;
        else
        {
            oInFile.mkdirs();
            isDotMatrixXMLFolderFound = true;
        }
        
        // Registration happens before the loop, so the monitor is known to the watchdog for the
        // whole time the loop runs.
        WatchDog.getInstance().register( m_oWatchDogMonitor );

        while( m_isAlive )
        {
            try
            {
                // Cleared at the top of each pass. A dispatchFile call that never returns stops
                // these clears from happening.
                m_oWatchDogMonitor.clear();
              
                if( isDotMatrixXMLFolderFound )
                {
                    // The folder is listed again on every pass, so a file left in place by
                    // dispatchFile is picked up again a second later. listFiles gives no
                    // guaranteed order, and it returns null if the folder cannot be read, which
                    // the check below skips.
                    File[] oFileList = oInFile.listFiles();
                    
                    if( oFileList != null && oFileList.length != 0 )
                    {
                        for( int i = 0 ; i < oFileList.length ; i++ )
                        {
                            dispatchFile( oFileList[i] );
                        }
                    }
                }
                
                // The sleep sits inside the try, so an interrupt is logged like any other error
                // and the loop keeps going until m_isAlive is false.
                sleep( 1000 ); // lets wait at least 1 second
            }
            catch( Exception eLoop )
            {
                // Catching here keeps one failing pass from ending the thread. The loop continues
                // with the next pass.
                if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", eLoop );
                else eLoop.printStackTrace();
            }
        }
        
        // clean up resources used by this thread
        try
        {
            // Clearing m_isRunning is what lets a waiting shutdown() return early and what
            // terminated() reports.
            m_isRunning = false ;
            
            WatchDog.getInstance().unregister( m_oWatchDogMonitor );
            m_oWatchDogMonitor = null;
        }
        catch( Exception e )
        {
            if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
            else e.printStackTrace();
        }
        finally
        {
            if( m_oLogger != null ) m_oLogger.LogInfo( getName() + " is off" );
            
            oInFile = null;
        }
    }
    
    /**
     * Signals the loop to stop and blocks the caller until run has left its loop or about five
     * seconds have passed. It does not interrupt the thread, so a pass already in progress
     * finishes its one-second sleep first.
     */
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
                
                // Leaves the wait if the clock has gone backwards or 5000 ms have passed. For
                // example, with a start at 10000 and checks at 10000, 11000 and so on, the check
                // at 15000 breaks. The loop sleeps 1000 ms between checks.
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
    
    /**
     * True once run has finished its cleanup, and also before run has started.
     */
    public boolean terminated()
    {
        return ( m_isRunning == false );
    }

    /**
     * Handles one folder entry end to end. It checks the extension, reads and decrypts the
     * content, parses it with the external-entity features turned off, then writes an itt document
     * or hands a job document to exportJobFiles. Every exception is logged rather than thrown, so
     * one bad file cannot stop the polling loop.
     */
    private void dispatchFile( File oTheFile )
    {
        int iCnt;
        String sExtension;
        byte[] oTheXmlData;
        String sDestinationJobFileName;
        String sTagName;
        
        try
        {
            // The extension is taken after the last dot, and only when that dot is not the first
            // character. "a.b.xc2" gives "xc2", while ".xml" and "readme" give an empty extension
            // and are rejected below.
            iCnt = oTheFile.getName().lastIndexOf('.');
            sExtension = "";
            
            if (iCnt > 0)
            {
                sExtension = oTheFile.getName().substring( iCnt + 1);
            }
            else
            {
                sExtension = "";
            }
            
            // Only xml, xc1, xc2 and ord are accepted, in any letter case.
            if (sExtension.equalsIgnoreCase("xml") || sExtension.equalsIgnoreCase("xc1") || sExtension.equalsIgnoreCase("xc2") || sExtension.equalsIgnoreCase("ord"))
            {
                if (m_oLogger != null)
                    m_oLogger.LogDebug( "File type valid for : " + oTheFile.getAbsolutePath());
            }
            else
            {
                if (m_oLogger != null)
                    m_oLogger.LogWarning( "Invalid file type for : " + oTheFile.getAbsolutePath());
                // A rejected file is not deleted, so this warning repeats on every pass while the
                // file stays in the folder.
                return;
            }
            
            oTheXmlData = null;
            
            {
                FileInputStream     oFileInputStream = null;
                
                try
                {
                    oFileInputStream = new FileInputStream( oTheFile.getAbsolutePath() );
                    
                    // The buffer is sized from File.length cast to int and filled with a single
                    // read call.
                    byte[] oFileContent = new byte[(int)oTheFile.length()];
                    
                    oFileInputStream.read(oFileContent);
                    
                    // xc2 content goes through the mobile-data decrypt routine and xc1 through the
                    // data decrypt routine. xml and ord bytes are used as read.
                    if( sExtension.equalsIgnoreCase("xc2") )    oTheXmlData = Obfuscator.mobiledataDecrypt( oFileContent );
                    else if( sExtension.equalsIgnoreCase("xc1") )    oTheXmlData = Obfuscator.dataDecrypt( oFileContent );
                    else oTheXmlData = oFileContent;
                }
                catch( Exception e )
                {
                    // A read or decrypt failure leaves oTheXmlData null, so the method returns
                    // below without touching the file.
                    if( m_oLogger != null ) m_oLogger.LogThrown( "ERROR in decrypting xml file ", e );
                    else e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if( oFileInputStream != null )
                            oFileInputStream.close();

                        oFileInputStream = null ;
                    }
                    catch (Throwable t)
                    {
                        if (m_oLogger != null) m_oLogger.LogThrown("Error during oFileInputStream.close() ", t);
                        else t.printStackTrace();
                    }
                }
            }
            
            // With no data the source is left in place and is read again on the next pass.
            if( oTheXmlData == null ) return;
            
            {
                sTagName = "";
                Element oRootElement = null;
                // The builder's setFeature calls below must come before build for the features to
                // take effect.
                InputStream oInputStream = new ByteArrayInputStream( oTheXmlData );
                SAXBuilder  oBuilder     = new SAXBuilder() ;
                Document    oDocument    = null;
                
                // do not resolve external entities
                oBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                oBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                
                try
                {
                    oDocument = oBuilder.build( oInputStream );
                }
                catch( Exception e )
                {
                    if (m_oLogger != null) m_oLogger.LogThrown("ERROR ", e);
                    else e.printStackTrace();
                    
                    try
                    {
                        // The second attempt rebuilds the text with the platform default charset,
                        // trims surrounding whitespace and re-encodes it as UTF-8. This lets
                        // content with leading blanks before the XML declaration parse.
                        oInputStream = new ByteArrayInputStream( new String(oTheXmlData).trim().getBytes("UTF-8") );
                        oDocument = oBuilder.build( oInputStream );
                    }
                    catch( Exception ex )
                    {
                        if (m_oLogger != null) m_oLogger.LogThrown("ERROR ", ex);
                        else ex.printStackTrace();
                        
                        try
                        {
                            // When both parse attempts fail, the source file is deleted so it is
                            // not retried.
                            oTheFile.delete();
                            oTheFile = null;
                        }
                        catch( Throwable t )
                        {
                            if( m_oLogger != null ) m_oLogger.LogThrown( "Error deleting oTheFile ", t );
                            else t.printStackTrace();
                        }
                    }
                }
                finally
                {
                    try
                    {
                        if( oInputStream != null )
                            oInputStream.close();

                        oInputStream = null ;
                    }
                    catch (Throwable t)
                    {
                        if (m_oLogger != null) m_oLogger.LogThrown("Error during oInputStream.close() ", t);
                        else t.printStackTrace();
                    }
                }
                
                // The document is serialized here, before the root tag is checked. The string is
                // only written out in the itt branch.
                String sXmlDoc = new XMLOutputter().outputString( oDocument );
                
                oRootElement = oDocument.getRootElement();
                
                sTagName = oRootElement.getName();

                // The root tag is compared ignoring case. "job" goes to exportJobFiles, "itt"
                // falls through to the rewrite below, and any other tag returns with the file left
                // in place.
                if (sTagName.equalsIgnoreCase("job"))
                {
                    String sNos2Dir = m_oConfiguration.getNos2InputFolder();
                    String sJobDir = m_oConfiguration.getFPProJobFolder();
                    
                    // If the export reports failure, the source stays and the whole file is
                    // processed again on the next pass.
                    if( !exportJobFiles(oRootElement, sNos2Dir, sJobDir) ) return;
                    
                    oTheFile.delete();
                    return;
                }
                else if (!sTagName.equalsIgnoreCase("itt")) return;
                //................................................... rename and move the file into the NOS2 input folder
                sDestinationJobFileName = m_oConfiguration.getNos2InputFolder() + File.separator + oTheFile.getName().substring(0, iCnt) + ".xml".toUpperCase();
                
                {
                    // The output lands in the NOS2 input folder, named after the source's base
                    // name with an upper-case extension. "order.xc2" gives iCnt 5 and becomes
                    // "order.XML". Since an accepted file always has a dot past index 0, the
                    // substring is safe here.
                    if( sXmlDoc != null )
                    {
                        Writer      oOutputWriter = null ;
                        FileWriter  oFileWriter   = null ;
                        File oTmpDestinationFile = null;
                        File oDestinationFile = null;
                        
                        try
                        {
                            // This strips the UTF-8 encoding attribute from the declaration and
                            // removes every CR, LF and tab, so the file is written as a single
                            // line. For example, <?xml version="1.0" encoding="UTF-8"?> becomes
                            // <?xml version="1.0" ?>. Tabs or newlines inside text content are
                            // removed as well.
                            sXmlDoc = sXmlDoc.replace("encoding=\"UTF-8\"", "");
                            sXmlDoc = sXmlDoc.replaceAll("\\r", "");
                            sXmlDoc = sXmlDoc.replaceAll("\\n", "");
                            sXmlDoc = sXmlDoc.replaceAll("\\t", "");
                            
                            // Writing goes to "order.XML_" first, so a complete "order.XML"
                            // appears in the input folder only through the rename below.
                            // FileWriter uses the platform default charset and overwrites any temp
                            // file left by an earlier pass.
                            oTmpDestinationFile = new File( sDestinationJobFileName + "_" );
                            oFileWriter         = new FileWriter( oTmpDestinationFile );
                            oOutputWriter       = new BufferedWriter( oFileWriter ) ;
                            
                            oOutputWriter.write   ( sXmlDoc );
                            oOutputWriter.flush   (         );
                        }
                        catch (Exception e)
                        {
                            if (m_oLogger != null) m_oLogger.LogThrown("ERROR ", e);
                            else e.printStackTrace();
                            // A write failure returns before the rename, so the source is kept for
                            // the next pass. The finally block still closes both writers.
                            return;
                        }
                        finally
                        {
                            try
                            {
                                // Closing the BufferedWriter also closes the FileWriter
                                // underneath. The second close is then handled by its own try.
                                if( oOutputWriter != null )
                                    oOutputWriter.close();
                                oOutputWriter = null;
                            }
                            catch (Throwable t)
                            {
                                if (m_oLogger != null) m_oLogger.LogThrown("Error during oOutputWriter.close() ", t);
                                else t.printStackTrace();
                            }
                            
                            try
                            {
                                 if( oFileWriter != null )
                                    oFileWriter.close();
                                oFileWriter = null;
                            }
                            catch (Throwable t)
                            {
                                if (m_oLogger != null) m_oLogger.LogThrown("Error during oFileWriter.close() ", t);
                                else t.printStackTrace();
                            }
                        }
                        
                        try
                        {
                            sXmlDoc = sXmlDoc.replace("encoding=\"UTF-8\"", "");
                            sXmlDoc = sXmlDoc.replaceAll("\\r", "");
                            sXmlDoc = sXmlDoc.replaceAll("\\n", "");
                            sXmlDoc = sXmlDoc.replaceAll("\\t", "");
                            
                            oDestinationFile = new File( sDestinationJobFileName );
                            
                            // If the rename fails, for example because the target name cannot be
                            // taken, the method returns. The temp file is left behind and the
                            // source stays for another attempt.
                            if( !oTmpDestinationFile.renameTo( oDestinationFile ) ) return;
                            
                            oTmpDestinationFile = null;
                            oDestinationFile    = null;
                        }
                        catch (Throwable t)
                        {
                            if (m_oLogger != null) m_oLogger.LogThrown("Error during oTmpDestinationFile.renameTo( oDestinationFile ) ", t);
                            else t.printStackTrace();
                            return;
                        }
                        
                    }
                }
            }
            
            try
            {
                // The source is deleted once its rewritten copy is in place under the final name.
                oTheFile.delete();
                oTheFile = null;
            }
            catch( Throwable t )
            {
                if( m_oLogger != null ) m_oLogger.LogThrown( "Error deleting oTheFile ", t );
                else t.printStackTrace();
            }
        }
        catch( Exception e )
        {
            // Catches failures from any step above, including the JDOM calls on the parsed
            // document, and only logs them.
            if( m_oLogger != null ) m_oLogger.LogThrown( "ERROR ", e );
            else e.printStackTrace();
        }
    }
    
    /**
     * Writes a job document to the NOS2 input folder under the job's "code" attribute. It looks
     * for a job file with the same code in the job folder. If one is found, both are combined
     * under a NOS2_JOB root with the job file's root first. Otherwise the incoming element is
     * written alone. A false return tells dispatchFile to keep the source file.
     */
    private boolean exportJobFiles(Element oRootElement, String sNos2Dir, String sJobDir)
    {
       boolean isDone = true;
       
       try
       {
            String sJobName = oRootElement.getAttributeValue("code");
            
            // The code becomes part of the paths below. A code that is "." or "..", or that
            // contains a slash, backslash, the platform separator or NUL, is refused, and the
            // source file stays in place.
            if( !isPlainFileName( sJobName ) )
            {
                if( m_oLogger != null ) m_oLogger.LogWarning( "Invalid job code: " + sJobName );
                return false;
            }
     
            boolean isJobFileOk = false;
            // The first candidate is the job folder plus CODE.XML, and the second is the job
            // folder plus CODE/CODE.XML. For code "A12" these are jobdir/A12.XML, then
            // jobdir/A12/A12.XML.
            String sJobFileName = sJobDir + File.separator + sJobName + ".xml".toUpperCase();
    
            File oJobFile = new File( sJobFileName );
            
            if (oJobFile.exists())
            {
                isJobFileOk = true;
            }
            else
            {
                sJobFileName = sJobDir + File.separator + sJobName + File.separator + sJobName + ".xml".toUpperCase();
                oJobFile = new File( sJobFileName );
                if (oJobFile.exists())
                    isJobFileOk = true;
            }
            
            if (isJobFileOk)
            {
                byte[] oTheXmlData = null;
                
                FileInputStream     oFileInputStream = null;
                
                try
                {
                    oFileInputStream = new FileInputStream( sJobFileName );
                    
                    // Like dispatchFile, this reads the whole job file into a buffer sized from
                    // its length with a single read call. No decryption is applied.
                    byte[] oFileContent = new byte[(int)oJobFile.length()];
                    
                    oFileInputStream.read(oFileContent);
                    
                    oTheXmlData = oFileContent;
                }
                catch( Exception e )
                {
                    // After a read failure, oTheXmlData stays null and the merge is skipped, so
                    // the method returns false with nothing written.
                    isDone = false;
                    if( m_oLogger != null ) m_oLogger.LogThrown( "Error in file reading: ", e );
                }
                finally
                {
                    try
                    {
                        if( oFileInputStream != null )
                            oFileInputStream.close();

                        oFileInputStream = null ;
                    }
                    catch (Exception e)
                    {
                        if (m_oLogger != null) m_oLogger.LogThrown("Error during oFileInputStream.close() ", e);
                        else e.printStackTrace();
                    }
                }
                
                if( oTheXmlData != null )
                {
                    InputStream oInputStream = new ByteArrayInputStream( oTheXmlData );
                    SAXBuilder  oBuilder     = new SAXBuilder() ;
                    Document    oDocument    = null;
                    
                    // do not resolve external entities
                    oBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                    oBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                    
                    try
                    {
                        // The same two-step parse as in dispatchFile: first the raw bytes, then
                        // the trimmed text re-encoded as UTF-8. Only the second failure is logged.
                        oDocument = oBuilder.build( oInputStream );
                    }
                    catch( Exception e )
                    {                        
                        try
                        {
                            oInputStream = new ByteArrayInputStream( new String(oTheXmlData).trim().getBytes("UTF-8") );
                            oDocument = oBuilder.build( oInputStream );
                        }
                        catch( Exception ex )
                        {
                            if (m_oLogger != null) m_oLogger.LogThrown("ERROR ", ex);
                            else ex.printStackTrace();
                        }
                    }
                    finally
                    {
                        try
                        {
                            if( oInputStream != null )
                                oInputStream.close();

                            oInputStream = null ;
                        }
                        catch (Exception e)
                        {
                            if (m_oLogger != null) m_oLogger.LogThrown("Error during oInputStream.close() ", e);
                            else e.printStackTrace();
                        }
                    }
                    
                    Element oJobRootElement = oDocument.getRootElement();

                    // The combined output has the shape <NOS2_JOB><job-file root/><incoming
                    // job/></NOS2_JOB>. Both elements are cloned because a JDOM element already
                    // attached to a document cannot be added to another parent.
                    Element oNewRootElement = new Element("NOS2_JOB");
                    
                    oNewRootElement.addContent((Element)oJobRootElement.clone());
                    oNewRootElement.addContent((Element)oRootElement.clone());
                    
                    Document oNewJobDocument = new Document(oNewRootElement);
                    
                    // export the file
                    
                    String sXmlDoc = new XMLOutputter().outputString( oNewJobDocument );
                    
                    // The output is named from the job code, not from the source file name. Code
                    // "A12" writes "A12.XML" in the NOS2 input folder.
                    String sDestinationJobFileName = sNos2Dir + File.separator + sJobName + ".xml".toUpperCase();
                    
                    {
                        if( sXmlDoc != null )
                        {
                            Writer      oOutputWriter = null ;
                            FileWriter  oFileWriter   = null ;
                            File oTmpDestinationFile = null;
                            File oDestinationFile = null;

                            try
                            {
                                // The same flattening as the itt branch applies: the encoding
                                // attribute is removed, along with all CR, LF and tab characters.
                                sXmlDoc = sXmlDoc.replace("encoding=\"UTF-8\"", "");
                                sXmlDoc = sXmlDoc.replaceAll("\\r", "");
                                sXmlDoc = sXmlDoc.replaceAll("\\n", "");
                                sXmlDoc = sXmlDoc.replaceAll("\\t", "");
                                // The temp-then-rename pattern again, so the input folder never
                                // holds a partly written "A12.XML".
                                oTmpDestinationFile = new File( sDestinationJobFileName + "_" );
                                oFileWriter         = new FileWriter( oTmpDestinationFile );
                                oOutputWriter       = new BufferedWriter( oFileWriter ) ;

                                oOutputWriter.write   ( sXmlDoc );
                                oOutputWriter.flush   (         );
                            }
                            catch (Exception e)
                            {
                                if (m_oLogger != null) m_oLogger.LogThrown("ERROR ", e);
                                else e.printStackTrace();
                                return false;
                            }
                            finally
                            {
                                try
                                {
                                    if( oOutputWriter != null )
                                        oOutputWriter.close();
                                    oOutputWriter = null;
                                }
                                catch (Throwable t)
                                {
                                    if (m_oLogger != null) m_oLogger.LogThrown("Error during oOutputWriter.close() ", t);
                                    else t.printStackTrace();
                                }

                                try
                                {
                                     if( oFileWriter != null )
                                        oFileWriter.close();
                                    oFileWriter = null;
                                }
                                catch (Throwable t)
                                {
                                    if (m_oLogger != null) m_oLogger.LogThrown("Error during oFileWriter.close() ", t);
                                    else t.printStackTrace();
                                }
                            }
                            try
                            {
                                oDestinationFile = new File( sDestinationJobFileName );

                                // A failed rename returns false, which keeps the source file for
                                // the next pass.
                                if( !oTmpDestinationFile.renameTo( oDestinationFile ) ) return false;

                                oTmpDestinationFile = null;
                                oDestinationFile    = null;
                            }
                            catch (Throwable t)
                            {
                                // An exception thrown by the rename is only logged. isDone stays
                                // true, so dispatchFile goes on to delete the source.
                                if (m_oLogger != null) m_oLogger.LogThrown("Error during oTmpDestinationFile.renameTo( oDestinationFile ) ", t);
                                else t.printStackTrace();
                            }
                        }
                    }
                }
            }
            else
            {
                // With no job file found, the incoming job element is cloned to detach it from its
                // parsed document, and the clone becomes the root on its own.
                Document oNewJobDocument = new Document((Element)oRootElement.clone());
                
                    // export the file
                    
                    String sXmlDoc = new XMLOutputter().outputString( oNewJobDocument );
                    
                    // Named the same way as the merged case, so with or without a job file the
                    // output for code "A12" is "A12.XML".
                    String sDestinationJobFileName = sNos2Dir + File.separator + sJobName + ".xml".toUpperCase();
                    
                    {
                        if( sXmlDoc != null )
                        {
                            Writer      oOutputWriter = null ;
                            FileWriter  oFileWriter   = null ;
                            File oTmpDestinationFile = null;
                            File oDestinationFile = null;

                            try
                            {
                                sXmlDoc = sXmlDoc.replace("encoding=\"UTF-8\"", "");
                                sXmlDoc = sXmlDoc.replaceAll("\\r", "");
                                sXmlDoc = sXmlDoc.replaceAll("\\n", "");
                                sXmlDoc = sXmlDoc.replaceAll("\\t", "");
                                oTmpDestinationFile = new File( sDestinationJobFileName + "_" );
                                oFileWriter         = new FileWriter( oTmpDestinationFile );
                                oOutputWriter       = new BufferedWriter( oFileWriter ) ;

                                oOutputWriter.write   ( sXmlDoc );
                                oOutputWriter.flush   (         );
                            }
                            catch (Exception e)
                            {
                                if (m_oLogger != null) m_oLogger.LogThrown("ERROR ", e);
                                else e.printStackTrace();
                                return false;
                            }
                            finally
                            {
                                try
                                {
                                    if( oOutputWriter != null )
                                        oOutputWriter.close();
                                    oOutputWriter = null;
                                }
                                catch (Throwable t)
                                {
                                    if (m_oLogger != null) m_oLogger.LogThrown("Error during oOutputWriter.close() ", t);
                                    else t.printStackTrace();
                                }

                                try
                                {
                                     if( oFileWriter != null )
                                        oFileWriter.close();
                                    oFileWriter = null;
                                }
                                catch (Throwable t)
                                {
                                    if (m_oLogger != null) m_oLogger.LogThrown("Error during oFileWriter.close() ", t);
                                    else t.printStackTrace();
                                }
                            }
                            try
                            {
                                sXmlDoc = sXmlDoc.replace("encoding=\"UTF-8\"", "");
                                sXmlDoc = sXmlDoc.replaceAll("\\r", "");
                                sXmlDoc = sXmlDoc.replaceAll("\\n", "");
                                sXmlDoc = sXmlDoc.replaceAll("\\t", "");
                                oDestinationFile = new File( sDestinationJobFileName );

                                // As in the merged case, a failed rename returns false and the
                                // source is kept.
                                if( !oTmpDestinationFile.renameTo( oDestinationFile ) ) return false;

                                oTmpDestinationFile = null;
                                oDestinationFile    = null;
                            }
                            catch (Throwable t)
                            {
                                if (m_oLogger != null) m_oLogger.LogThrown("Error during oTmpDestinationFile.renameTo( oDestinationFile ) ", t);
                                else t.printStackTrace();
                            }
                        }
                    }
            }
            
       }
       catch( Exception e )
       {
            // Any other failure, such as an exception from the JDOM calls, makes the method report
            // false so the source is retried.
            isDone = false;
            if( m_oLogger != null ) m_oLogger.LogThrown( "Error in exportJobFiles: ", e );
            else e.printStackTrace();
       }
       
       return isDone;
    }
    
    /**
     * Returns false for "." or "..", and for any name containing '/', '\\', the platform separator
     * or a NUL character. Any other string passes.
     */
    private static boolean isPlainFileName( String sName )
    {
        if( sName == null ) return true;
        
        return !sName.equals(".") && !sName.equals("..")
            && sName.indexOf('/') < 0 && sName.indexOf('\\') < 0
            && sName.indexOf(File.separatorChar) < 0 && sName.indexOf('\0') < 0;
    }
}
