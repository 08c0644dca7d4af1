/*
 * Static helpers copy, move, rename, delete, count and compare files and directory trees on the
 * local file system through java.io.File. The directory operations recurse, calling themselves
 * once per entry of File.list and building each child path from the parent path, File.separator
 * and the entry name. Most methods catch every Throwable and report failure as a false or zero
 * result. The methods that take a Logger write errors to it, or to the standard error stream when
 * it is null. copyFiles and moveFiles rely on makeDirectory for the target folder and on copyFile
 * or File.renameTo for single files.
 */
package com.torbevex.nos2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Utilities for file management
 *
 */
public class DLFile
{

	/**
	 * Copy files from a directory to another
	 * @param srcDir File Source Directory
	 * @param dstDir File Destination Directory
	 * @param sFileExt String File extension to copy or * all files
	 * @param oLogger Logger Error log
	 */
	public static void copyDirectory(File srcDir, File dstDir, String sFileExt, Logger oLogger) 
	{
	    // The source is walked as a directory only when it is one and list() returns an array; the
	    // destination mirrors each child name, so the tree shape is kept and only matching files
	    // are written.
	    if (srcDir.isDirectory() && (srcDir.list() != null)) 
	    { 
	    	//is a directory
	        if (!dstDir.exists()) 
	        {
	            // mkdir creates only the last path element and its result is not checked, so if
	            // the parent of dstDir is missing the later file copies fail and are logged by
	            // copyFile.
	            dstDir.mkdir();
	        }

	        String[] children = srcDir.list();
	        for (int i=0; i<children.length; i++) 
	        {
	            // Each child recurses with the same extension filter and logger, so subdirectories
	            // are created even when they hold no matching file.
	            copyDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]), sFileExt, oLogger);
	        }
	    } 
	    else 
	    {
	    	// Both tests hold for a regular file and also for a path that does not exist; in the
	    	// latter case FileInputStream throws inside copyFile and the error is only logged.
	    	if (!srcDir.isDirectory() && (srcDir.list() == null))
	    	{  //is a file with specific extension
	    		
	    		// Matching is a case-sensitive suffix test on the name, so ".xml" copies "a.xml"
	    		// but not "a.XML"; the literal "*" copies every file.
	    		if (srcDir.getName().endsWith(sFileExt) || sFileExt.equalsIgnoreCase("*"))
	    		{
	    			copyFile(srcDir,dstDir, oLogger);
	    		}
	    	}
	    }
	}

	/**
	 * Copies bytes from src to dst in 1 KB blocks, creating or truncating dst. No error reaches
	 * the caller: failures are logged, and a partly written dst may remain.
	 */
	private static void copyFile(File src, File dst, Logger oLogger) 
	{
	    InputStream oInputStream = null;
		OutputStream oOutputStream = null;
		int len = 0;
		
		try {
	        oInputStream = new FileInputStream(src);
	        oOutputStream = new FileOutputStream(dst);
	        byte[] buf = new byte[1024];
	        
	        // read returns -1 at end of file, which ends the loop; each write uses only the len
	        // bytes just read, so the final short block is not padded.
	        while ((len = oInputStream.read(buf)) > 0) 
	        {
	        	oOutputStream.write(buf, 0, len);
	        }
		}
		catch(Throwable ex)
        {
        	if (oLogger != null)
        	{
        		oLogger.LogThrown("Error:",ex);
        	}
        	else
        	{
        		ex.printStackTrace();
        	}
        }
		finally
		{
			// Each stream is closed in its own try, so a failure closing the input still lets the
			// output be closed.
			try 
            {
            	if (oInputStream != null)
            	{
            		oInputStream.close();
            	}
            }
            catch (Throwable t)
            {
            	if (oLogger != null)
            	{
            		oLogger.LogThrown("Error during oInputStream.close() ",t);
            	}
            	else
            	{
            		t.printStackTrace();
            	}
            }
            
            try
            {
            	if (oOutputStream != null)
            	{
            		oOutputStream.close();
            	}
            }
            catch(Throwable ex)
            {
            	if (oLogger != null)
            	{
            		oLogger.LogThrown("Error: ",ex);
            	}
            	else
            	{
            		ex.printStackTrace();
            	}
            }
            
            oInputStream = null;
    		oOutputStream = null;
		}
	}

	/**
	 * Count all files from a directory and subdirectory
	 * @param sSource String Source Directory
	 * @return int Count files
	 */
  	public static int countFiles(String sSource)
  	{
  		// Only non-directory paths add 1; a directory contributes the sum over its entries, so an
  		// empty directory gives 0.
  		int iResult = 0;
  		String[] oList = null;
  		File oSource = null;

  		try
  		{
  			// A null or non-existent path gives 0.
  			if ((sSource != null))
  			{
  				oSource = new File(sSource);
  				if (oSource.exists())
  				{
  					if (oSource.isDirectory())
  					{
  						oList = oSource.list();
  	  					for(int i = 0; i < oList.length;i++)
  	  					{
  	  						iResult += countFiles(sSource + File.separator + oList[i]);
  	  						oList[i] = null;
  	  					}
  					}
  					else
  					{
  						iResult = 1;
  					}
  				}
  			}
  		}
  		catch (Throwable eCountFiles)
  		{
  			// An error at this level, such as list() returning null, drops the whole count for
  			// this path to 0.
  			iResult = 0;
  		}
  		finally
  		{
  			oSource = null;
  			oList = null;
  		}  		

  		return(iResult);
  	}
  	
  	/**
  	 * Copies a file
  	 * @param srcFileName String Source file
  	 * @param dstFileName String Destination file
  	 * @param oLogger Logger Error log
  	 * @return boolean File copied (true) or not (false)
  	 */
  	public static boolean copyFile(String srcFileName, String dstFileName, Logger oLogger)
  	{
  		// Returns true only when the whole content has been written; errors while closing are
  		// logged but do not change the result.
  		boolean bResult = false;
  		boolean bPathExist = false;
  		File srcFile = null;
  	    File dstFile = null;
  	    File dstPath = null;
	    InputStream srcInputStream = null;
  		OutputStream dstOutputStream = null;
  		int len = 0;
  		int iLastSeparator = 0;
  	  	
  	  	try
  	  	{
  	  		srcFile = new File(srcFileName);
  			if (srcFile.exists())
			{		
				iLastSeparator = dstFileName.lastIndexOf(File.separator);
				
				// lastIndexOf gives -1 when there is no separator and 0 when the only separator is
				// the leading one, as in "/a.bin"; both cases skip creating a parent folder.
				if (iLastSeparator <= 0)
				{  //directory separator not found, file in the same directory of the application
					bPathExist = true;
				}
				
				if (!bPathExist)
				{
					// For "out/data/a.bin" with '/' as separator, iLastSeparator is 8 and the
					// parent folder is "out/data", created together with any missing ancestors.
					dstPath = new File(dstFileName.substring(0,iLastSeparator));
					if (dstPath != null)
					{
						if (!dstPath.exists())
						{
							//creates directory
							bPathExist = dstPath.mkdirs();
						}
						else
						{
							// An existing parent that is a plain file stops the copy, and the
							// method returns false.
							bPathExist = dstPath.isDirectory();
						}
					}
				}
  	  			
  	  			if (bPathExist)
  	  			{
  	  				dstPath = null;
  	  				dstFile = new File(dstFileName);
  	  				srcInputStream = new FileInputStream(srcFile);
  	  				// FileOutputStream creates or truncates the destination, so an existing file
  	  				// is overwritten.
  	  				dstOutputStream = new FileOutputStream(dstFile);
  	  				byte[] buf = new byte[1024];
  	  			
	  	  			while ((len = srcInputStream.read(buf)) > 0) 
	  	  			{
	  	  				dstOutputStream.write(buf, 0, len);
	  	  			}
  	  				bResult = true;
  	  			}
			}
  		}
  		catch(Throwable eCopyFile)
  		{
  			// Errors while opening, reading or writing are not logged here and only yield false.
  			bResult = false;
  		}
  		finally
  		{
  	        try
  	        {
  	        	if (srcInputStream != null)
  	        	{
  	        		srcInputStream.close();
  	        	}
  	        }
  	        catch (Exception e)
  	        {
  	        	if (oLogger != null)
  	        	{
  	        		oLogger.LogThrown("Error: ",e);
  	        	}
  	        	else
  	        	{
  	        		e.printStackTrace();
  	        	}
  	        }
  	        try
  	        {
  	        	if (dstOutputStream != null)
  	        	{
  	        		dstOutputStream.close();
  	        	}
  	        }
  	        catch (Exception e)
  	        {
  	        	if (oLogger != null)
  	        	{
  	        		oLogger.LogThrown("Error: ",e);
  	        	}
  	        	else
  	        	{
  	        		e.printStackTrace();
  	        	}
  	        }
  	        
  	        srcFile = null;
  	        dstFile = null;
  	        dstPath = null;
  	        srcInputStream = null;
  	    	dstOutputStream = null;
  		}
  		
  		return(bResult);
  	}
  	
  	/**
  	 * Copy files from a directory to another
  	 * @param sSource String Source Directory
  	 * @param sDestination String Destination Directory
  	 * @return boolean Copy of the files done (true) or not (false)
  	 */
  	public static boolean copyFiles(String sSource, String sDestination, Logger oLogger)
  	{
  		// For an empty directory the result is that of makeDirectory; otherwise it is the result
  		// of the last child copy attempted.
  		boolean bResult = false;
  		String[] oList = null;
  		File oSource = null;
  		
  		try
  		{
  			if ((sSource != null) && (sDestination != null))
  			{
  				oSource = new File(sSource);
  				if (oSource.exists())
  				{
  					if (oSource.isDirectory())
  					{
  						oList = oSource.list();
  						// The target folder is created with its ancestors before the children are
  						// copied into it.
  						bResult = makeDirectory(sDestination);
  	  					for(int i = 0; i < oList.length;i++)
  	  					{
  	  						// The first failing child stops the loop and false is returned;
  	  						// entries already copied stay in place.
  	  						bResult = copyFiles(sSource + File.separator + oList[i], sDestination + File.separator + oList[i], oLogger);
  	  						if (!bResult)
  	  						{
  	  							break;
  	  						}
  	  					}
  					}
  					else
  					{
  						// A plain-file source goes through copyFile, which also creates the
  						// destination's parent folders.
  						bResult = copyFile(sSource,sDestination, oLogger);
  					}
  				}
  			}
  		}
  		catch (Throwable eCopyFiles)
  		{
  			bResult = false;
  		}
  		finally
  		{
  			oSource = null;
  			oList = null;
  		}  		

  		return(bResult);
  	}
  	
  	/**
  	 * Delete a file
  	 * @param oFile File File to delete
  	 * @param oLogger Logger Error log
  	 */
  	public static void deleteFile(File oFile, Logger oLogger)
  	{
  		try
  		{
  			// The boolean from deleteFiles is dropped, so a failed delete is silent here; only a
  			// thrown error, such as a NullPointerException for a null oFile, reaches the logger.
  			DLFile.deleteFiles(oFile.getAbsolutePath());
  		}
  		catch(Throwable ex)
  		{
  			if (oLogger != null)
  			{
  				oLogger.LogThrown("deleteFile:",ex);
  			}
  			else
  			{
  				ex.printStackTrace();
  			}
  		}
  	}
  	
  	/**
  	 * Delete all files from a directory and subdirectory
  	 * @param sSource String Directory to be deleted
  	 * @return boolean Delete done (true) or not (false)
  	 */
  	public static boolean deleteFiles(String sSource)
  	{
  		// A null path gives false, while a path that does not exist gives true, since there is
  		// nothing to delete.
  		boolean bResult = false;
  		String[] oList = null;
  		File oSource = null;

  		try
  		{
  			if ((sSource != null))
  			{
  				oSource = new File(sSource);
  				if (oSource.exists())
  				{
  					if (oSource.isDirectory())
  					{
  						oList = oSource.list();
  						if (oList != null)
  						{
  	  						for(int i = 0; i < oList.length;i++)
  	  						{
  	  							// Children are deleted depth first, because File.delete removes a
  	  							// directory only when it is empty.
  	  							bResult = deleteFiles(sSource + File.separator + oList[i]);
  	  							if (!bResult)
  	  							{
  	  								// After a failing child the loop stops, but the directory
  	  								// delete below is still attempted. Its result, false for a
  	  								// non-empty directory, becomes the return value.
  	  								break;
  	  							}
  	  						}
  						}
  					}
					// Runs for files and directories alike, so a plain file is deleted directly.
					bResult = oSource.delete();
  				}
  				else
  				{
  					bResult=true;
  				}
  			}
  		}
  		catch (Throwable eDeleteFiles)
  		{
  			bResult = false;
  		}
  		finally
  		{
  			oSource = null;
  			oList = null;
  		}  		

  		return(bResult);
  	}
  	
  	/**
  	 * Moves files from a directory to another
  	 * @param sSource String Source Directory
  	 * @param sDestination String Destination Directory
  	 * @return boolean Move done (true) or not (false)
  	 */
  	public static boolean moveFiles(String sSource, String sDestination)
  	{
  		int iSep = 0;
  		boolean bResult = false;
  		String sDestinationPath = null;
  		String[] oList = null;
  		File oSource = null;
  		File oDestination = null;
  		File oDestinationPath = null;
  		
  		try
  		{
  			if ((sSource != null) && (sDestination != null))
  			{
  				oSource = new File(sSource);
  				if (oSource.exists())
  				{
  					if (oSource.isDirectory())
  					{
  						oList = oSource.list();
  						// The target folder is created first; for an empty source directory, only
  						// this result and the delete below decide the outcome.
  						bResult = makeDirectory(sDestination);
  	  					for(int i = 0; i < oList.length;i++)
  	  					{
  	  						bResult = moveFiles(sSource + File.separator + oList[i], sDestination + File.separator + oList[i]);
  	  						if (!bResult)
  	  						{
  	  							break;
  	  						}
  	  					}
  	  					if (bResult)
  	  					{
  	  						// The source directory is removed only after every child has been
  	  						// moved out of it, so on any failure it and its remaining entries stay
  	  						// in place.
  	  						bResult = oSource.delete();
  	  					}
  					}
  					else
  					{  //file
  						oDestination = new File(sDestination);
  	  					if (oDestination.exists())
  	  					{
  	  						// An existing destination is deleted so the move overwrites it; if
  	  						// this delete fails, the rename below is skipped and false is
  	  						// returned.
  	  						oDestination.delete();
  	  					}
  	  					else
  	  					{
  	  						//pathname
  	  						iSep = sDestination.lastIndexOf(File.separator);
  	  						if (iSep > 0)
  	  						{
  	  							sDestinationPath = sDestination.substring(0,iSep);
  	  							oDestinationPath = new File(sDestinationPath);
  	  							// Only the missing parent folders are created here and the result
  	  							// is not checked; a failure shows up as false from renameTo.
  	  							oDestinationPath.mkdirs();
  	  						}
  	  					}
  	  					if (!oDestination.exists())
  	  					{
  	  						// renameTo may fail, for example across file systems, and the method
  	  						// then returns false with the source left in place.
  	  						bResult = oSource.renameTo(oDestination);
  	  					}
  					}
  				}
  			}
  		}
  		catch (Throwable eCopyFiles)
  		{
  			bResult = false;
  		}
  		finally
  		{
  			sDestinationPath = null;
  			oDestinationPath = null;
  			oDestination = null;
  			oSource = null;
  			oList = null;
  		}  		

  		return(bResult);
  	}
  	
  	/**
  	 * Renames a file
  	 * @param sSource String Source file 
  	 * @param sDestination String Destination file
  	 * @return boolean File renamed (true) or not (false)
  	 */
  	public static boolean renameFiles(String sSource, String sDestination)
  	{
  		boolean bResult = false;
  		File oSource = null;
  		File oDestination = null;
  		
  		try
  		{
  			if ((sSource != null) && (sDestination != null))
  			{
  				oSource = new File(sSource);
  				oDestination = new File(sDestination);
  				
  				if (oSource.exists())
  				{
  					// Returns false for a null argument or a missing source; otherwise the outcome
  					// is that of File.renameTo.
  					bResult = oSource.renameTo(oDestination);
  				}
  			}
  		}
  		catch (Throwable eRenameFiles)
  		{
  			bResult = false;
  		}
  		finally
  		{
  			oSource = null;
  			oDestination = null;
  		}  		

  		return(bResult);
  	}
  	
  	/**
  	 * Compare two files
  	 * @param srcFileName String First file
  	 * @param dstFileName String Second file
  	 * @return boolean Comparison result
  	 */
  	public static boolean compareFiles(String srcFileName, String dstFileName)
  	{
  		// Returns true only when both files exist and each pair of reads gives the same length and
  		// the same bytes.
  		boolean bResult = false;
  		File srcFile = null;
  	    File dstFile = null;
	    InputStream srcInputStream = null;
  		InputStream dstInputStream = null;
  		byte[] bySrcBuf;
  		byte[] byDstBuf;
  		int iSrcLen = 0;
  		int iDstLen = 0;
  		boolean bCompare = true;
  	  	
  	  	try
  	  	{
  	  		srcFile = new File(srcFileName);
  	  		dstFile = new File(dstFileName);
			if (srcFile.exists() && dstFile.exists())
			{
				srcInputStream = new FileInputStream(srcFile);
				dstInputStream = new FileInputStream(dstFile);
				bySrcBuf = new byte[1024];
	  			byDstBuf = new byte[1024];
	  			
	  			// Both files are read block by block in step. Two files of 1500 bytes give reads
	  			// of 1024 and then 476 bytes from each, then -1 from both, which ends the loop
	  			// with bCompare still true.
	  			do
	  			{
	  				iSrcLen = srcInputStream.read(bySrcBuf);
	  				iDstLen = dstInputStream.read(byDstBuf);
	  				
	  				// Different counts mark the files as different, including -1 for one file
	  				// while the other still has data.
	  				if (iSrcLen != iDstLen)
	  				{
	  					bCompare = false;
	  				}
	  				else
	  				{
	  					if (iSrcLen > 0)
	  					{
	  						// The inner loop stops at the first differing byte, and the outer
	  						// loop's condition then ends the reading.
	  						for(int i = 0; (i < iSrcLen) && bCompare; i++)
	  						{
	  							if (bySrcBuf[i] != byDstBuf[i])
	  							{
	  								bCompare = false;
	  							}
	  						}
	  					}
	  				}
	  			}
	  			while((iSrcLen > 0) && bCompare);
	  			
	  			bResult = bCompare;
			}
  		}
  		catch(Throwable eCompareFiles)
  		{
  			bResult = false;
  		}
  		finally
  		{
  	        // Close errors are ignored, so they never change the comparison result.
  	        try
  	        {
  	        	if (srcInputStream != null)
  	        	{
  	        		srcInputStream.close();
  	        	}
  	        }
  	        catch (Exception e)
  	        {
  	        }
  	        try
  	        {
  	        	if (dstInputStream != null)
  	        	{
  	        		dstInputStream.close();
  	        	}
  	        }
  	        catch (Exception e)
  	        {
  	        }
  	        
  	        srcFile = null;
  	        dstFile = null;
  	        srcInputStream = null;
  	    	dstInputStream = null;
  		}
  		
  		return(bResult);
  	}  	
  	
  	/**
  	 * Create a directory
  	 * @param sSource String Directory to be created
  	 * @return boolean Directory created (true) or not (false)
  	 */
  	public static boolean makeDirectory(String sSource)
  	{
  		// A null path gives false.
  		boolean bResult = false;
  		File oSource = null;

  		try
  		{
  			if ((sSource != null))
  			{
  				oSource = new File(sSource);
  				if (!oSource.exists())
  				{
  					bResult = oSource.mkdirs();
  				}
  				else
  				{
  					// An existing path counts as success without checking that it is a directory.
  					bResult=true;
  				}
  			}
  		}
  		catch (Throwable eMakeDirectory)
  		{
  			bResult = false;
  		}
  		finally
  		{  
  			oSource = null;
  		}  		

  		return(bResult);
  	}  	
  	
}
