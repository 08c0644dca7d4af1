/*
 * Spools outgoing mail as Properties files in the email folder under the working directory and
 * delivers them from a background daemon thread through JavaMail. The send overloads build or take
 * a Properties message, optionally wait for its attachment files to appear, then write it to a new
 * numbered .email file while holding m_oFsLock. The Sender thread, started by load, scans that
 * folder about every five seconds under the same lock. It sends each file other than UNSENT.TXT,
 * using the SMTP defaults from the setters unless the file overrides them, appends failures to
 * UNSENT.TXT and deletes each processed file. unload asks the thread to stop and waits up to five
 * seconds, and unloaded reports whether it has stopped.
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

//---------------------------------------------------------------------
public class MailManager
{
	/**
	 * Seconds since the last folder scan; the Sender loop adds one after each one-second sleep and
	 * scans when it reaches 5.
	 */
	private int m_iCounter;
	/**
	 * Guards the email folder: send writes a new file and the Sender lists and reads files only
	 * while holding this lock, so the Sender does not scan while a message is being written.
	 */
	private final Object m_oFsLock;
	/**
	 * Number used for the next .email file name, seeded from the clock in the constructor and
	 * incremented under m_oFsLock; seeded with 1000 it yields 1000.email, then 1001.email.
	 */
	private long m_lEmailCount;
	private String m_sWorkingDir;
	private String m_sSmtpHost;
	private String m_sSmtpPort;
	private String m_sFrom;
	private String m_sTo;
	private File m_oEmailDir;
	private Sender m_oSender;
	private Logger m_oLogger;
	private boolean m_sSmtpAuthentication;
	private String m_sSmtpUser;
	private String m_sSmtpPassword;
	/**
	 * Number of 250 ms waits allowed per attachment in send; 240 waits of 250 ms give at most one
	 * minute.
	 */
	private final int m_TIMEOUT_COUNTER = 240;

	//---------------------------------------------------------------------
	class Sender extends Thread
	{
		/**
		 * Loop condition for run; shutdown clears it so the loop ends after its current pass.
		 */
		private boolean m_isAlive;
		/**
		 * True only between the setup in run and its finally block, so shutdown and terminated can
		 * tell whether the loop has exited.
		 */
		private boolean m_isRunning;
		private String m_sThreadName;
		/**
		 * Cleared once per loop pass so the WatchDog sees the thread as alive; set to null after
		 * it is unregistered.
		 */
		private WatchDogMonitor m_oWatchDogMonitor;

		Sender()
		{
			m_sThreadName = "Sender";
			m_isAlive = true;
			m_isRunning = false;
			// allocate a watch dog monitor.
			m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);
			// Resets the outer scan counter so a new Sender waits a full five passes before its
			// first scan.
			m_iCounter = 0;
			setName(m_sThreadName);
			// As a daemon thread it does not keep the JVM running if unload is never called.
			setDaemon(true);
		}

		public void run()
		{
			FileInputStream oFileInputStream = null;
			FileOutputStream oUnsent = null;

			// The outer try exists for the finally block below, which closes UNSENT.TXT, clears
			// m_isRunning and unregisters the monitor on any exit.
			try
			{
				// register the monitor.
				WatchDog.getInstance().register(m_oWatchDogMonitor);

				try
				{
					// use this run method only to kill some time until it's
					// time to send emails...
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				}
				catch(Exception ee)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error: ", ee);
					else
						ee.printStackTrace();
				}

				// Create our unsent file to store messages which cannot be sent
				// due to SMTP server problems, e.g. can't connect to the SMTP
				// server, or authentication failure.
				try
				{
					String sFname = m_sWorkingDir + File.separator + "email" +
						File.separator + "UNSENT.TXT";
					// Opened in append mode, so failure lines accumulate across runs; if it cannot
					// be opened, oUnsent stays null and failures are only logged.
					oUnsent = new FileOutputStream(sFname, true);
				}
				catch(Exception ioe)
				{
					oUnsent = null;

					if (m_oLogger != null)
						m_oLogger.LogThrown("Unable to create UNSENT.TXT ", ioe);
					else
						ioe.printStackTrace();
				}

				m_isAlive = true;
				m_isRunning = true;

				while (m_isAlive == true)
				{
					// clear the watch dog monitor.
					m_oWatchDogMonitor.clear();

					// With the one-second sleep at the end of each pass, this check lets a scan
					// happen about every five seconds.
					if (m_iCounter == 5)
					{
						m_iCounter = 0;

						synchronized(m_oFsLock)
						{
							String[] sEmailList;

							// list returns null when the folder is missing or unreadable, in which
							// case this pass does nothing.
							if ((sEmailList = m_oEmailDir.list()) != null)
							{
								String sFname;

								for (int ii=0; ii<sEmailList.length; ++ii)
								{
									// check if it is UNSENT.TXT: do not send it
									if (sEmailList[ii].equalsIgnoreCase("UNSENT.TXT") == true)
										continue;

									Properties oEmailProperties = null;
									sFname = m_sWorkingDir + File.separator + "email" +
										File.separator + sEmailList[ii];

									try
									{
										// load Properties file
										oEmailProperties = new Properties();
										// Each message file is a Properties file as written by
										// send through Properties.store.
										oFileInputStream = new FileInputStream(sFname);
										oEmailProperties.load(oFileInputStream);
									}
									catch(Exception e)
									{
										if (m_oLogger != null)
											m_oLogger.LogThrown("Unable lo load email message ", e);
										else
											e.printStackTrace();
										// A file that cannot be loaded is not sent but still
										// reaches the deletion step below.
										oEmailProperties = null;
									}
									finally
									{
										try
										{
											if (oFileInputStream != null)
												oFileInputStream.close();

											oFileInputStream = null;
										}
										catch(Throwable t)
										{
											if (m_oLogger != null)
												m_oLogger.LogThrown("Error during oFileInputStream.close() ", t);
											else
												t.printStackTrace();
										}
									}

									boolean isSend = false;

									if (oEmailProperties != null)
									{
										try
										{
											// Each setting comes from the message file when
											// present, otherwise from the default set through the
											// setters.
											String sValue = oEmailProperties.getProperty("smtpHost", m_sSmtpHost);
											// set the SMTP host
											Properties oProperties = System.getProperties();
											// These values go into the JVM-wide system properties
											// and stay set for later messages; port and auth are
											// only replaced when a value is found, so an auth
											// setting from one file carries over to later files
											// without one.
											oProperties.put("mail.smtp.host", sValue);

											// set the SMTP port
											sValue = oEmailProperties.getProperty("mail.smtp.port", m_sSmtpPort);
											if (sValue != null)
												oProperties.put("mail.smtp.port", sValue);

											// authentication property
											sValue = oEmailProperties.getProperty("mail.smtp.auth");
											if (sValue != null)
												oProperties.put("mail.smtp.auth", sValue);

											// Credentials come from setSmtpUser and
											// setSmtpPassword and are handed to JavaMail when the
											// session asks for authentication.
											Authenticator oAuthenticator = new javax.mail.Authenticator()
												{
													protected PasswordAuthentication getPasswordAuthentication()
													{
														return new PasswordAuthentication(m_sSmtpUser, m_sSmtpPassword);
													}
												};

											Session oSession = Session.getDefaultInstance(oProperties, oAuthenticator);

											// create the Message object
											Message oMessage = new MimeMessage(oSession);

											// set the FROM and TO fields
											sValue = oEmailProperties.getProperty("from", m_sFrom);
											InternetAddress oFrom = new InternetAddress(sValue);
											oMessage.setFrom(oFrom);

											sValue = oEmailProperties.getProperty("to", m_sTo);
											// replace ';' with ','
											sValue = sValue.replace(';', ',');
											// Semicolons were turned into commas because parse
											// splits on commas: one;two becomes one,two and yields
											// two addresses. If neither the file nor setTo gave a
											// value, replace throws and the message counts as
											// failed.
											InternetAddress oTo[] = InternetAddress.parse(sValue);
											oMessage.setRecipients(Message.RecipientType.TO, oTo);

											// set CC recipients, if any
											sValue = oEmailProperties.getProperty("cc", "");

											// getProperty defaults to an empty string here, so no
											// CC header is set when the key is absent or blank.
											if (sValue.length() > 0)
											{
												// replace ';' with ','
												sValue = sValue.replace(';', ',');
												InternetAddress oCc[] = InternetAddress.parse(sValue);
												oMessage.setRecipients(Message.RecipientType.CC, oCc);
											}

											// set BCC recipients, if any
											sValue = oEmailProperties.getProperty("bcc", "");

											if (sValue.length() > 0)
											{
												// replace ';' with ','
												sValue = sValue.replace(';', ',');
												InternetAddress oBcc[] = InternetAddress.parse(sValue);
												oMessage.setRecipients(Message.RecipientType.BCC, oBcc);
											}

											// set the SUBJECT
											sValue = oEmailProperties.getProperty("subject");
											oMessage.setSubject(sValue);

											// set the message text and attachment(s), if any
											String sAttachment = oEmailProperties.getProperty("attachment", "");

											// With attachments the body becomes a multipart: a
											// text part first, then one part per
											// semicolon-separated path, each named after the last
											// element of its path.
											if (sAttachment.length() > 0)
											{
												Multipart oMultipart = new MimeMultipart();

												// set the text first...
												MimeBodyPart oMimeBodyPart = new MimeBodyPart();
												sValue = oEmailProperties.getProperty("text");
												oMimeBodyPart.setText(sValue);
												oMultipart.addBodyPart(oMimeBodyPart);

												// create and fill a message part for each attachment file
												StringTokenizer oStringTokenizer = new StringTokenizer(sAttachment, ";"); 

												while (oStringTokenizer.hasMoreTokens() == true)
												{
													String sFilename = oStringTokenizer.nextToken();
													oMimeBodyPart = new MimeBodyPart();
													DataSource oDataSource = new FileDataSource(sFilename);
													oMimeBodyPart.setDataHandler(new DataHandler(oDataSource));
													oMimeBodyPart.setFileName(oDataSource.getName());
													oMultipart.addBodyPart(oMimeBodyPart);
												}

												// add the Multipart to the message
												oMessage.setContent(oMultipart);
											}
											else
											{
												// without Multipart
												sValue = oEmailProperties.getProperty("text");
												// Plain text body when there are no attachments.
												oMessage.setText(sValue);
											}

											// set the Date: header
											oMessage.setSentDate(new Date());

											// send the Message
											if (m_oLogger != null)
												m_oLogger.LogInfo("Sending email: " + oEmailProperties.toString());

											// Transport.send connects using the session
											// properties; any failure lands in the catch below.
											Transport.send(oMessage);

											if (m_oLogger != null)
												m_oLogger.LogInfo("Email sent: " + oEmailProperties.toString());

											// Set only after a successful send; it gates deletion
											// of the attachment file below.
											isSend = true;

										}
										catch(Exception e)
										{
											if (m_oLogger != null)
											{
												m_oLogger.LogError("Unable to send email: ");
												m_oLogger.LogError(e.getMessage());
											}
											else
												e.printStackTrace();

											try
											{
												if (oUnsent != null)
												{
													// Each failure becomes one line: the current time, a
													// dash, then the message properties, ended by CR LF.
													String sValue = Calendar.getInstance().getTime().toString() +
														" - " + oEmailProperties.toString();
													oUnsent.write(sValue.getBytes());
													oUnsent.write(0x0d);
													oUnsent.write(0x0a);
													oUnsent.flush();
												}
											}
											catch(Exception ee)
											{
												if (m_oLogger != null)
													m_oLogger.LogThrown("Error: ", ee);
												else
													ee.printStackTrace();
											}
										}
									}

									// Runs for every listed file, so the message file is removed
									// whether sending succeeded, failed or the file could not be
									// loaded; a failed message remains only as its UNSENT.TXT
									// line.
									try
									{
										File oEmailFile = new File(sFname);

										if (m_oLogger != null)
											m_oLogger.LogDebug("deleting " + sFname);

										// finally, delete the email message Properties file
										try
										{
											oEmailFile.delete();
										}
										catch(Throwable t)
										{
											if (m_oLogger != null)
												m_oLogger.LogThrown("Error during oEmailFile.delete() ", t);
											else
												t.printStackTrace();
										}

										if (isSend == true)
										{
											// The whole attachment value is used as a single path
											// here, and it is deleted together with its parent
											// folder if that folder ends up empty.
											File oAttachmentFile =
												new File(oEmailProperties.getProperty("attachment", ""));

											if (m_oLogger != null)
												m_oLogger.LogDebug("deleting " +
													oEmailProperties.getProperty("attachment", ""));

											// check to see if there is an attachment file
											if ((oAttachmentFile != null) && (oAttachmentFile.exists() == true))
											{
												// then, finally, delete the attachment file...
												File oDirFile = oAttachmentFile.getParentFile();

												try
												{
													oAttachmentFile.delete();
												}
												catch(Throwable t)
												{
													if (m_oLogger != null)
														m_oLogger.LogThrown("Error during oAttachmentFile.delete() ", t);
													else
														t.printStackTrace();
												}

												// check if the directory has no(other) files
												if (oDirFile.listFiles().length == 0)
												{
													try
													{
														oDirFile.delete();
													}
													catch(Throwable t)
													{
														if (m_oLogger != null)
															m_oLogger.LogThrown("Error during oDirFile.delete() ", t);
														else
															t.printStackTrace();
													}

													if (m_oLogger != null)
														m_oLogger.LogDebug("deleting " + oDirFile.getAbsolutePath());
												}
											}
										}
									}
									catch(Exception e)
									{
										if (m_oLogger != null)
											m_oLogger.LogThrown("Error: Unable to delete email message ", e);
										else
											e.printStackTrace();
									}
								}
							}
						}
					}

					// Sleeping one second per pass and counting up drives the five-second scan
					// cycle; if the sleep throws, the error is logged and the count is not
					// advanced.
					try
					{
						Thread.sleep(1000);
						m_iCounter++;
					}
					catch(Exception eSleep)
					{
						if (m_oLogger != null)
							m_oLogger.LogThrown("Error: ", eSleep);
						else
							eSleep.printStackTrace();
					}
				}
			}
			catch(Exception eExit)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error: ", eExit);
				else
					eExit.printStackTrace();
			}
			finally
			{
				try
				{
					if (oUnsent != null)
						oUnsent.close();

					oUnsent = null;
				}
				catch(Throwable t)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oUnsent.close() ", t);
					else
						t.printStackTrace();
				}

				// Cleared after UNSENT.TXT is closed, so shutdown and terminated report the thread
				// as done only once the file is released.
				m_isRunning = false;
				// unregister the monitor.
				WatchDog.getInstance().unregister(m_oWatchDogMonitor);
				m_oWatchDogMonitor = null;

				if (m_oLogger != null)
					m_oLogger.LogInfo(getName() + " is off");
			}
		}

		/**
		 * Asks the loop to stop, then polls every 250 ms for up to 5000 ms until run finishes; it
		 * returns early if the clock moves backwards, and returns regardless if the thread is
		 * still busy in a scan.
		 */
		public void shutdown()
		{
			try
			{
				if (m_oLogger != null)
					m_oLogger.LogInfo("Shutting down " + getName() + "...");

				m_isAlive = false;
				long lDisableTime = System.currentTimeMillis();

				while (m_isRunning == true)
				{
					long lCurrentTime = System.currentTimeMillis();

					// Example: disabled at t=0, checks run at 250, 500 and so on, and the check at
					// 5000 ms breaks out whether or not the thread has stopped.
					if ((lDisableTime > lCurrentTime) ||
						((lCurrentTime - lDisableTime) >= 5000))
					{
						break;
					}

					sleep(250);
				}
			}
			catch(Throwable eExit)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error: ", eExit);
				else
					eExit.printStackTrace();
			}
		}

		/**
		 * True once run has left its loop, and also before run has started and set the flag.
		 */
		public boolean terminated()
		{
			return (m_isRunning == false);
		}
	}

	/**
	 * Wraps the given logger under the MAIL name; with a null logger, messages go to
	 * printStackTrace until setLog is called. mkdirs makes sure the email folder exists for send
	 * and for UNSENT.TXT.
	 */
	public MailManager(String sWorkingDir, Logger oLogger)
	{
		if (oLogger != null)
			m_oLogger = new Logger("MAIL", oLogger);
		
		m_sWorkingDir = sWorkingDir;
		m_oEmailDir = new File(m_sWorkingDir + File.separator + "email");
		m_oEmailDir.mkdirs();
		m_oFsLock = new Object();
		m_lEmailCount = System.currentTimeMillis();
	}

	/**
	 * Creates and starts a new Sender; unload and unloaded need this call first, since m_oSender
	 * is set only here.
	 */
	public void load()
	{
		if (m_oLogger != null)
			m_oLogger.LogInfo("Starting mail manager...");

		m_oSender = new Sender();
		m_oSender.start();
	}

	/**
	 * Returns once the thread stops or five seconds pass, whichever comes first; unloaded tells
	 * which happened.
	 */
	public void unload()
	{
		if (m_oLogger != null)
			m_oLogger.LogInfo("Shutting down mail manager...");

		m_oSender.shutdown();
	}

	public boolean unloaded()
	{
		return m_oSender.terminated();
	}

	/**
	 * Delegates with an empty attachment, so the attachment wait in send(Properties) is skipped.
	 */
	public synchronized boolean send(String sMailType, String sTitle, String sText)
	{
		boolean isDone = send(sMailType, sTitle, sText, "");

		return isDone;
	}

	public synchronized boolean send(String sMailType, String sTitle, String sText, String sAttachment)
	{
		// The subject joins the mail type, the fixed text from NOS2: and the title; no from or to
		// is set, so the Sender uses its defaults.
		String sSubject = sMailType + " from NOS2: " + sTitle;
		Properties oEmailProperties = new Properties();
		oEmailProperties.setProperty("subject", sSubject);
		oEmailProperties.setProperty("text", sText);
		oEmailProperties.setProperty("attachment", sAttachment);

		boolean isDone = send(oEmailProperties);
		return isDone;
	}

	/**
	 * Returns true once the message is written to the spool folder, not when it is delivered;
	 * delivery happens later in the Sender thread.
	 */
	public synchronized boolean send(Properties oMessage)
	{
		FileOutputStream oFileOutputStream = null;
		boolean isDone = false;

		try
		{
			String sAttachment = oMessage.getProperty("attachment");

			if ((sAttachment != null) && (sAttachment.equalsIgnoreCase("") == false))
			{
				StringTokenizer oStringTokenizer = new StringTokenizer(sAttachment, ";"); 

				while (oStringTokenizer.hasMoreTokens() == true)
				{
					String sFilename = oStringTokenizer.nextToken();
					// The error marker shares the attachment's base name, so report.pdf pairs with
					// report.error. A path with no dot makes substring throw, which the catch
					// below logs, leaving the message unstored and the result false.
					String sErrorFilename = sFilename.substring(0, sFilename.lastIndexOf(".")) + ".error";
					File oAttachFile = new File(sFilename);
					File oErrorFile = new File(sErrorFilename);

					int iCount = m_TIMEOUT_COUNTER;

					// Each attachment is waited on in turn until the file or its error marker
					// exists, or until 240 waits of 250 ms run out; one missing attachment can
					// therefore hold this synchronized method, and with it other send calls and
					// the setters, for up to a minute.
					while (true)
					{
						// either a file with the attachment 
						// or an error file must exist.

						if ((oAttachFile.exists() == false) && (oErrorFile.exists() == false))
						{
							// wait here for 1 minute, then exit while loop...

							iCount--;
							Thread.sleep(250);

							if (iCount != 0)
								continue;
						}

						// An error marker is deleted and logged, but the message is still stored;
						// an attachment still missing after the timeout is not reported here.
						if (oErrorFile.exists() == true)
						{
							// delete erroneous file...
							oErrorFile.delete();

							if (m_oLogger != null)
								m_oLogger.LogError("ERROR in report request");
						}

						break;
					}
				}
			}

			synchronized(m_oFsLock)
			{
				String sFname = m_sWorkingDir + File.separator + "email" +
					File.separator + m_lEmailCount + ".email";
				// Incremented inside the lock so two calls never get the same file name.
				m_lEmailCount++;

				if (m_oLogger != null)
					m_oLogger.LogInfo("Storing email (" + sFname + "): " + oMessage.toString());

				oFileOutputStream = new FileOutputStream(sFname);
				// Written through Properties.store, the format the Sender reads back with
				// Properties.load.
				oMessage.store(oFileOutputStream, "");
				oFileOutputStream.flush();
				isDone = true;
			}
		}
		catch(Exception e)
		{
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
		finally
		{
			try
			{
				if (oFileOutputStream != null)
					oFileOutputStream.close();

				oFileOutputStream = null;
			}
			catch(Throwable t)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during oFileOutputStream.close() ", t);
				else
					t.printStackTrace();
			}
		}

		return isDone;
	}

	/**
	 * Same steps as send(Properties), except that progress goes to the given logger and failures
	 * are logged with only the exception message.
	 */
	public synchronized boolean send(Properties oMessage, Logger oLogger)
	{
		FileOutputStream oFileOutputStream = null;
		boolean isDone = false;

		try
		{
			String sAttachment = oMessage.getProperty("attachment");

			if ((sAttachment != null) && (sAttachment.equalsIgnoreCase("") == false))
			{
				StringTokenizer oStringTokenizer = new StringTokenizer(sAttachment, ";"); 

				while (oStringTokenizer.hasMoreTokens() == true)
				{
					String sFilename = oStringTokenizer.nextToken();
					String sErrorFilename = sFilename.substring(0, sFilename.lastIndexOf(".")) + ".error";
					File oAttachFile = new File(sFilename);
					File oErrorFile = new File(sErrorFilename);

					int iCount = m_TIMEOUT_COUNTER;

					while (true)
					{
						// either a file with the attachment 
						// or an error file must exist.

						if ((oAttachFile.exists() == false) && (oErrorFile.exists() == false))
						{
							// wait here for 1 minute, then exit while loop...

							iCount--;
							Thread.sleep(250);

							if (iCount != 0)
								continue;
						}

						if (oErrorFile.exists() == true)
						{
							// delete erroneous file...
							oErrorFile.delete();

							if (oLogger != null)
								oLogger.LogError("ERROR in report request");
						}

						break;
					}
				}
			}

			synchronized(m_oFsLock)
			{
				String sFname = m_sWorkingDir + File.separator + "email" +
					File.separator + m_lEmailCount + ".email";
				m_lEmailCount++;

				if (oLogger != null)
					oLogger.LogInfo("Storing email (" + sFname + "): " + oMessage.toString());

				oFileOutputStream = new FileOutputStream(sFname);
				oMessage.store(oFileOutputStream, "");
				oFileOutputStream.flush();
				isDone = true;
			}
		}
		catch(Exception e)
		{
			if (oLogger != null)
				oLogger.LogError("Error: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (oFileOutputStream != null)
					oFileOutputStream.close();

				oFileOutputStream = null;
			}
			catch(Throwable t)
			{
				if (m_oLogger != null)
					m_oLogger.LogError("Error during oFileOutputStream.close()");
			}
		}

		return isDone;
	}

	/**
	 * Default SMTP host, used when a message file has no smtpHost entry.
	 */
	public synchronized void setSmtpHost(String sSmtpHost)
	{
		m_sSmtpHost = sSmtpHost;
	}

	public synchronized void setSmtpPort(String sSmtpPort)
	{
		m_sSmtpPort = sSmtpPort;
	}

	public synchronized void setFrom(String sFrom)
	{
		m_sFrom = sFrom;
	}

	public synchronized void setTo(String sTo)
	{
		m_sTo = sTo;
	}

	/**
	 * Replaces the logger with a new one for the given path; if construction fails, the previous
	 * logger stays in place.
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

	public void setLog(Logger logger)
	{
		try
		{
			m_oLogger = logger;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	public synchronized void setSmtpUser(String sSmtpUser)
	{
		m_sSmtpUser = sSmtpUser;
	}

	public synchronized void setSmtpPassword(String sSmtpPw)
	{
		m_sSmtpPassword = sSmtpPw;
	}

	/**
	 * Builds a message from the configured sender address and the given recipients, subject, text
	 * and attachment path, and queues it through send(Properties, Logger). The result of send is
	 * not used; the method returns retval, which stays true.
	 */
	public boolean setEmailProperties(NOS2MailConfiguration oNOS2MailConfiguration, String sFilename, String sRecipients, String sText, String sSubject)
	{
		boolean retval = true;

		try
		{
			Properties oEmailProperties = new Properties();

			oEmailProperties.setProperty("from", oNOS2MailConfiguration.getMailFrom());
			oEmailProperties.setProperty("to", sRecipients);
			oEmailProperties.setProperty("subject", sSubject);
			oEmailProperties.setProperty("text", sText);
			oEmailProperties.setProperty("attachment", sFilename);
			oEmailProperties.setProperty("attachment", sFilename);

			if (m_oLogger != null)
				m_oLogger.LogInfo("Sending " + sFilename + " to " + sRecipients);

			send(oEmailProperties, m_oLogger);
		}
		catch(Exception e)
		{
			if (m_oLogger != null)
				m_oLogger.LogThrown("ERROR in sending mail ", e);
			else
				e.printStackTrace();
		}

		return retval;
	}

}
