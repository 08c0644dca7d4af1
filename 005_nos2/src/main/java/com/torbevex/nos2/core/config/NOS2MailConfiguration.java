/*
 * Holds the application's mail, error-report and PDF-folder settings, which can come from
 * defaults, from a properties file or from console prompts. Each field starts from a constructor
 * default. load and input overwrite only the values given as non-empty, and both then call
 * updateConfiguration, which copies every field into a TorbevexPropertiesFile mirror used by
 * toString, getProperties and save. The user name and password are kept in the form returned by
 * JCrypt2.encrypt and are passed through decrypt only in getUser and getPassword. getInstance
 * creates one shared instance lazily, but the public constructor also allows separate instances.
 */
package com.torbevex.nos2.core.config;

import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.JCrypt2;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class NOS2MailConfiguration
{
    
    /**
     * Shared instance, created by the first getInstance call. It stays null until then and is
     * never reset afterwards.
     */
    private static NOS2MailConfiguration m_oMailConfigurationInstance = null;
    
    /**
     * Copy of the fields, keyed by property name. Only updateConfiguration rewrites it, so it
     * falls behind the fields after a setter call until updateConfiguration runs again.
     */
    private TorbevexPropertiesFile m_oMailConfigProperties;
    
    private String m_sMailStoreProtocol;
    
    private String m_sMailTransportProtocol;
    
    /**
     * Holds the encrypted user name, not the plain one. getUser decrypts it on every call.
     */
    private String m_sMailUser;
    
    /**
     * Holds the encrypted password. getPassword decrypts it on every call.
     */
    private String m_sMailPassword;
    
    private String m_sMailPop3Host;
    
    private String m_sMailSmtpHost;
    
    /**
     * Auth flag and port are kept as text, for example "true" and "25", and are handed out without
     * parsing.
     */
    private String m_sMailSmtpAuth;
    
    private String m_sMailSmtpPort;
    
    private String m_sMailFrom;
    
    private String m_sMailDebug;
    
    private String m_sLang;
    
    /**
     * The default is built from the environment in the constructor. A non-empty
     * DotMatrix_pdf_folder value in load or input replaces the whole path.
     */
    private String m_sDotMatrixPdfFolder;
    
    /**
     * Recipient lists are stored exactly as given. Nothing here splits or checks them.
     */
    private String m_sErrorsRecipients;
    
    private String m_sBccErrorsRecipients;
    
    /**
     * Null when the instance is built without a parent logger, as getInstance() does. Every log
     * call checks for null, so without a logger failures stay silent, except in save.
     */
    private Logger m_oLogger;
    
    private boolean m_isSendErrors;
    
    private boolean m_isSendWarnings;
    
    /**
     * Read only inside load, where it decides whether mail.user and mail.password in the file are
     * treated as already encrypted. It is reset on each load.
     */
    private boolean m_isPwCrypted;
    
    public NOS2MailConfiguration(Logger oParent)
    {
       
        // A child logger is created only when a parent is given.
        if (oParent != null)
        {
            m_oLogger = new Logger("NOS2MailConfiguration", oParent);
        }
        
        m_oMailConfigProperties = new TorbevexPropertiesFile();
        
        m_sMailStoreProtocol = "pop3";
        m_sMailTransportProtocol = "";
        m_sMailUser = "";
        m_sMailPassword = "";
        m_sMailPop3Host = "";
        m_sMailSmtpHost = "";
        m_sMailSmtpAuth = "true";
        m_sMailSmtpPort = "25";
        m_sMailFrom = "";
        m_sMailDebug = "false";

        // If DOTMATRIX_PDF_DIR is unset, getenv returns null and string concatenation puts the
        // text null in front, giving null/pdf/reports on Unix.
        m_sDotMatrixPdfFolder = System.getenv("DOTMATRIX_PDF_DIR")
        + File.separator + "pdf" + File.separator + "reports";
        m_sLang = "";
        
        m_sErrorsRecipients = "";
        m_sBccErrorsRecipients = "";
        
        m_isSendErrors = true;
        m_isSendWarnings = false;
        m_isPwCrypted = false;
        
        // Fills the copy at once, so toString, getProperties and save show the defaults even if
        // load or input is never called.
        updateConfiguration();
    }
    
    public static NOS2MailConfiguration getInstance()
    {
        // Only the first call creates the instance. Later calls return the existing one.
        if (m_oMailConfigurationInstance == null)
        {
            m_oMailConfigurationInstance = new NOS2MailConfiguration(null);
        }
        
        return m_oMailConfigurationInstance;
    }
    
    public static NOS2MailConfiguration getInstance(Logger oParent)
    {
        // oParent is used only if this call creates the instance. If an earlier call came first,
        // oParent is ignored and the earlier logger, or none, stays in place.
        if (m_oMailConfigurationInstance == null)
        {
            m_oMailConfigurationInstance = new NOS2MailConfiguration(oParent);
        }
        
        return m_oMailConfigurationInstance;
    }
    
    /**
     * Reads sConfigFile as Java properties and overwrites each field whose key has a non-empty
     * value. Missing or empty keys keep the current value. If reading fails, the Properties stay
     * empty, so nothing changes except the refresh of the copy, and false is returned instead of
     * an exception.
     */
    public boolean load(String sConfigFile)
    {
        boolean isDone = true;
        Properties oProperties = new Properties();
        
        try
        {
            FileInputStream oFileInputStream =
                new FileInputStream(new File(sConfigFile));
            
            oProperties.load(oFileInputStream);
            oFileInputStream.close();
            oFileInputStream = null;
        }
        catch (Exception e)
        {
            // There is no early return here. The lookups below still run against the empty
            // Properties, and updateConfiguration still runs at the end.
            isDone = false;
        }
        
        String sValue;
        
        if ((sValue = oProperties.getProperty("mail.store.protocol", "")).length() > 0)
        {
            m_sMailStoreProtocol = sValue;
        }

        if ((sValue =
            oProperties.getProperty("mail.transport.protocol", "")).length() > 0)
        {
            m_sMailTransportProtocol = sValue;
        }
        
        // Must be read before mail.user and mail.password, because both branches depend on it.
        // Boolean.valueOf ignores case: "TRUE" gives true, while "yes" or "1" give false.
        if ((sValue =
            oProperties.getProperty("pw_crypted", "")).length() > 0)
            {
            m_isPwCrypted = Boolean.valueOf(sValue);
            }
            else
            {
                // Resetting here keeps a previous load's setting from carrying over to a file that
                // lacks the key.
                m_isPwCrypted = false;
            }

        if ((sValue = oProperties.getProperty("mail.user", "")).length() > 0)
        {
            // Plain values are wrapped in parentheses so that one path below handles them. For
            // example, with pw_crypted false, bob becomes (bob), is cut back to bob and is passed
            // to encrypt. With pw_crypted true, a value in parentheses is still encrypted, and any
            // other value is kept as it is.
            if (!m_isPwCrypted)
            {
                sValue ="(" + sValue + ")";
            }
            if (sValue.startsWith("("))
            {
                    
                // Removes the first and last characters, which are taken to be the parentheses.
                sValue = sValue.substring(1,sValue.length()-1);
                try
                {
                    JCrypt2 oJCrypt2 = new JCrypt2();
                    m_sMailUser = oJCrypt2.encrypt(sValue);
                }
                catch (Exception ex)
                {
                    // If encryption throws, m_sMailUser keeps its previous value. The error is
                    // logged only when a logger exists.
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogError("ERROR in encrypt password");
                        m_oLogger.LogThrown("ERROR ", ex);
                    }
                }    
            }
            else
            {
                m_sMailUser = sValue;
            }
            
            
        }

        if ((sValue =
            oProperties.getProperty("mail.password", "")).length() > 0)
        {
            // Follows the same rule as mail.user: plain or parenthesised values are encrypted, and
            // other values are stored as they are.
            if (!m_isPwCrypted)
            {
                sValue ="(" + sValue + ")";
            }
            
            if (sValue.startsWith("("))
            {
                sValue = sValue.substring(1,sValue.length()-1);
                try
                {
                    JCrypt2 oJCrypt2 = new JCrypt2();
                    m_sMailPassword = oJCrypt2.encrypt(sValue);
                }
                catch (Exception ex)
                {
                    // If encryption throws, m_sMailPassword keeps its previous value.
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogError("ERROR in encrypt password");
                        m_oLogger.LogThrown("ERROR ", ex);
                    }
                }
                    
            }
            else
            {
                m_sMailPassword = sValue;
            }
        }

        if ((sValue =
            oProperties.getProperty("mail.pop3.host", "")).length() > 0)
        {
            m_sMailPop3Host = sValue;
        }

        if ((sValue =
            oProperties.getProperty("mail.smtp.host", "")).length() > 0)
        {
            m_sMailSmtpHost = sValue;
        }

        if ((sValue =
            oProperties.getProperty("mail.smtp.auth", "")).length() > 0)
        {
            m_sMailSmtpAuth = sValue;
        }

        if ((sValue =
            oProperties.getProperty("mail.smtp.port", "")).length() > 0)
        {
            m_sMailSmtpPort = sValue;
        }

        if ((sValue =
            oProperties.getProperty("mail.from", "")).length() > 0)
        {
            m_sMailFrom = sValue;
        }

        if ((sValue =
            oProperties.getProperty("mail.debug", "")).length() > 0)
        {
            m_sMailDebug = sValue;
        }

        if ((sValue =
            oProperties.getProperty("DotMatrix_pdf_folder", "")).length() > 0)
        {
            m_sDotMatrixPdfFolder = sValue;
        }
        
       
        if ((sValue =
            oProperties.getProperty("errors_recipients", "")).length() > 0)
        {
            m_sErrorsRecipients = sValue;
        }
        
        if ((sValue =
            oProperties.getProperty("bcc_errors_recipients", "")).length() > 0)
        {
            m_sBccErrorsRecipients = sValue;
        }

        // send_errors and send_warnings go through Boolean.valueOf, so any non-empty value other
        // than a case-insensitive true turns the flag off.
        if ((sValue =
            oProperties.getProperty("send_errors", "")).length() > 0)
        {
            m_isSendErrors = Boolean.valueOf(sValue);
        }
        
        if ((sValue =
            oProperties.getProperty("send_warnings", "")).length() > 0)
        {
            m_isSendWarnings = Boolean.valueOf(sValue);
        }
        
        if ((sValue =
            oProperties.getProperty("lang", "")).length() > 0)
           {
               m_sLang = sValue;
           }
        
        // Refreshes the copy after all fields are set, so a following save writes the merged
        // result.
        updateConfiguration();
        
        return isDone;
    }
    
    /**
     * Prompts on the console for each setting in a fixed order, showing the current value in
     * parentheses; pressing Enter keeps it. At end of input, readLine returns null and trim
     * throws. The catch then returns false: answers given so far stay in the fields, but
     * updateConfiguration is skipped.
     */
    public boolean input()
    {
        boolean isDone = true;
        
        try
        {
            // Left open, because closing the reader would also close System.in.
            BufferedReader oBufferedReader =
                new BufferedReader(new InputStreamReader(System.in));
            
            String sLine;
            
            System.out.println("");
            System.out.println(
                "Please input mail configuration manually (press Enter to leave default value):");
            System.out.println("");
            System.out.print("mail_store_protocol = (" + m_sMailStoreProtocol + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sMailStoreProtocol = sLine;
            }
            
            System.out.print("mail_transport_protocol = (" + m_sMailTransportProtocol + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sMailTransportProtocol = sLine;
            }

            // The value shown is the stored, encrypted form of the user name, not the plain one.
            System.out.print("mail_user = (" + m_sMailUser + ") ");
            
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                // Unlike load, input always encrypts a non-empty answer. Only a matching pair of
                // outer parentheses is removed first, so both (bob) and bob end up as
                // encrypt("bob").
                if (sLine.startsWith("(") && sLine.endsWith(")"))
                {
                    sLine = sLine.substring(1,sLine.length()-1);
                }
                try
                {
                    JCrypt2 oJCrypt2 = new JCrypt2();
                    m_sMailUser = oJCrypt2.encrypt(sLine);
                }
                catch (Exception ex)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogError("ERROR in encrypt password");
                        m_oLogger.LogThrown("ERROR ", ex);
                    }
                }                
            }
            
            // As with the user name, the prompt shows the encrypted password, and any non-empty
            // answer is encrypted.
            System.out.print("mail_password = (" + m_sMailPassword + ") ");
            
          
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                if (sLine.startsWith("(") && sLine.endsWith(")"))
                {
                    sLine = sLine.substring(1,sLine.length()-1);
                }
                try
                {
                    JCrypt2 oJCrypt2 = new JCrypt2();
                    m_sMailPassword = oJCrypt2.encrypt(sLine);
                }
                catch (Exception ex)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogError("ERROR in encrypt password");
                        m_oLogger.LogThrown("ERROR ", ex);
                    }
                }
                
            }
            
            System.out.print("mail_pop3_host = (" + m_sMailPop3Host + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sMailPop3Host = sLine;
            }

            System.out.print("mail_smtp_host = (" + m_sMailSmtpHost + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sMailSmtpHost = sLine;
            }
            
            System.out.print("mail_smtp_auth = (" + m_sMailSmtpAuth + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sMailSmtpAuth = sLine;
            }
            
            System.out.print("mail_smtp_port = (" + m_sMailSmtpPort + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sMailSmtpPort = sLine;
            }

            System.out.print("mail_from = (" + m_sMailFrom + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sMailFrom = sLine;
            }
            
            System.out.print("mail_debug = (" + m_sMailDebug + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sMailDebug = sLine;
            }
           
            
            System.out.print("DotMatrix_pdf_folder = (" + m_sDotMatrixPdfFolder + ") ");

            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sDotMatrixPdfFolder = sLine;
            }
            
            System.out.print("errors_recipients = (" + m_sErrorsRecipients + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sErrorsRecipients = sLine;
            }
            
            System.out.print("bcc_errors_recipients = (" + m_sBccErrorsRecipients + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sBccErrorsRecipients = sLine;
            }
            
            // Flags are shown as true or false. The answer goes through Boolean.valueOf, so only a
            // case-insensitive true sets them.
            System.out.print("send_errors = (" + m_isSendErrors + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_isSendErrors = Boolean.valueOf(sLine);
            }
            
            System.out.print("send_warnings = (" + m_isSendWarnings + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_isSendWarnings = Boolean.valueOf(sLine);
            }
            
            System.out.print("lang = (" + m_sLang + ") ");
            
            if ((sLine = oBufferedReader.readLine().trim()).length() > 0)
            {
                m_sLang = sLine;
            }
            
            // Reached only if every prompt was read, so the copy is refreshed only after a
            // complete session.
            updateConfiguration();
            
        }
        catch (Exception e)
        {
            isDone = false;
        }
        
        return isDone;
    }
    
    @Override
    public String toString()
    {
        // Delegates to the copy, so changes made by setters appear here only after
        // updateConfiguration.
        return m_oMailConfigProperties.toString();
    }
    
    /**
     * Copies every field into the copy under the key names load reads, so a save followed by a
     * load restores the same values.
     */
    public void updateConfiguration()
    {
        
        m_oMailConfigProperties.setProperty("mail.store.protocol", m_sMailStoreProtocol);
        m_oMailConfigProperties.setProperty("mail.transport.protocol", m_sMailTransportProtocol);
        // User name and password go in encrypted, which is why pw_crypted is always written as
        // true below.
        m_oMailConfigProperties.setProperty("mail.user", m_sMailUser);
        m_oMailConfigProperties.setProperty("mail.password", m_sMailPassword);
        m_oMailConfigProperties.setProperty("mail.pop3.host", m_sMailPop3Host);
        m_oMailConfigProperties.setProperty("mail.smtp.host", m_sMailSmtpHost);
        m_oMailConfigProperties.setProperty("mail.smtp.auth", m_sMailSmtpAuth);
        m_oMailConfigProperties.setProperty("mail.smtp.port", m_sMailSmtpPort);
        m_oMailConfigProperties.setProperty("mail.from", m_sMailFrom);
        m_oMailConfigProperties.setProperty("mail.debug", m_sMailDebug);
        
        m_oMailConfigProperties.setProperty("DotMatrix_pdf_folder", m_sDotMatrixPdfFolder);
        
        m_oMailConfigProperties.setProperty("errors_recipients", m_sErrorsRecipients);
        m_oMailConfigProperties.setProperty("bcc_errors_recipients", m_sBccErrorsRecipients);
         
        m_oMailConfigProperties.setProperty("send_errors", String.valueOf(m_isSendErrors));
        m_oMailConfigProperties.setProperty("send_warnings", String.valueOf(m_isSendWarnings));
        m_oMailConfigProperties.setProperty("lang", m_sLang);
        
        // Tells a later load to keep mail.user and mail.password as they are, unless a value
        // starts with an opening parenthesis.
        m_oMailConfigProperties.setProperty("pw_crypted", "true");
    }
    
    /**
     * Returns the live copy object itself. Changes made through it are overwritten by the next
     * updateConfiguration.
     */
    public TorbevexPropertiesFile getProperties()
    {
        return m_oMailConfigProperties;
    }
    
    /**
     * Writes the copy, not the fields, to sConfigFile in properties format with an empty comment,
     * replacing any existing file. Returns true only when store and close both succeed. Errors go
     * to the logger, or to standard error when there is none.
     */
    public boolean save(String sConfigFile)
    {
        boolean isDone = false;
        
        try
        {
            FileOutputStream oFileOutputStream =
                new FileOutputStream(new File(sConfigFile));
            m_oMailConfigProperties.store(oFileOutputStream, "");
            oFileOutputStream.close();
            oFileOutputStream = null;
            isDone = true;
        }
        catch (Exception e)
        {
            if (m_oLogger != null)
            {
                m_oLogger.LogThrown("Error: ", e);
            }
            else
            {
                e.printStackTrace();
            }
        }
        
        return isDone;
    }

    public String getDotMatrixPdfFolder()
    {
        return m_sDotMatrixPdfFolder;
    }
    
    public String getMailFrom()
    {
        return m_sMailFrom;
    }
    
    public String getMailSmtpHost()
    {
        return m_sMailSmtpHost;
    }
    
    public String getMailSmtpPort()
    {
        return m_sMailSmtpPort;
    }
    
    public String getLang()
    {
        return m_sLang;
    }
    
    public String getErrorsRecipients()
    {
        return m_sErrorsRecipients;
    }
    
    public String getBccErrorsRecipients()
    {
        return m_sBccErrorsRecipients;
    }
    
    public boolean isSendErrors()
    {
        return m_isSendErrors;
    }
    
    public boolean isSendWarnings()
    {
        return m_isSendWarnings;
    }
    
    public String getAuthentication()
    {
        return m_sMailSmtpAuth;
    }
    
    /**
     * Decrypts the stored user name on every call. If decryption fails, it logs the message when a
     * logger exists and returns an empty string, so an empty result can mean either failure or an
     * empty name.
     */
    public String getUser()
    {
        String sUser = "";
       
        try
        {
            JCrypt2 oJCrypt2 = new JCrypt2();
            sUser = oJCrypt2.decrypt(m_sMailUser);
           
        }
        catch (Exception e)
        {
           
            if (m_oLogger != null)
            {
                m_oLogger.LogError("ERROR interface getUser " + e.getMessage());
            }
            
        }
        
              
        return sUser;
    }
    
    /**
     * Works like getUser: it decrypts on each call and returns an empty string on failure.
     */
    public String getPassword()
    {
        String sPassword = "";
        try
        {
            JCrypt2 oJCrypt2 = new JCrypt2();
            sPassword = oJCrypt2.decrypt(m_sMailPassword);
           
        }
        catch (Exception e)
        {
           
            if (m_oLogger != null)
            {
                m_oLogger.LogError("ERROR interface getPassword " + e.getMessage());
            }
            
        }
        
        
        return sPassword;
    }

    /**
     * These setters change only the field. Call updateConfiguration before save, toString or
     * getProperties to include the change.
     */
    public void setIsSendErrors (boolean isSendErrors)
    {
        m_isSendErrors = isSendErrors;
    }
    
    public void setIsSendWarninigs (boolean isSendWarnings)
    {
        m_isSendWarnings = isSendWarnings;
    }
    
    public void setErrorsRecipients(String sErrorRecipients)
    {
        m_sErrorsRecipients = sErrorRecipients;
    }
    
    public void setBccErrorsRecipients(String sBccErrorRecipients)
    {
        m_sBccErrorsRecipients = sBccErrorRecipients;
    }
}
