/*
 * Queues email messages as properties files in an "email" folder under the working directory, and
 * sends them from a background daemon thread through JavaMail SMTP. The send overloads build a
 * Properties message and, when attachments are named, wait for each file or its ".error" marker to
 * appear. They then write the message to a numbered ".email" file while holding the shared folder
 * lock. The inner Sender thread is started by load and stopped by unload. About every five seconds
 * it lists the folder, then loads, sends and deletes each message file, and logs failed sends to
 * UNSENT.TXT. Values a message file leaves out fall back to the host, sender and recipient fields
 * set through the setters.
 */
package com.torbevex.nos2.scheduler;

import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailManager
{
	/**
	 * Counts completed one-second sleeps of the Sender loop; the folder is scanned and the count
	 * reset to zero each time it reaches 5.
	 */
	private int m_iCounter;
	/**
	 * Guards the email folder: send writes a new file and the Sender lists, reads and deletes
	 * files only while holding it, so the Sender never sees a message file that send in this class
	 * is still writing.
	 */
	private final Object m_oFsLock;
	/**
	 * Sequence number for queued file names, seeded at construction and incremented per stored
	 * message; a seed of 1000 gives 1000.email, then 1001.email.
	 */
	private long m_lEmailCount;
	private String m_sWorkingDir;
	private String m_sSmtpHost;
	private String m_sFrom;
	private String m_sTo;
	private File m_oEmailDir;
	private Sender m_oSender;
	private Logger m_oLogger;
	/**
	 * Default for the mail.smtp.auth session property, written as "true" or "false" by
	 * String.valueOf, when a queued message gives no value of its own.
	 */
	private boolean m_sSmtpAuthentication;
	private String m_sSmtpUser;
	private String m_sSmtpPassword;

	/* Number of 250 ms waits for an attachment to appear */
	private final int m_TIMEOUT_COUNTER = 240;

	/**
	 * Daemon worker that drains the email folder; m_isAlive keeps its loop going and m_isRunning
	 * reports that the loop has started and not yet ended, which shutdown and terminated read.
	 */
	class Sender extends Thread
	{
		private boolean m_isAlive;
		private boolean m_isRunning;
		private String m_sThreadName = "Sender";
		private WatchDogMonitor m_oWatchDogMonitor;

		Sender()
		{
			m_isAlive = true;
			m_isRunning = false;
			this.m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);
			// Resetting the shared counter makes the first scan come after five one-second sleeps.
			m_iCounter = 0;
			setName(m_sThreadName);
			// As a daemon it does not keep the JVM alive on exit.
			this.setDaemon(true);
		}

		@Override
		public void run()
		{
			FileInputStream oFileInputStream = null;
			FileOutputStream oUnsent = null;

			try
			{
				// The monitor is registered here, cleared at the top of every loop pass and
				// unregistered in the finally block below.
				WatchDog.getInstance().register(m_oWatchDogMonitor);
				try
				{
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				}
				catch(Exception e)
				{
					if(m_oLogger != null)
						m_oLogger.LogThrown("Error: ", e);
					else
						e.printStackTrace();
				}

				try
				{
					String sFname = m_sWorkingDir + File.separator + "email" + File.separator + "UNSENT.TXT";
					// Opened in append mode and kept open for the thread's whole life; if opening
					// fails, failed sends are only logged.
					oUnsent = new FileOutputStream(sFname, true);

				}
				catch(Exception e)
				{
					oUnsent = null;
					if(m_oLogger != null)
						m_oLogger.LogThrown("Unable to create UNSENT.TXT ", e);
					else
						e.printStackTrace();
				}

				m_isAlive = true;
				m_isRunning = true;
				while(m_isAlive)
				{
					this.m_oWatchDogMonitor.clear();
					// The counter reaches 5 after five one-second sleeps, so the scan runs about
					// every five seconds.
					if(m_iCounter == 5)
					{
						m_iCounter = 0;
						synchronized(m_oFsLock)
						{
							String[] sEmailList;
							// File.list returns null when the folder is absent or unreadable, in
							// which case nothing is done on this pass.
							if((sEmailList = m_oEmailDir.list()) != null)
							{
								for(int i = 0; i < sEmailList.length; i++)
								{
									// The failure log shares the folder, so it is skipped,
									// ignoring case.
									if(!sEmailList[i].equalsIgnoreCase("UNSENT.TXT"))
									{
										String sFname = m_sWorkingDir + File.separator + "email" + File.separator + sEmailList [i];
										Properties oEmailProperties;
										try
										{
											oEmailProperties = new Properties();
											oFileInputStream = new FileInputStream(sFname);
											oEmailProperties.load(oFileInputStream);
										}
										catch(Exception e)
										{
											// A null here marks a file that could not be read, so
											// no send is attempted for it.
											oEmailProperties = null;
											if(m_oLogger != null)
												m_oLogger.LogThrown("Unable lo load email message ", e);
											else
												e.printStackTrace();
										}
										finally
										{
											try
											{
												if(oFileInputStream != null) oFileInputStream.close();
												// Clearing the reference stops the next file's
												// finally block from closing an already closed
												// stream.
												oFileInputStream = null;
											}
											catch(Throwable t)
											{
												if(m_oLogger != null)
													m_oLogger.LogThrown("Error during oFileInputStream.close() ", t);
												else
													t.printStackTrace();
											}
										}

										if(oEmailProperties != null)
										{
											try
											{
												/* Get properties for mail server. */
												String sValue = oEmailProperties.getProperty("smtpHost", m_sSmtpHost);
												// System.getProperties returns the live JVM-wide
												// properties, so these SMTP settings persist across
												// messages and are visible to the whole process.
												java.util.Properties oProperties = System.getProperties();
												oProperties.put("mail.smtp.host", sValue);
												oProperties.put("mail.smtp.port", NOS2MailConfiguration.getInstance().getMailSmtpPort());
												// A message's own mail.smtp.auth value overrides
												// m_sSmtpAuthentication.
												sValue = oEmailProperties.getProperty("mail.smtp.auth", String.valueOf(m_sSmtpAuthentication));
												oProperties.put("mail.smtp.auth", sValue);

												Authenticator oAuthenticator = new Authenticator()
												{
													protected PasswordAuthentication getPasswordAuthentication()
													{
														// The credentials are read from the fields when the
														// session asks for them, not when the authenticator
														// is built.
														return new PasswordAuthentication(m_sSmtpUser, m_sSmtpPassword);
													}
												};

												// getDefaultInstance returns the JVM-wide default
												// session, which is created on the first call and
												// reused after that.
												Session oSession = Session.getDefaultInstance(oProperties, oAuthenticator);
												/* Define a new mail message. */
												Message oMessage = new MimeMessage(oSession);
												/* Set the from address. */
												sValue = oEmailProperties.getProperty("from", m_sFrom);
												InternetAddress oFrom = new InternetAddress(sValue);
												oMessage.setFrom(oFrom);
												/* Parse and set the recipients addresses. */
												sValue = oEmailProperties.getProperty("to", m_sTo);
												/* Replace ; with , */ 
												sValue = sValue.replace(';', ',');
												InternetAddress[] oTo = InternetAddress.parse(sValue);
												oMessage.setRecipients(Message.RecipientType.TO, oTo);

												/* CC recipient */
												sValue = oEmailProperties.getProperty("cc", "");
												// CC and BCC are set only when the message gives a
												// non-empty list.
												if(sValue.length() > 0)
												{
													/* Replace ; with , */
													sValue = sValue.replace(';', ',');

													InternetAddress[] oCc = InternetAddress.parse(sValue);
													oMessage.setRecipients(Message.RecipientType.CC, oCc);
												}

												/* BCC recipient */
												sValue = oEmailProperties.getProperty("bcc", "");
												if(sValue.length() > 0)
												{
													/* Replace ; with , */
													sValue = sValue.replace(';', ',');

													InternetAddress[] oBcc = InternetAddress.parse(sValue);
													oMessage.setRecipients(Message.RecipientType.BCC, oBcc);
												}

												sValue = oEmailProperties.getProperty("subject");
												oMessage.setSubject(sValue);
												String sAttachment = oEmailProperties.getProperty("attachment", "");
												// With attachments, the body becomes multipart: the
												// text as the first part, then one part per
												// ";"-separated file path.
												if(sAttachment.length() > 0)
												{
													Multipart oMultipart = new MimeMultipart();
													MimeBodyPart oMimeBodyPart = new MimeBodyPart();
													sValue = oEmailProperties.getProperty("text");
													oMimeBodyPart.setText(sValue);
													oMultipart.addBodyPart(oMimeBodyPart);

													String sFilename;
													StringTokenizer oStringTokenizer = new StringTokenizer(sAttachment, ";");
													while(oStringTokenizer.hasMoreTokens())
													{
														sFilename = oStringTokenizer.nextToken();

														oMimeBodyPart = new MimeBodyPart();
														DataSource oDataSource = new FileDataSource(sFilename);
														oMimeBodyPart.setDataHandler(new DataHandler(oDataSource));
														// FileDataSource.getName gives the file name without
														// its directory, so recipients see only that name.
														oMimeBodyPart.setFileName(oDataSource.getName());
														oMultipart.addBodyPart(oMimeBodyPart);
													}

													oMessage.setContent(oMultipart);
												}
												else
												{
													sValue = oEmailProperties.getProperty("text");
													oMessage.setText(sValue);
												}

												oMessage.setSentDate(new Date());
												if(m_oLogger != null)
													m_oLogger.LogDebug("Sending email: " + oEmailProperties.toString());

												// Transport.send connects, sends and closes, and
												// throws on any failure, which the catch below
												// handles.
												Transport.send(oMessage);
												if(m_oLogger != null)
													m_oLogger.LogInfo("Email sent: " + oEmailProperties.toString());
											}
											catch(Exception e)
											{
												// The failed message is logged and appended to
												// UNSENT.TXT as "time - properties" followed by
												// CRLF; its file is still deleted below, so it is
												// not retried.
												if(m_oLogger != null)
												{
													m_oLogger.LogError("Unable to send email: ");
													m_oLogger.LogError(e.getMessage());
												}
												else
													e.printStackTrace();

												try
												{
													if(oUnsent != null)
													{
														String sValue = Calendar.getInstance().getTime().toString() + " - " + oEmailProperties.toString();
														oUnsent.write(sValue.getBytes());
														oUnsent.write((int)'\r');
														oUnsent.write((int)'\n');
														oUnsent.flush();
													}
												}
												catch(Exception ee)
												{
													if(m_oLogger != null)
														m_oLogger.LogThrown("Error: ", ee);
													else
														ee.printStackTrace();
												}
											}
										}

										// Deletion runs whether or not the send succeeded, so each
										// file gets one send attempt.
										try
										{
											File oEmailFile = new File(sFname);

											if(m_oLogger != null)
											{
												m_oLogger.LogDebug("deleting " + sFname);
											}

											try
											{
												oEmailFile.delete();
											}
											catch(Throwable t)
											{
												if(m_oLogger != null)
													m_oLogger.LogThrown("Error during oEmailFile.delete() ", t);
												else
													t.printStackTrace();
											}

											// The whole attachment value is treated as one path;
											// when it names an existing file, that file is
											// deleted, and so is its parent folder if it is left
											// empty.
											File oAttachmentFile = new File(oEmailProperties.getProperty("attachment", ""));

											if(m_oLogger != null)
											{
												m_oLogger.LogDebug("deleting " + oEmailProperties.getProperty("attachment", ""));
											}

											if(oAttachmentFile != null && oAttachmentFile.exists())
											{
												File oDirFile = oAttachmentFile.getParentFile();

												try
												{
													oAttachmentFile.delete();
												}
												catch(Throwable t)
												{
													if(m_oLogger != null)
														m_oLogger.LogThrown("Error during oAttachmentFile.delete() ", t);
													else
														t.printStackTrace();
												}

												if(oDirFile.listFiles().length == 0)
												{
													try
													{
														oDirFile.delete();
													}
													catch(Throwable t)
													{
														if(m_oLogger != null)
															m_oLogger.LogThrown("Error during oDirFile.delete() ", t);
														else
															t.printStackTrace();
													}

													if(m_oLogger != null)
													{
														m_oLogger.LogDebug("deleting " + oDirFile.getAbsolutePath());
													}
												}
											}
										}
										catch(Exception e)
										{
											if(m_oLogger != null)
												m_oLogger.LogThrown("Error: Unable to delete email message ", e);
											else
												e.printStackTrace();
										}
									}
								}
							}
						}
					}
					// The sleep runs on every pass, and the counter grows only if the sleep is not
					// interrupted.
					try
					{
						Thread.currentThread().sleep(1000);
						m_iCounter++;
					}
					catch(Exception e)
					{
						if(m_oLogger != null)
							m_oLogger.LogThrown("Error: ", e);
						else
							e.printStackTrace();
					}
				}
			}
			catch(Exception e)
			{
				if(m_oLogger != null)
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();
			}
			finally
			{
				try
				{
					if(oUnsent != null)
					{
						oUnsent.close();
					}

					oUnsent = null;
				}
				catch(Throwable t)
				{
					if(m_oLogger != null)
						m_oLogger.LogThrown("Error during oUnsent.close() ", t);
					else
						t.printStackTrace();
				}

				// Clearing this flag lets shutdown's wait end and makes terminated return true.
				m_isRunning = false;

				WatchDog.getInstance().unregister(m_oWatchDogMonitor);
				m_oWatchDogMonitor = null;

				if(m_oLogger != null)
					m_oLogger.LogInfo(getName() + " is off");
			}
		}

		/**
		 * Clears m_isAlive, then polls every 250 ms for up to 5 seconds until the loop exits. It
		 * also returns early if the clock moves backwards. The thread is not interrupted, so a
		 * scan still in progress can outlast the wait.
		 */
		public void shutdown()
		{
			try
			{
				if(m_oLogger != null) m_oLogger.LogInfo("Shutting down " + getName() + "...");
				m_isAlive = false;

				long lCurrentTime;
				long lDisableTime = System.currentTimeMillis();
				while(m_isRunning)
				{
					lCurrentTime = System.currentTimeMillis();
					// If the flag was cleared at time T, the method returns at the first check
					// made at T+5000 ms or later, even if the thread is still running.
					if(lDisableTime > lCurrentTime || (lCurrentTime - lDisableTime) >= 1000 * 5) return;

					Thread.currentThread().sleep(250);
				}
			}
			catch(Throwable eExit)
			{
				if(m_oLogger != null)
					m_oLogger.LogThrown("Error: ", eExit);
				else
					eExit.printStackTrace();
			}
		}

		/**
		 * Also true before run has set m_isRunning, since the flag starts false.
		 */
		public boolean terminated()
		{
			return !m_isRunning;
		}
	}

	/**
	 * Object constructor
	 *
	 * @param sWorkingDir - working directory
	 * @param oLogger - general logging
	 */
	public MailManager(String sWorkingDir, Logger oLogger)
	{
		// A null logger leaves m_oLogger null, and every error path then falls back to
		// printStackTrace.
		if(oLogger != null) m_oLogger = new Logger("MAIL", oLogger);
		m_sWorkingDir = sWorkingDir;
		m_oEmailDir = new File(m_sWorkingDir + File.separator + "email");
		// The result of mkdirs is ignored; if the folder cannot be made, the Sender's scans find
		// nothing and send's file writes fail.
		m_oEmailDir.mkdirs();
		m_oFsLock = new Object();
		// Seeding with the current time in milliseconds keeps names from one instance distinct
		// from those of an earlier run, unless the earlier run queued far more messages than the
		// seconds that have passed.
		m_lEmailCount = System.currentTimeMillis();
	}

	/**
	 * Starts the sender thread
	 */
	public void load()
	{
		if(m_oLogger != null) m_oLogger.LogInfo("Starting mail manager...");
		// This must run before unload and unloaded, which both dereference m_oSender.
		m_oSender = new Sender();
		m_oSender.start();
	}
 
	/**
	 * Stops the sender thread
	 */
	public void unload()
	{
		if(m_oLogger != null) m_oLogger.LogInfo("Shutting down mail manager...");
		m_oSender.shutdown();
	}

	public boolean unloaded()
	{
		return m_oSender.terminated();
	}

	/**
	 * Send email with specified body and no attachments
	 *
	 * @param sTitle - title
	 * @param sText - body
	 */
	public synchronized boolean send(String sMailType, String sTitle, String sText)
	{
		// An empty attachment value skips the attachment wait and sends a plain-text message.
		return send(sMailType, sTitle, sText, "");
	}

	/**
	 * Send email with specified body and attachtments
	 *
	 * @param sTitle - title
	 * @param sText - body
	 * @param sAttachment - attachments
	 */
	public synchronized boolean send(String sMailType, String sTitle, String sText, String sAttachment)
	{
		// For example, type "ALARM" and title "Disk" give "ALARM from NOS2: Disk"; no from or to
		// is set, so the Sender uses m_sFrom and m_sTo.
		String sSubject = sMailType + " " + "from NOS2: " + sTitle;

		Properties oEmailProperties = new Properties();
		oEmailProperties.setProperty("subject", sSubject);
		oEmailProperties.setProperty("text", sText);
		oEmailProperties.setProperty("attachment", sAttachment);

		return send(oEmailProperties);
	}

	/**
	 * Returns true only when the message file was written. Being synchronized, it serializes
	 * callers, and the attachment wait can hold the monitor for up to about 60 seconds per
	 * attachment.
	 */
	public synchronized boolean send(Properties oMessage)
	{
		FileOutputStream oFileOutputStream = null;
		boolean isDone = false;
		try
		{
			String sAttachment = oMessage.getProperty("attachment");
			if(sAttachment != null && !(sAttachment.equalsIgnoreCase("")))
			{
				String sFilename;
				StringTokenizer oStringTokenizer = new StringTokenizer(sAttachment, ";");
				while(oStringTokenizer.hasMoreTokens())
				{
					sFilename = oStringTokenizer.nextToken();
					//wait until the attachment or its error marker appears
					String sErrorFilename = sFilename.substring(0,sFilename.lastIndexOf("."))+".error";
					File oAttachFile = new File(sFilename);
					File oErrorFile = new File(sErrorFilename);
					int iCount = m_TIMEOUT_COUNTER;
					// The wait stops when either file exists or after 240 sleeps; on timeout the
					// message is still queued.
					while(!oAttachFile.exists() && !oErrorFile.exists())
					{
						iCount--;
						Thread.sleep(250);
						if(iCount == 0) break;
					}

					// The error marker is removed and logged, but the message is still queued.
					if(oErrorFile.exists())
					{
						oErrorFile.delete(); 

						if(m_oLogger != null)m_oLogger.LogError("ERROR in report request");
					}
				}
			}
			//put the mail in the queue read by the sender thread
			synchronized(m_oFsLock)
			{
				String sFname = m_sWorkingDir + File.separator + "email" + File.separator + m_lEmailCount + ".email";
				m_lEmailCount++;
				if(m_oLogger != null) m_oLogger.LogInfo("Storing email (" + sFname + "): " + oMessage.toString());
				oFileOutputStream = new FileOutputStream(sFname);
				// The properties format written here is the one the Sender reads back with
				// Properties.load.
				oMessage.store(oFileOutputStream, "");
				oFileOutputStream.flush();
				isDone = true;
			}
		}
		catch(Exception e)
		{
			if(m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
		finally
		{
			try
			{
				if(oFileOutputStream != null) oFileOutputStream.close();
				oFileOutputStream = null;
			}
			catch(Throwable t)
			{
				if(m_oLogger != null)
					m_oLogger.LogThrown("Error during oFileOutputStream.close() ", t);
				else
					t.printStackTrace();
			}
		}
		return isDone;
	}

	/**
	 * Change smtp host address
	 *
	 * @param sSmtpHost - smtp host ip address
	 */
	public synchronized void setSmtpHost(String sSmtpHost)
	{
		m_sSmtpHost = sSmtpHost;
	}

	/**
	 * Change 'from' email address to sFrom
	 *
	 * @param sFrom - 'from' email address
	 */
	public synchronized void setFrom(String sFrom)
	{
		m_sFrom = sFrom;
	}

	/**
	 * Change 'to' email address to sTo
	 *
	 * @param sTo - 'to' email address
	 */
	public synchronized void setTo(String sTo)
	{
		m_sTo = sTo;
	}

	/**
	 * Replaces the logger without synchronization; if construction throws, the old logger stays.
	 */
	public void setLog(String sLogPath)
	{
		try
		{
			m_oLogger = new Logger(sLogPath);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Set smtp user
	 *
	 * @param sSmtpUser - smtp user
	 */
	public synchronized void setSmtpUser(String sSmtpUser)
	{
		m_sSmtpUser = sSmtpUser;
	}

	/**
	 * Set smtp password
	 *
	 * @param sSmtpPw - password
	 */
	public synchronized void setSmtpPassword(String sSmtpPw)
	{
		m_sSmtpPassword = sSmtpPw;
	}

	/**
	 * Composes an email and queues it for sending.
	 * sRecipients= emails separate da ;
	 * */
	public boolean setEmailProperties(NOS2MailConfiguration oNOS2MailConfiguration, String sFilename, String sRecipients, String sText, String sSubject)
	{
		// Always returns true, since the result of send is ignored.
		boolean retval=true;
		try
		{
			Properties oEmailProperties = new Properties();
			oEmailProperties.setProperty("from", oNOS2MailConfiguration.getMailFrom());
			oEmailProperties.setProperty("to", sRecipients);
			oEmailProperties.setProperty("subject", sSubject);
			oEmailProperties.setProperty("text", sText);
			oEmailProperties.setProperty("attachment", sFilename);
			if(m_oLogger!=null) m_oLogger.LogInfo("Sending "+sFilename+" to "+sRecipients);
			send (oEmailProperties);
		}
		catch(Exception e)
		{
			if(m_oLogger!=null) m_oLogger.LogThrown("ERROR in sending mail ", e);
			else e.printStackTrace();
		}
		return retval;
	}
}
