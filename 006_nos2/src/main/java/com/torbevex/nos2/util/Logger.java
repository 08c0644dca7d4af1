/*
 * Writes timestamped, level-tagged lines to a log file and echoes each one to standard output,
 * filtering them through a level mask shared by every instance. Each public Log method calls
 * Publish, which checks isLoggable, builds the line and passes it to WriteLog; WriteLog appends to
 * the file under one static lock, after an optional date-based rotation and a size-limit check.
 * Rotation is done by ResetLogFile, which zips the existing file into a backup subdirectory via
 * ZipLogFile, deletes it, prunes old archives with ZipLogCleaner and writes a fresh header. A root
 * logger built by the parent-based constructor rotates at construction, while the isReset
 * constructor defers rotation to the first write that finds no line with today's date. Child
 * loggers share their parent's file and get a slash-joined name, and the verbosity and size limits
 * are static, so they apply to all loggers at once.
 */
package com.torbevex.nos2.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class is developed in order to support any types of log from Debug to
 * Error and program flow. It is developed to support both only log oriented
 * application or every kind of application.
 */
public class Logger {
    /**
     * m_lNONE is the zero value that sLevelTolLevel returns for unknown names; each level below is
     * a distinct single bit, so levels combine with | and are tested with &.
     */
    private static final long m_lNONE = 0;                            // No Bit Set
    private static final long m_lMAX = 0x40000000;                      // Last Bit Set
    
    private static final long m_lWATCH_INDEX = 0x10;                     // Watch Index
    private static final long m_lWATCH_LOCAL = 0x40;                     // Watch Local
    private static final long m_lWATCH_GLOBAL = 0x100;                    // Watch GLobal
    private static final long m_lEXITING = 0x400;                    // Exiting Bit
    private static final long m_lENTERING = 0x1000;                   // Entering Bit
    private static final long m_lDEBUG = 0x4000;                   // Debug Bit
    private static final long m_lINFO = 0x10000;                  // Info Bit
    private static final long m_lWARNING = 0x40000;                  // Warning Bit
    private static final long m_lERROR = 0x100000;                 // Error Bit
    private static final long m_lFATAL = 0x400000;                 // Fatal Error Bit
    private static final long m_lTHROW = 0x1000000;                 // Throwing Exception
    private static final long m_lEXCLUSIVE = 0x40000000;               // Exclusive Output (up to developer to define it)
    
    /**
     * Masks used by isLoggable: the default passes INFO, WARNING, ERROR, FATAL and THROW, and the
     * verbose one adds DEBUG.
     */
    private static final long m_lDEFAULT_LOG_LEVEL = (m_lINFO | m_lWARNING | m_lERROR | m_lFATAL | m_lTHROW);
    private static final long m_lVERBOSE_LOG_LEVEL = (m_lDEBUG | m_lINFO | m_lWARNING | m_lERROR | m_lFATAL | m_lTHROW);
    
    /**
     * Labels are seven characters, spaces included, except EXCLUSIVE with nine; sLevelTolLevel
     * ignores case but not spaces, so " INFO  " matches and "INFO" does not.
     */
    private static final String m_sWATCH_INDEX_MESSAGE = "WATCH_I";                     // Watch Index Message
    private static final String m_sWATCH_LOCAL_MESSAGE = "WATCH_L";                     // Watch Local Message
    private static final String m_sWATCH_GLOBAL_MESSAGE = "WATCH_G";                     // Watch GLobal Message
    private static final String m_sEXITING_MESSAGE = "RETURN ";                   // Exiting Message
    private static final String m_sENTERING_MESSAGE = " ENTRY ";                   // Entering Message
    private static final String m_sDEBUG_MESSAGE = " DEBUG ";                     // Debug Message
    private static final String m_sINFO_MESSAGE = " INFO  ";                    // Info Message
    private static final String m_sWARNING_MESSAGE = "WARNING";                     // Warning Message
    private static final String m_sERROR_MESSAGE = " ERROR ";                    // Error Message
    private static final String m_sFATAL_MESSAGE = " FATAL ";                     // Fatal Error Message
    private static final String m_sTHROWING_MESSAGE = " THROW ";                   // Throwing Exception Message
    private static final String m_sEXCLUSIVE_MESSAGE = "EXCLUSIVE";                   // Eclusive Bit Message
    private static final String m_sALL_MESSAGE = "  ALL  ";                   // All Message (used to confirm log level)
    
    private static final String m_sHEADER_MESSAGE = "<<<<<<<<<<<< N.O.S. LOGGING SYSTEM >>>>>>>>>>>>";
    
    /**
     * 52428800 is 50 × 1048576 bytes and 62914560 is 60 × 1048576; they are the starting values of
     * the static limits that WriteLog checks.
     */
    public static final long m_lDEFAULT_LOG_LIMIT = 52428800; // Maximum if not specified. Default 50 MB
    public static final long m_lFATAL_LOG_LIMIT = 62914560; // Maximum for Fatal if not specified. Default 60 MB
    /**
     * Passed by callers to ResetLogFile, so ZipLogCleaner keeps at most this many archives in the
     * backup directory.
     */
    public static final int  m_iMAX_LOG_FILES = 30;         // Max files allowed in directory
    
    /**
     * These three are static, so SetVerbose and SetLimit change filtering and size limits for
     * every Logger in the process at once.
     */
    private static boolean m_bVerbose = false ;                 // Enable the user to activate the debug output
    private static long m_lLimit = m_lDEFAULT_LOG_LIMIT;        // Maximum if not specified. Default 50 MB
    private static long m_lFatalLimit = m_lFATAL_LOG_LIMIT;     // Maximum for Fatal if not specified. Default 60 MB
    
    /**
     * Null when no file name was given; WriteLog then writes nothing, and Publish only prints to
     * standard output.
     */
    private String m_sLogFile;                                  // Fully Qualified Log File name
    private String m_sName;                                     // Current logger name
    /**
     * Its output is the text findString looks for; since it is also the start of every line's
     * timestamp, any line written today contains it.
     */
    private SimpleDateFormat m_oDateFormat;                    // Standard date format
    private SimpleDateFormat m_oSimpleDateFormat;              // Standard date/time format
    /**
     * Supplies the yyyyMMddHHmmss suffix of archive names built by ZipLogFile.
     */
    private SimpleDateFormat m_oZipDateFormat;                 // Zip date format
    /**
     * When true, WriteLog archives and recreates the file on a write whose date is not found
     * anywhere in it; only the isReset constructor sets it.
     */
    private boolean resetFile = false;    
    // Granular functionality on reset file.

    private static Object m_loggerSynch = new Object();         // Logger thread access sinch object

    /**
     * With no parent the logger is a root: it takes the given name and file and calls ResetLogFile
     * at once, so an existing file at that path is archived and replaced by a header-only file.
     * With a parent it shares the parent's file, does no reset and builds a slash-joined name; for
     * example, parent "core" and name "db" give "core/db", and an empty name leaves the child's
     * name null. Any failure is swallowed.
     */
    public Logger(String sName, String sFileName, Logger Parent) {
        try {
            m_oSimpleDateFormat = new SimpleDateFormat ("dd MMM yyyy, HH.mm.ss.SSS");
            m_oDateFormat = new SimpleDateFormat ("dd MMM yyyy");
            m_oZipDateFormat = new SimpleDateFormat ("yyyyMMddHHmmss");
            if (Parent == null) {
                m_sName = sName;
                if ((sFileName != null) && (sFileName.length() > 0)) {
                    m_sLogFile = sFileName;
                }
                else {
                    m_sLogFile = null;
                }
                ResetLogFile (m_iMAX_LOG_FILES);
            }
            else {
                m_sLogFile = Parent.m_sLogFile;
                m_sName = null;
                if ((sName != null) && (sName.length() > 0)) {
                    if (Parent.m_sName != null)
                        m_sName = Parent.m_sName + "/" + sName;
                    else
                        m_sName = sName;
                }
            }
        }
        catch (Throwable e) {
            ;
        }
    }

    /**
     * Nameless root logger on the given file; an existing file is archived and recreated during
     * construction.
     */
    public Logger (String sFileName) {
        this (null, sFileName, null);
    }

    /**
     * Child logger that shares Parent's file; the null file name passed on is ignored on the
     * parent path.
     */
    public Logger (String sName, Logger Parent) {
        this (sName, null, Parent);
    }
    
    /**
     * Does not reset at construction; with isReset true, the archive-and-recreate step runs later
     * in WriteLog, when the file holds no line with the current date.
     */
    public Logger(String sName, String sFileName, boolean isReset) {
    	try {
            m_oSimpleDateFormat = new SimpleDateFormat ("dd MMM yyyy, HH.mm.ss.SSS");
            m_oDateFormat = new SimpleDateFormat ("dd MMM yyyy");
            m_oZipDateFormat = new SimpleDateFormat ("yyyyMMddHHmmss");
            m_sName = sName;
            if (isReset) {
            	resetFile = true;
            }
            if ((sFileName != null) && (sFileName.length() > 0)) {
                m_sLogFile = sFileName;
            }
            else {
                m_sLogFile = null;
            }
        }
        catch (Throwable e) {
        	e.printStackTrace();
        }
    	
    }

    /**
     * Behaves like the isReset constructor with false: no archive or recreation happens, and the
     * file grows until the size limit stops writes.
     */
    public Logger (String sName, String sFileName) {
    	try {
            m_oSimpleDateFormat = new SimpleDateFormat ("dd MMM yyyy, HH.mm.ss.SSS");
            m_oDateFormat = new SimpleDateFormat ("dd MMM yyyy");
            m_oZipDateFormat = new SimpleDateFormat ("yyyyMMddHHmmss");
            m_sName = sName;
            if ((sFileName != null) && (sFileName.length() > 0)) {
                m_sLogFile = sFileName;
            }
            else {
                m_sLogFile = null;
            }
        }
        catch (Throwable e) {
        	e.printStackTrace();
        }
    }

    /**
     * Nameless root logger with no file, so messages go only to standard output.
     */
    public Logger () {
        this (null, null, null);
    }

    public void init() {
    }

    /**
     * Maps a single level bit to its label; a combination of bits or an unknown value returns
     * null, which Publish appends as the text "null".
     */
    protected String lLevelTosLevel (long lLevel) {
        try {
            if (lLevel == m_lDEBUG)
                return m_sDEBUG_MESSAGE;
            else if (lLevel == m_lINFO)
                return m_sINFO_MESSAGE;
            else if (lLevel == m_lWARNING)
                return m_sWARNING_MESSAGE;
            else if (lLevel == m_lERROR)
                return m_sERROR_MESSAGE;
            else if (lLevel == m_lFATAL)
                return m_sFATAL_MESSAGE;
            else if (lLevel == m_lTHROW)
                return m_sTHROWING_MESSAGE;
            else if (lLevel == m_lWATCH_INDEX)
                return m_sWATCH_INDEX_MESSAGE;
            else if (lLevel == m_lWATCH_LOCAL)
                return m_sWATCH_LOCAL_MESSAGE;
            else if (lLevel == m_lWATCH_GLOBAL)
                return m_sWATCH_GLOBAL_MESSAGE;
            else if (lLevel == m_lEXITING)
                return m_sEXITING_MESSAGE;
            else if (lLevel == m_lENTERING)
                return m_sENTERING_MESSAGE;
            else if (lLevel == m_lEXCLUSIVE)
                return m_sEXCLUSIVE_MESSAGE;
            else
                return null;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Inverse of lLevelTosLevel, comparing without case but with the padding spaces; unmatched
     * text yields m_lNONE, and a null argument throws NullPointerException because nothing here
     * catches it.
     */
    protected long sLevelTolLevel (String sLevel) {
        if (sLevel.equalsIgnoreCase (m_sWATCH_INDEX_MESSAGE))
            return m_lWATCH_INDEX;
        else if (sLevel.equalsIgnoreCase (m_sWATCH_LOCAL_MESSAGE))
            return m_lWATCH_LOCAL;
        else if (sLevel.equalsIgnoreCase (m_sWATCH_GLOBAL_MESSAGE))
            return m_lWATCH_GLOBAL;
        else if (sLevel.equalsIgnoreCase (m_sEXITING_MESSAGE))
            return m_lEXITING;
        else if (sLevel.equalsIgnoreCase (m_sENTERING_MESSAGE))
            return m_lENTERING;
        else if (sLevel.equalsIgnoreCase (m_sDEBUG_MESSAGE))
            return m_lDEBUG;
        else if (sLevel.equalsIgnoreCase (m_sINFO_MESSAGE))
            return m_lINFO;
        else if (sLevel.equalsIgnoreCase (m_sWARNING_MESSAGE))
            return m_lWARNING;
        else if (sLevel.equalsIgnoreCase (m_sERROR_MESSAGE))
            return m_lERROR;
        else if (sLevel.equalsIgnoreCase (m_sFATAL_MESSAGE))
            return m_lFATAL;
        else if (sLevel.equalsIgnoreCase (m_sTHROWING_MESSAGE))
            return m_lTHROW;
        else if (sLevel.equalsIgnoreCase (m_sEXCLUSIVE_MESSAGE))
            return m_lEXCLUSIVE;
        else
            return m_lNONE;
    }

    /**
     * Passes only if every bit of lLevel is in the active mask. For DEBUG (0x4000) under the
     * default mask, 0x4000 & mask is 0, not 0x4000, so it is rejected; with verbose on, the mask
     * includes 0x4000 and it passes. A zero level passes under either mask.
     */
    protected static boolean isLoggable (long lLevel) {
        if (m_bVerbose)
            return ((lLevel & m_lVERBOSE_LOG_LEVEL) == lLevel);
        else
            return ((lLevel & m_lDEFAULT_LOG_LEVEL) == lLevel);
    }

    /**
     * Returns the parent of the file name as given, not made absolute, so "logs/app.log" yields
     * "logs", while a bare "app.log" or no file yields null.
     */
    public String getPath () {
        String sLogPath = null;
        File oLogFile = null;
        try {
            synchronized (m_loggerSynch) {
                if (m_sLogFile != null) {
                    oLogFile = new File (m_sLogFile);
                    if (oLogFile != null)
                        sLogPath = oLogFile.getParent();
                }
            }
        }
        catch (Throwable t) {
            ;
        }
        finally {
            oLogFile = null;
        }
        return sLogPath;
    }

    /**
     * Runs wholly under the static lock, so the date check, possible reset, size check and append
     * for one message are not interleaved with another logger's write.
     */
    protected void WriteLog (long lLevel, StringBuffer sbMessage) {
        /*
         * Appends the message to the log file. If the reset functionality is enabled and the
         * current date is not found in the file, the file is archived and recreated first.
         * If the file exceeds the limit for the given level, the message is not written.
         */
        FileOutputStream oFileOutputStream = null;
        BufferedWriter oBufferedWriter = null;
        OutputStreamWriter oOutputStreamWriter = null;

        try {
            synchronized (m_loggerSynch) {
                if (m_sLogFile != null) {
                    long lLimit;
                    // Any level carrying the FATAL bit uses the larger fatal limit; with the
                    // defaults, a 55 MB file rejects ERROR lines but still accepts FATAL ones.
                    if ((lLevel & m_lFATAL) == m_lFATAL)
                        lLimit = m_lFatalLimit;
                    else
                        lLimit = m_lLimit;
                    File oLogFile = new File (m_sLogFile);
                    Calendar oRightNow = Calendar.getInstance();
                    String sLogDate = m_oDateFormat.format (oRightNow.getTime());
                    
                    // findString reads the file line by line until today's date appears, so one
                    // line written today is enough to skip the reset. A missing file also counts
                    // as not found, so with reset enabled it is created here with its header.
                    if(!findString(oLogFile, sLogDate) && resetFile) {
                    	ResetLogFile(m_iMAX_LOG_FILES);
                    }
                    
                    // Checked after the reset so a freshly recreated file is the one measured; a
                    // limit of zero or less turns the check off, and File.length gives 0 for a
                    // missing file. A message dropped here is still printed to standard output by
                    // Publish.
                    if ((oLogFile == null) || ((lLimit > 0) && (oLogFile.length() > lLimit)))
                        return;
                    // Opened in append mode, which creates the file if it is absent; text is
                    // encoded as UTF-8, and each message ends with CR LF (13, 10).
                    oFileOutputStream = new FileOutputStream (m_sLogFile, true);
                    oOutputStreamWriter = new OutputStreamWriter (oFileOutputStream, "UTF-8");
                    oBufferedWriter = new BufferedWriter (oOutputStreamWriter);
                    if (oBufferedWriter != null) {
                        oBufferedWriter.write (sbMessage.toString());
                        oBufferedWriter.write ((char) 13);
                        oBufferedWriter.write ((char) 10);
                        oBufferedWriter.flush();
                    }
                }
            }
        }
        catch (Throwable t) {
            ;
        }
        finally {
            // Each close is tried on its own so one failure does not skip the others; when no file
            // is configured these references are null, and the resulting exceptions are swallowed.
            try {
                oBufferedWriter.close();
                oBufferedWriter = null;
            }
            catch (Throwable th) {
                ;
            }
            try {
                oOutputStreamWriter.close();
                oOutputStreamWriter = null;
            }
            catch (Throwable th) {
                ;
            }
            try {
                oFileOutputStream.close();
                oFileOutputStream = null;
            }
            catch (Throwable th) {
                ;
            }
            File oLogFile = null;
            oBufferedWriter = null;
        }
    }

    /**
     * Filters with isLoggable before any formatting, then builds timestamp, " - ", label, padding,
     * " - ", the name and " - " if set, then the message; the EXCLUSIVE level gets only the raw
     * message.
     */
    protected void Publish (long lLevel, String sMessage, Throwable Thrown) {
        try {
            if (!isLoggable (lLevel))
                return;
            StringBuffer sbMessage = new StringBuffer();
            if (sbMessage == null)
                return;
            if (lLevel != m_lEXCLUSIVE) {
                Calendar oRightNow = Calendar.getInstance();
                sbMessage.append (m_oSimpleDateFormat.format (oRightNow.getTime()));
                sbMessage.append (" - ");
                sbMessage.append (lLevelTosLevel (lLevel));
                // Pads the prefix to 0x1e (30) characters. With a three-letter month the timestamp
                // is 25 characters, plus " - " and a seven-character label gives 35, so padding
                // only applies when the formatted date is shorter.
                for (int iCnt = sbMessage.length(); iCnt < 0x1e; iCnt++)
                    sbMessage.append (' ');
                sbMessage.append (" - ");
                if (m_sName != null) {
                    sbMessage.append (m_sName);
                    sbMessage.append (" - ");
                }
            }
            if (sMessage != null)
                sbMessage.append (sMessage);
            // The stack trace is rendered to a string and appended after a space, so message and
            // trace go to WriteLog in one call and are written or dropped together.
            if (Thrown != null) {
                StringWriter sw = null;
                PrintWriter pw = null;

                try {
                    sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    Thrown.printStackTrace(pw);
                    sbMessage.append(" " + sw.getBuffer().toString());
                }
                catch (Throwable ths) {
                    ;
                }
                finally {
                    try {
                        sw.close();
                        sw = null;
                    }
                    catch (Throwable ths) {
                        ;
                    }
                    try {
                        pw.close();
                        pw = null;
                    }
                    catch (Throwable ths) {
                        ;
                    }
                }
            }

            // Written to the file first, then echoed to standard output, even when WriteLog
            // dropped it or no file is set.
            WriteLog (lLevel, sbMessage);
            
            // Use This line for standard output
            System.out.println (sbMessage.toString());
            sbMessage = null;
            sMessage = null;
        }
        catch (Throwable t) {
            sMessage = null;
        }
    }

    /**
     * Keeps the newest iMaxFiles archives of this log in the "backup" directory beside inputFile
     * and deletes the rest; archives are matched by the log's name without its last extension.
     */
    protected void ZipLogCleaner (File inputFile, int iMaxFiles) {
        String sFileName = null;
        String sOutputFileName = null;
        File oFileToDelete = null;
        File[] oFilesList = null;
        Vector oOrdinatedFilesList = null;
        
        try {
            // Archives are stored by ZipLogFile in the "backup" subdirectory
            oFileToDelete = new File (inputFile.getParent() + File.separator + "backup");
            if (oFileToDelete != null && oFileToDelete.isDirectory()){
                oFilesList = oFileToDelete.listFiles();
                oOrdinatedFilesList = new Vector();
                
                sFileName = inputFile.getName();
                int cnt = sFileName.lastIndexOf ('.');
                
                // Using cnt > 0 rather than >= 0 keeps a name that only starts with a dot, such as
                // ".log", whole, while "app.log" gives "app".
                if (cnt > 0)
                    sOutputFileName = sFileName.substring (0, cnt);
                else
                    sOutputFileName = sFileName;
                for (int iLength = 0; iLength < oFilesList.length; iLength++){
                    // indexOf == 0 is a prefix test: with base "app", both "app_x.zip" and
                    // "apps.zip" qualify.
                    if(oFilesList[iLength].getName().indexOf(sOutputFileName) == 0){
                        boolean bAdd = false;
                        int iOrdinatedLength = oOrdinatedFilesList.size();
                        // Insertion sort, newest first: the file goes before the first element it
                        // is at least as new as, or else at the end. For times 5, 9 and 7, the
                        // list becomes [5], then [9,5], then [9,7,5].
                        for(int iCnt = 0; iCnt < iOrdinatedLength; iCnt++){
                            File oElement = (File) oOrdinatedFilesList.elementAt(iCnt);
                            if(oFilesList[iLength].lastModified() >= oElement.lastModified()){
                                oOrdinatedFilesList.add(iCnt, oFilesList[iLength]);
                                bAdd = true;
                                break;
                            }
                        }
                        if(!bAdd)
                            oOrdinatedFilesList.add (oFilesList[iLength]);
                    }
                }
                // Deletes from the oldest end down to index iMaxFiles: with 33 archives and
                // iMaxFiles 30, indices 32, 31 and 30 go and the 30 newest stay; with iMaxFiles 0,
                // all of them go.
                for(int iCnt = oOrdinatedFilesList.size() - 1 ; iCnt >= iMaxFiles; iCnt--){
                    File oElement = (File) oOrdinatedFilesList.elementAt(iCnt);
                    oElement.delete();
                }
            }
        }
        catch (Throwable e) {
            ;
        }
        finally {
            try{
                if (oOrdinatedFilesList != null)
                    oOrdinatedFilesList.removeAllElements();
            }
            catch(Throwable x){};
            
            sFileName = null;
            sOutputFileName = null;
            oFileToDelete = null;
            oFilesList = null;
            oOrdinatedFilesList = null;
        }
    }

//  Compress the input file into a ZIP archive.
    protected void ZipLogFile (File inputFile) {
        byte[] buf = null;
        String sFileName = null;
        String sOutputFileName = null;
        FileInputStream oFileInputStream = null;
        FileOutputStream oFileOutputStream = null;
        ZipOutputStream oZipOutputStream = null;
        Calendar oRightNow = null;
        File backupDir = null;

        try {
            sFileName = inputFile.getName();
            int cnt = sFileName.lastIndexOf ('.');
            if (cnt > 0) {
                sOutputFileName = sFileName.substring (0, cnt);
            } else {
                sOutputFileName = sFileName;
            }
            oRightNow = Calendar.getInstance();

            oFileInputStream = new FileInputStream(inputFile.getAbsolutePath());
            backupDir = new File(inputFile.getParent()+File.separator+"backup");
            // mkdir creates only this last level; ResetLogFile has already made the log's own
            // directory with mkdirs.
            if (!backupDir.exists()){
                    backupDir.mkdir();
            }
            // The archive is named base name, underscore, the current time as yyyyMMddHHmmss and
            // ".zip", and holds one entry named after the original file, extension included.
            oFileOutputStream = new FileOutputStream(backupDir.getAbsolutePath()+File.separator+sOutputFileName+"_"+m_oZipDateFormat.format (oRightNow.getTime())+".zip");
            oZipOutputStream = new ZipOutputStream(oFileOutputStream);

            buf = new byte[1024];
            int len;
            // Level 6 is on Deflater's 0 to 9 scale; the file is copied through a 1024-byte buffer
            // until read returns no more bytes.
            oZipOutputStream.setLevel(6);
            oZipOutputStream.putNextEntry(new ZipEntry(inputFile.getName()));

            // Transfer bytes from the file to the ZIP file
            while ((len = oFileInputStream.read(buf)) > 0) {
                    oZipOutputStream.write(buf, 0, len);
            }
        } catch (Throwable e) {
          ;
        } finally {
          // Complete the entry
            try {
                    if(oFileInputStream != null)
                    oFileInputStream.close();
                } catch (Exception e) {
                    ;
                }

            // closeEntry comes before close so the entry is finished before the archive's
            // directory is written; each step is guarded on its own so one failure does not skip
            // the later closes.
            try{
                if(oZipOutputStream != null)
                oZipOutputStream.closeEntry();
            } catch (Exception e) {
                    ;
            }

            try{
                if(oZipOutputStream != null)
                oZipOutputStream.close();
            } catch (Exception e) {
                    ;
            }

            try{
                if(oFileOutputStream != null)
                oFileOutputStream.close();
            } catch (Exception e) {
                    ;
            }
            oFileInputStream = null;
            oZipOutputStream = null;
            oFileOutputStream = null;
            buf = null;
            sFileName = null;
            sOutputFileName = null;
            oRightNow = null;
        }
    }

    /**
     * Archives and deletes the existing file, prunes old archives, then creates the file anew with
     * the header line and two CR LF pairs. The header has no date, so findString does not match it
     * until a message is appended.
     */
    protected void ResetLogFile(int iMaxFiles){
        byte[] bycrlf = {13,10};
        FileOutputStream oFileOutputStream = null;
        try{
            if(m_sLogFile != null){
                // Made absolute so getParent is not null for a bare name like "app.log"; mkdirs
                // then creates any missing directories before the file and the backup directory
                // are made.
                File oLogFile = new File(m_sLogFile).getAbsoluteFile();
                File oLogDir = new File(oLogFile.getParent());
                oLogDir.mkdirs();
                if(oLogFile.exists()) {
                    // The zip is taken before the delete, and the cleaner runs after the new
                    // archive exists, so that archive is counted among those kept.
                    ZipLogFile(oLogFile);
                    oLogFile.delete();
                    ZipLogCleaner(oLogFile, iMaxFiles);
                }
                oFileOutputStream = new FileOutputStream(m_sLogFile);
                if(oFileOutputStream != null){
                    oFileOutputStream.write(m_sHEADER_MESSAGE.getBytes());
                    oFileOutputStream.write(bycrlf);
                    oFileOutputStream.write(bycrlf);
                    oFileOutputStream.flush();
                }
            }
        }
        catch(Throwable t){
            ;
        }
        finally{
            try{
                oFileOutputStream.close();
                oFileOutputStream = null;
            }
            catch(Exception e){
                ;
            }
            bycrlf = null;
            File oLogFile = null;
            File oLogDir = null;
        }
    }

    // Access method
    public synchronized static void SetLimit (long lLimit, long lFatalLimit) {
        // A value of zero or less turns off the matching size check in WriteLog; the new limits
        // apply to all loggers.
        m_lLimit = lLimit;
        m_lFatalLimit = lFatalLimit;
    }

    /**
     * When true, isLoggable uses the verbose mask, letting DEBUG messages through for every
     * logger.
     */
    public synchronized static void SetVerbose (boolean bVerbose) {
        m_bVerbose = bVerbose;
    }

    /**
     * Replaces only the last slash-separated segment: "core/db" with "cache" becomes "core/cache".
     * A name with no slash, or whose last slash is at index 0, is replaced whole.
     */
    public void SetName (String sName) {
        int iIndex = 0;
        String sTmp = null;
        try {
            if (m_sName != null) {
                iIndex = m_sName.lastIndexOf ("/");
                if (iIndex > 0) {
                    sTmp = m_sName.substring (0, iIndex + 1);
                    m_sName = sTmp + sName;
                    sTmp = null;
                }
                else {
                    m_sName = sName;
                }
            }
            else {
                m_sName = sName;
            }
        }
        catch (Throwable t) {
            ;
        }
    }
    
    /**
     * Returns true as soon as any line contains sSearchString, reading no further. If the file
     * cannot be opened the scanner stays null, its close throws and is caught, and false is
     * returned.
     */
    public static boolean findString(File oLogFile, String sSearchString) {
        Scanner oScanner = null;
        boolean isFound = false;
        try {
            oScanner = new Scanner(new FileReader(oLogFile));
          //first use a Scanner to get each line
            while (oScanner.hasNextLine() && !isFound) {
                isFound = oScanner.nextLine().indexOf(sSearchString) >= 0;
            }
          }
          catch(IOException e){
             /* Nothing is logged from this stage, as it would recurse into the logger itself. */
          }
          finally{
          //ensure the underlying stream is always closed
           //this only has any effect if the item passed to the Scanner
           //constructor implements Closeable (which it does in this case).
            try{
                oScanner.close();
            }
            catch(Exception n){
             //ignore
            }
        }
        return isFound;
    }

    
    private boolean sendMail(String sRecipients, String sText, String sSubject) {
        boolean isDone = true;

        try {
            Properties oEmailProperties = new Properties();

            oEmailProperties.setProperty("from", "logger@notify.example");
            oEmailProperties.setProperty("to", sRecipients);
            oEmailProperties.setProperty("subject", sSubject);
            oEmailProperties.setProperty("text", sText);
            send(oEmailProperties);
        } catch (Exception e) {
            isDone = false;
        }
        return isDone;
    }

    private boolean send(Properties oMessage) {
        FileOutputStream oFileOutputStream = null;
        boolean isDone = false;

        try {
            // Creates the complete file name;
            String sFname = "C:\\Nos2" + File.separator + "email" + File.separator + (System.currentTimeMillis()) + ".email";

            oFileOutputStream = new FileOutputStream(sFname);
            oMessage.store(oFileOutputStream, "");
            oFileOutputStream.flush();
            isDone = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oFileOutputStream != null) {
                    oFileOutputStream.close();
                }
                oFileOutputStream = null;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return isDone;
    }
    
    public String GetName() {
        return m_sName;
    }

    // Public interface
    public void LogExclusive(String sMessage){Publish(m_lEXCLUSIVE, sMessage, null);}

    /**
     * THROW is in both masks, so this passes the level filter at either verbosity, with Thrown's
     * stack trace appended; a null Thrown logs just the message.
     */
    public void LogThrown(String sMessage, Throwable Thrown){Publish(m_lTHROW, sMessage, Thrown);}

    /**
     * FATAL lines are measured against the separate, larger fatal size limit in WriteLog.
     */
    public void LogFatal(String sMessage){Publish(m_lFATAL, sMessage, null);}

    public void LogError(String sMessage){Publish(m_lERROR, sMessage, null);}

    public void LogWarning(String sMessage){Publish(m_lWARNING, sMessage, null);}

    public void LogInfo(String sMessage){Publish(m_lINFO, sMessage, null);}

    /**
     * Passes the level filter only after SetVerbose(true).
     */
    public void LogDebug(String sMessage){Publish(m_lDEBUG,sMessage, null);}

    public void Entering(String sMessage){Publish(m_lENTERING, sMessage, null);}

    public void Exiting(String sMessage){Publish(m_lEXITING,sMessage, null);}

    }
