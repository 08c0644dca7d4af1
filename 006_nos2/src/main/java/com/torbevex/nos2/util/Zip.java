/*
 * Builds zip archives with java.util.zip in two ways: zipFile compresses one file, or the direct
 * children of a directory whose extension matches a filter, into a single flat archive, while
 * zipDir walks a directory tree through addDir and stores each file under its path relative to the
 * root. Failures are caught at each step and reported through the shared static logger, or printed
 * as stack traces when it is null, rather than passed to the caller. Both public methods replace
 * that logger when given a non-null parent, so calls share whichever logger was set last.
 */
package com.torbevex.nos2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip
{
	/**
	 * Null until a zipFile or zipDir call passes a non-null parent; a later call with a null
	 * parent keeps the logger from the earlier call.
	 */
	private static Logger m_oLogger;
	
	/**
	 * Nothing is returned, so callers learn of failure only through the log. For a directory,
	 * subdirectories are not descended into, and only names whose extension equals sFileExtension
	 * ignoring case, or any extension when it is "*", are added.
	 */
	public static void zipFile(String sFileName, String sDestPath, String sFileExtension, Logger oParent)
	{
		byte[] byTmpData = null;
		FileInputStream oFileInputStream = null;
		FileOutputStream oFileOutputStream = null;
		File oInFile = null;
		String sZipFileName = null;
		String sExtension = null;
		String[] sFileList = null;
		ZipOutputStream zipFile = null;
		
		if (oParent != null)
		{
			m_oLogger = new Logger("zipFile", oParent);
		}

		try
		{
			if (m_oLogger != null)
			{
				m_oLogger.LogInfo("Try to upload some files");
			}

			if (sFileName != null)
			{
				oInFile = new File(sFileName);
				if (oInFile != null)
				{
					if (oInFile.exists())
					{
						// A null or empty destination falls back to "Tmp", the current
						// epoch-millisecond count and ".zip", which resolves against the working
						// directory.
						if (sDestPath != null && !sDestPath.equalsIgnoreCase(""))
						{
							sZipFileName = sDestPath;
						}
						else
						{
							sZipFileName = "Tmp" +System.currentTimeMillis()+ ".zip";
						}
						
						if (oInFile.isDirectory())
						{
							// list() gives null when the path cannot be listed and an empty array
							// for an empty directory, and both cases are logged as empty.
							sFileList = oInFile.list();
							if (sFileList != null && sFileList.length != 0)
							{
								try
								{
									for (int i = 0; i < sFileList.length; i++)
									{
										sExtension = null;
										// The extension is the text after the last dot, and j>0
										// skips names that start with a dot, so "a.tar.gz" gives
										// "gz" while ".profile" and "README" have none and never
										// match, even with "*".
										int j = sFileList[i].lastIndexOf('.');
										if (j>0)
										{
											sExtension = sFileList[i].substring(j+1);
										}
										
										try
										{
											if ((sFileExtension!=null) && (sExtension!=null)
													&& (sExtension.equalsIgnoreCase(sFileExtension) || sFileExtension.equalsIgnoreCase("*")))
											{
												// The zip file is created only when the first matching file is found
												if (zipFile==null)
												{
													oFileOutputStream = new FileOutputStream(sZipFileName);
													zipFile = new ZipOutputStream(oFileOutputStream);
													// One 1024-byte buffer is reused for every entry.
													byTmpData = new byte[1024];
													zipFile.setLevel(6);
												}
												
												// A subdirectory whose name matches the filter fails
												// to open here; the error is logged and the loop
												// moves on to the next name.
												oFileInputStream = new FileInputStream(oInFile.getAbsolutePath()+File.separator+sFileList[i]);
												
												// The entry name is the bare file name, so the
												// archive has no folders.
												zipFile.putNextEntry(new ZipEntry(sFileList[i]));
												// read returns -1 at end of file, and the > 0 test
												// ends the copy there.
												for (int iCount=0; (iCount=oFileInputStream.read(byTmpData)) > 0;)
												{
												    zipFile.write(byTmpData, 0, iCount);
												}
											}
										}
										catch (Throwable eInternalNosError)
										{
											// A failure on one file is logged and the loop
											// continues with the next name.
											if (m_oLogger != null)
											{
												m_oLogger.LogThrown("Error during zip file ", eInternalNosError);
											}
											else
											{
												eInternalNosError.printStackTrace();
											}
										}
										finally
										{
											try
											{
												// The stream is closed and nulled on every pass, so
												// a later name that fails to open cannot reclose the
												// previous file's stream.
												if (oFileInputStream != null)
												{
													oFileInputStream.close();
												}
											}
											catch (Throwable eInternalNosError)
											{
												if (m_oLogger != null)
												{
													m_oLogger.LogThrown("Error during oFileInputStream.close() ", eInternalNosError);
												}
												else
												{
													eInternalNosError.printStackTrace();
												}
											}
											finally
											{
												oFileInputStream = null;
											}
											
											try
											{
												// This runs for every listed name, matching or not,
												// once the archive exists.
												if (zipFile!=null)
												{
													zipFile.closeEntry();
												}
											}
											catch (Throwable eInternalNosError)
											{
												if (m_oLogger != null)
												{
													m_oLogger.LogThrown("Error during zipFile.closeEntry() ", eInternalNosError);
												}
												else
												{
													eInternalNosError.printStackTrace();
												}
											}
										}
									
									}
								}
								catch (Throwable eInternalNosError)
								{
									if (m_oLogger != null)
									{
										m_oLogger.LogThrown("Error during zipFile.closeEntry() ", eInternalNosError);
									}
									else
									{
										eInternalNosError.printStackTrace();
									}
								}
								finally
								{
									try
									{
										// If no name matched, zipFile is still null and no archive
										// file is created. Closing writes the zip central
										// directory, without which the archive cannot be read.
										if (zipFile!=null)
										{
											zipFile.close();
											zipFile = null;
										}
									}
									catch (Throwable eInternalNosError)
									{
										if (m_oLogger != null)
										{
											m_oLogger.LogThrown("Error during zipFile.close() ", eInternalNosError);
										}
										else
										{
											eInternalNosError.printStackTrace();
										}
									}
									
									try
									{
										// ZipOutputStream.close already closes this stream, and
										// closing it again has no effect.
										if (oFileOutputStream!=null)
										{
											oFileOutputStream.close();
										}
										oFileOutputStream = null;
									}
									catch (Throwable eInternalNosError)
									{
										if (m_oLogger != null)
										{
											m_oLogger.LogThrown("Error during oFileOutputStream.close() ", eInternalNosError);
										}
										else
										{
											eInternalNosError.printStackTrace();
										}
									}
								}
							}
							else
							{
								if (m_oLogger != null)
								{
									m_oLogger.LogError(sFileName+" is empty");
								}
							}
						}
						else
						{
							//File to zip
							try
							{
								// A single file always produces an archive holding one entry,
								// named after the file without its directory.
								oFileOutputStream = new FileOutputStream(sZipFileName);
								zipFile = new ZipOutputStream(oFileOutputStream);
								byTmpData = new byte[1024];
								zipFile.setLevel(6);
		
								oFileInputStream = new FileInputStream(oInFile.getAbsolutePath());
								
								zipFile.putNextEntry(new ZipEntry(oInFile.getName()));
								for (int iCount=0; (iCount=oFileInputStream.read(byTmpData)) > 0;)
								{
								    zipFile.write(byTmpData, 0, iCount);
								}
							}
							catch (Throwable eInternalNosError)
							{
								if (m_oLogger != null)
								{
									m_oLogger.LogThrown("Error during zip file ", eInternalNosError);
								}
								else
								{
									eInternalNosError.printStackTrace();
								}
							}
							finally
							{
								try
								{
									if (oFileInputStream != null)
									{
										oFileInputStream.close();
									}
								}
								catch (Throwable eInternalNosError)
								{
									if (m_oLogger != null)
									{
										m_oLogger.LogThrown("Error during oFileInputStream.close() ", eInternalNosError);
									}
									else
									{
										eInternalNosError.printStackTrace();
									}
								}
								finally
								{
									oFileInputStream = null;
								}
								
								try
								{
									// If the output could not be opened, zipFile is null here, and
									// the resulting exception is caught and logged below.
									zipFile.closeEntry();
									zipFile.close();
									zipFile = null;
								}
								catch (Throwable eInternalNosError)
								{
									if (m_oLogger != null)
									{
										m_oLogger.LogThrown("Error during zipFile.closeEntry() ", eInternalNosError);
									}
									else
									{
										eInternalNosError.printStackTrace();
									}
								}
								
								try
								{
									if (oFileOutputStream!=null)
									{	
										oFileOutputStream.close();
									}
									oFileOutputStream = null;
								}
								catch (Throwable eInternalNosError)
								{
									if (m_oLogger != null)
									{
										m_oLogger.LogThrown("Error during oFileOutputStream.close() ", eInternalNosError);
									}
									else
									{
										eInternalNosError.printStackTrace();
									}
								}
							}
						}
					}
					else
					{
						if (m_oLogger != null)
						{
							m_oLogger.LogError(sFileName+" not exist");
						}
					}
				}
				else
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogError("Unable to open " + sFileName);
					}
				}
			}
			else 
			{
				if (m_oLogger != null)
				{
					m_oLogger.LogError("Invalid file or directory name");
				}
			}
		}
		catch (Throwable eExecUploadFile)
		{
			if (m_oLogger != null)
			{
				m_oLogger.LogThrown("Upload files error", eExecUploadFile);
			}
			else
			{
				eExecUploadFile.printStackTrace();
			}
		}
		finally
		{
			// Only local references are cleared here, and the files on disk are not affected.
			if (sFileList != null)
			{
				for(int i=0;i<sFileList.length;i++)
				{
					sFileList[i] = null;
				}
			}
			
			byTmpData	= null;
			sExtension	= null;
			sFileList	= null;
			zipFile		= null;
		}
	}
	
	/**
	 * Recursively zips everything under oSourceDir into zipFileName. The output file is opened
	 * before the source is read, so it is created or truncated even when the source cannot be
	 * listed.
	 */
	public static void zipDir(String zipFileName, String oSourceDir, Logger parent) 
	{
		if (parent != null)
		{
			m_oLogger = new Logger("zipDir", parent);
		}
		
		File oDirObj = null;
		ZipOutputStream oZipOutputStream = null;
		FileOutputStream oFileOutputStream = null;
		
		try 
		{
			oDirObj = new File(oSourceDir);
			oFileOutputStream = new FileOutputStream(zipFileName);
			oZipOutputStream = new ZipOutputStream(oFileOutputStream);
			
			addDir(oDirObj, oZipOutputStream);
			
		} 
		catch (Throwable eCloseZipFile) 
	    {
			if (m_oLogger != null)
			{
				m_oLogger.LogThrown("Unable to close zip file ", eCloseZipFile);
			}
			else
			{
	    		eCloseZipFile.printStackTrace();
			}
	    }
		finally
		{
			try
			{
				if (oZipOutputStream != null)
				{
					// Closing finishes the archive and also closes oFileOutputStream.
					oZipOutputStream.close();
				}
				oZipOutputStream = null;
			}
			catch (Throwable eInternalNosError)
			{
				if (m_oLogger != null)
				{
					m_oLogger.LogThrown("Error during oZipOutputStream.close() ", eInternalNosError);
				}
				else
				{
					eInternalNosError.printStackTrace();
				}
			}
			
			try
			{
				if (oFileOutputStream!=null)
				{
					oFileOutputStream.close();
				}
				oFileOutputStream = null;
			}
			catch (Throwable eInternalNosError)
			{
				if (m_oLogger != null)
				{
					m_oLogger.LogThrown("Error during oFileOutputStream.close() ", eInternalNosError);
				}
				else
				{
					eInternalNosError.printStackTrace();
				}
			}
			
			oDirObj = null;
		}
	}
	
	/**
	 * The directory serves as its own root, so entry names are relative to it.
	 */
	static void addDir(File oDirObj, ZipOutputStream oZipOutputStream) 
	{
		addDir(oDirObj, oDirObj, oZipOutputStream);
	}
	
	/**
	 * Depth-first, and directories get no entries of their own, so empty directories do not appear
	 * in the archive. If listFiles returns null, the length check throws and the outer catch logs
	 * it, which skips only this subtree.
	 */
	private static void addDir(File oRootDir, File oDirObj, ZipOutputStream oZipOutputStream) 
	{
		File[] oFileArray = oDirObj.listFiles();
		int i = 0;
		byte[] oTmpBuf = new byte[1024];
		FileInputStream oFileInputStream = null;

		try
		{		
			for (i = 0; i < oFileArray.length; i++) 
			{
				if (oFileArray[i].isDirectory()) 
				{
					addDir(oRootDir, oFileArray[i], oZipOutputStream);
					continue;
				}
				
				// For root /data/in/ and file /data/in/a/b.txt, the relativized URI path is
				// "a/b.txt", with forward slashes on every platform.
				ZipEntry oZipEntry = new ZipEntry(oRootDir.toURI().relativize(oFileArray[i].toURI()).getPath());
				try
				{
					// The input is opened before putNextEntry, so an unreadable file fails before
					// any entry is written for it.
					oFileInputStream = new FileInputStream(oFileArray[i].getAbsolutePath());
					oZipOutputStream.putNextEntry(oZipEntry);
					
					int len;
					while ((len = oFileInputStream.read(oTmpBuf)) > 0)
					{
						oZipOutputStream.write(oTmpBuf, 0, len);
					}
		
				}
				catch (Throwable eInternalNosError)
				{
					
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during addDir ", eInternalNosError);
		            }
		            else
		            {
		            	eInternalNosError.printStackTrace();
		            }
				}
				finally
				{
					try
					{
						// This runs for every file, including one that failed before its entry was
						// opened.
						if (oZipOutputStream != null)
						{
							oZipOutputStream.closeEntry();
						}
					}
					catch (Throwable eInternalNosError)
					{
						if (m_oLogger != null)
						{
							m_oLogger.LogThrown("Error during oZipOutputStream.closeEntry() ", eInternalNosError);
						}
						else
						{
							eInternalNosError.printStackTrace();
						}
					}

					try
					{
						if (oFileInputStream != null)
						{
							oFileInputStream.close();
						}
						// Nulling the stream keeps the next file's finally block from reclosing
						// this stream if that file fails to open.
						oFileInputStream = null;
					}
					catch (Throwable eInternalNosError)
					{
						if (m_oLogger != null)
						{
							m_oLogger.LogThrown("Error during oFileInputStream.close() ", eInternalNosError);
						}
						else
						{
							eInternalNosError.printStackTrace();
						}
					}
				}
			}
		}
		catch (Throwable eCloseZipFile) 
	    {
			// An error here abandons the rest of this directory level only, and a parent call
			// continues its own loop.
			if (m_oLogger != null)
			{
				m_oLogger.LogThrown("Error: ", eCloseZipFile);
			}
			else
			{
				eCloseZipFile.printStackTrace();
			}
	    }
	}
}
