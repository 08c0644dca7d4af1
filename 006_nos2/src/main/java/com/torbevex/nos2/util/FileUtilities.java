/*
 * Static helpers for file-system work: splitting a path string into directory, base name and
 * extension; counting, copying, deleting and moving files under a directory with optional name and
 * extension filters, where "*" or null matches anything; comparing two files byte by byte;
 * creating and removing directories; reading and writing properties files; and storing a string in
 * a length-prefixed UTF-8 file. The public count, copy, delete and move methods parse their paths
 * with splitFileName and turn a missing name or extension into "*". They then either act on one
 * file or pass the directory and filters to a private recursive walker, which descends into
 * subdirectories only when bRecursive is set or at nesting level 0. The class has no fields, so
 * calls share no state. Failures surface as false, 0 or null rather than exceptions, except in
 * getProperty and setProperty, which rethrow.
 */
package com.torbevex.nos2.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

//############################################################
public class FileUtilities
{
  //############################################################
  private static String[] splitFileName(String sFileName)
  {
    // Result layout: slot 0 is the directory part, slot 1 the base name without extension, slot 2
    // the extension; a null slot means that part is absent.
    String[] sFileDesc = new String[3];
    
    // Any throwable, such as the NullPointerException from trim() on a null argument, makes the
    // method return null instead of an array, and callers that index the result then throw into
    // their own catch.
    try
    {
      sFileName = sFileName.trim();
      
      int iFileNameIndex = sFileName.lastIndexOf(File.separator);
      int iFileExtIndex = sFileName.lastIndexOf(".");
      
      // Only a dot after the last separator marks an extension, so the string splits into
      // directory, name and extension; otherwise, including a file name with no dot, the whole
      // string is taken as a directory path. Example with "/" as separator: "/data/in/report.txt"
      // has its last separator at 8 and its dot at 15, giving "/data/in", "report" and "txt".
      if(iFileExtIndex > iFileNameIndex)
      {
        if(iFileNameIndex >= 0)
        {
          sFileDesc[0] = sFileName.substring(0,iFileNameIndex); //Path
          sFileDesc[1] = sFileName.substring(iFileNameIndex + 1, iFileExtIndex); //Name
          sFileDesc[2] = sFileName.substring(iFileExtIndex + 1); //Extension
        }
        else
        {
          // A bare "name.ext" has no directory part, so slot 0 stays null, and the public methods
          // that require slot 0 do nothing for such input.
          sFileDesc[0] = null; //Path assente
          sFileDesc[1] = sFileName.substring(0,iFileExtIndex); //Name
          sFileDesc[2] = sFileName.substring(iFileExtIndex + 1); //Extension
        }
      }
      else
      {
        // One trailing separator is stripped, so "/data/in/" and "/data/in" give the same
        // directory, and "/" alone becomes an empty string.
        if(sFileName.endsWith(File.separator))
        {
          sFileDesc[0] = sFileName.substring(0,sFileName.length() - 1);
        }
        else
        {
          sFileDesc[0] = sFileName;
        }
        //Path
        sFileDesc[1] = null; //Name assente
        sFileDesc[2] = null; //Extension assente
      }
    }
    catch(Throwable eCheckFileName)
    {
      sFileDesc = null;
    }
    
    return sFileDesc;
  }
  
  
  //############################################################
  private static int _countFiles(String sSource, String sFilterName, String sFilterExtension, boolean bRecursive, int iNestingLevel)
  {
    // Recursive counter: a directory contributes the sum of its entries' counts, and a regular
    // file contributes 1 unless a filter rejects it; directories themselves are never counted.
    int iResult = 0;
    
    File oSource = null;
    String[] oList = null;
    String[] sFileDesc = null;
    
    try
    {
      oSource = new File(sSource);
      
      if(oSource.exists() == true)
      {
        if(oSource.isDirectory() == true)
        {
          // At level 0 the listing is always read, so a non-recursive call still counts the top
          // directory's direct entries, while each subdirectory met at level 1 is not listed and
          // adds 0.
          if((bRecursive == true) || (iNestingLevel == 0))
          {
            oList = oSource.list();
            
            for(int i = 0; i < oList.length; i++)
            {
              // Each child path is the parent path plus File.separator plus the entry name; the
              // filters pass down unchanged and are applied only to files.
              iResult += _countFiles(sSource + File.separator + oList[i], sFilterName, sFilterExtension, bRecursive, iNestingLevel + 1);
              oList[i] = null;
            }
          }
        }
        else
        {
          //Se è un file conta solo se non filtrato...
          iResult = 1;
          
          if((sFilterName != null) || (sFilterExtension != null))
          {
            sFileDesc = splitFileName(sSource);
            
            if(sFileDesc != null)
            {
              // Matching ignores case, and a null or "*" filter disables that part; both parts
              // must match for the file to stay counted. Example: filters "report" and "TXT" keep
              // "Report.txt" but reject "report.csv".
              if((sFilterName != null) && (sFilterName.equals("*") == false) && (sFilterName.equalsIgnoreCase(sFileDesc[1]) == false))
              {
                iResult = 0;
              }
              
              if((sFilterExtension != null) && (sFilterExtension.equals("*") == false) && (sFilterExtension.equalsIgnoreCase(sFileDesc[2]) == false))
              {
                iResult = 0;
              }
              
              sFileDesc[0] = null;
              sFileDesc[1] = null;
              sFileDesc[2] = null;
            }
            else
            {
              // A name that cannot be split is not counted.
              iResult = 0;
            }
          }
        }
      }
    }
    catch(Throwable eCopyFiles)
    {
      // Any exception at this level discards the partial total already summed here and returns 0
      // for this whole subtree.
      iResult = 0;
    }
    finally
    {
      oSource = null;
      oList = null;
      sFileDesc = null;
    }
    
    return iResult;
  }
  
  //############################################################
  public static int countFiles(String sSource, boolean bRecursive)
  {
    int iResult = 0;
    
    String[] sSourceDesc = null;
    
    try
    {
      // If splitting fails, the null array makes the next line throw, and the catch returns 0.
      sSourceDesc = splitFileName(sSource);
      
      // A path with no directory part, such as "x.txt", counts nothing and returns 0.
      if(sSourceDesc[0] != null)
      {
        // Missing parts become the "*" wildcard, so a plain directory path applies no filter.
        if(sSourceDesc[1] == null)
        {
          sSourceDesc[1] = "*";
        }
        
        if(sSourceDesc[2] == null)
        {
          sSourceDesc[2] = "*";
        }
        
        iResult = _countFiles(sSourceDesc[0], sSourceDesc[1], sSourceDesc[2], bRecursive, 0);
      }
      
      sSourceDesc[0] = null;
      sSourceDesc[1] = null;
      sSourceDesc[2] = null;
      sSourceDesc = null;
    }
    catch(Throwable eCountFiles)
    {
      iResult = 0;
    }
    finally
    {
      sSourceDesc = null;
    }
    
    return iResult;
  }
  
  
  //############################################################
  private static boolean _copyFile(String sSource, String sDestination)
  {
    // Copies one existing file in 1024-byte chunks to sDestination, first creating any missing
    // parent directories.
    boolean bResult = false;
    
    boolean bPathExist = false;
    
    File oSource = null;
    File oDestination = null;
    File oDestinationPath = null;
    
    InputStream srcInputStream = null;
    OutputStream dstOutputStream = null;
    
    try
    {
      oSource = new File(sSource);
      
      if(oSource.exists() == true)
      {
        //Controllo esistenza path...
        int iLastSeparator = sDestination.lastIndexOf(File.separator);
        
        // A separator index of -1 (no separator) or 0 (a path directly under the root, such as
        // "/x") means there is no parent directory to create.
        bPathExist = (iLastSeparator <= 0);
        
        if(bPathExist == false)
        {
          oDestinationPath = new File(sDestination.substring(0, iLastSeparator));
          
          if(oDestinationPath != null)
          {
            if(oDestinationPath.exists() == false)
            {
              // mkdirs creates every missing level; if it returns false the copy is not attempted
              // and the result stays false.
              bPathExist = oDestinationPath.mkdirs(); //Creo il path
            }
            else
            {
              // A parent path that exists but is not a directory blocks the copy.
              bPathExist = oDestinationPath.isDirectory();
            }
          }
        }
        
        if(bPathExist == true)
        {
          oDestinationPath = null;
          
          oDestination = new File(sDestination);
          
          srcInputStream = new FileInputStream(oSource);
          // FileOutputStream truncates an existing destination, so the copy replaces it.
          dstOutputStream = new FileOutputStream(oDestination);
          
          byte[] buf = new byte[1024];
          int len;
          // read returns -1 at end of stream, and the loop stops on any non-positive count; only
          // the bytes actually read are written.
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
      bResult = false;
    }
    finally
    {
      // Each stream is closed in its own try, so a failure closing the source does not skip
      // closing the destination.
      try
      {
        if(srcInputStream != null)  srcInputStream.close();
      }
      catch(Exception ex)
      {
        
      }
      
      try
      {
        if(dstOutputStream != null) dstOutputStream.close();
      }
      catch(Exception ex)
      {
        
      }
      
      oSource = null;
      oDestination = null;
      oDestinationPath = null;
      
      srcInputStream = null;
      dstOutputStream = null;
    }
    
    return bResult;
  }
  
  //############################################################
  private static boolean _copyFiles(String sSource, String sDestination, String sFilterName, String sFilterExtension, boolean bRecursive, int iNestingLevel)
  {
    // Recursive copier that mirrors the source tree under sDestination, appending the same entry
    // names at each level.
    boolean bResult = false;
    
    File oSource = null;
    String[] oList = null;
    String[] sFileDesc = null;
    
    try
    {
      oSource = new File(sSource);
      
      if(oSource.exists() == true)
      {
        if(oSource.isDirectory() == true)
        {
          // A directory starts as success, so an empty directory, or a subdirectory skipped in a
          // non-recursive walk, returns true.
          bResult = true;
          
          if((bRecursive == true) || (iNestingLevel == 0))
          {
            oList = oSource.list();
            
            for(int i = 0; i < oList.length; i++)
            {
              // No directory is created here; parent directories appear only when _copyFile writes
              // a file into them, so a subtree with no copied file leaves nothing at the
              // destination.
              bResult = _copyFiles(sSource + File.separator + oList[i],
                  sDestination + File.separator + oList[i],
                  sFilterName, sFilterExtension, bRecursive,
                  iNestingLevel + 1);
              
              // Copying stops at the first failing entry and returns false, and later entries in
              // this directory are not attempted.
              if(bResult == false)
              {
                break;
              }
            }
          }
        }
        else
        {
          // A file that the filter skips still reports success.
          bResult = true;
          boolean bExecCopy = true;
          
          //Controllo se filtrato...
          if((sFilterName != null) || (sFilterExtension != null))
          {
            sFileDesc = splitFileName(sSource);
            
            if(sFileDesc != null)
            {
              if((sFilterName != null) && (sFilterName.equals("*") == false))
              {
                bExecCopy = sFilterName.equalsIgnoreCase(sFileDesc[1]);
              }
              
              if((sFilterExtension != null) && (sFilterExtension.equals("*") == false))
              {
                bExecCopy = sFilterExtension.equalsIgnoreCase(sFileDesc[2]);
              }
              
              sFileDesc[0] = null;
              sFileDesc[1] = null;
              sFileDesc[2] = null;
            }
            else
            {
              // A file whose name cannot be split is not copied.
              bExecCopy = false;
            }
          }
          
          if(bExecCopy == true)
          {
            bResult = _copyFile(sSource, sDestination);
          }
        }
      }
    }
    catch(Throwable eCopyFiles)
    {
      bResult = false;
    }
    finally
    {
      oSource = null;
      oList = null;
      sFileDesc = null;
    }
    
    return bResult;
  }
  
  //############################################################
  public static boolean copyFiles(String sSource, String sDestination, boolean bRecursive)
  {
    // Chooses among copying one file to a named file, copying a directory under the destination,
    // and copying one file or a filtered set into a destination directory.
    boolean bResult = false;
    
    int iSourceDirIndex = 0;
    
    String sSourceDir = null;
    String[] sSourceDesc = null;
    String[] sDestinationDesc = null;
    
    try
    {
      // If either path cannot be split, the null array makes the next check throw, and the catch
      // returns false.
      sSourceDesc = splitFileName(sSource);
      sDestinationDesc = splitFileName(sDestination);
      
      if((sSourceDesc[0] != null) && (sDestinationDesc[0] != null))
      {
        // A destination with both a name and an extension is a target file name; the copy happens
        // only when both sides name concrete files with no "*", for example "/a/x.txt" to
        // "/b/y.txt", and otherwise the result stays false.
        if((sDestinationDesc[1] != null) && (sDestinationDesc[2] != null))
        {
          //Copia di file?
          if(sDestinationDesc[1].equals("*") == false && sDestinationDesc[2].equals("*") == false
              && sSourceDesc[1] != null && sSourceDesc[1].equals("*") == false
              && sSourceDesc[2] != null && sSourceDesc[2].equals("*") == false)
          {
            bResult = _copyFile(sSource, sDestination);
          }
        }
        else //Copia più file...
        {
          //Errore, Destinazione non è un nome file filtrato
          iSourceDirIndex = sSourceDesc[0].lastIndexOf(File.separator);
          
          if(iSourceDirIndex >= 0)
          {
            sSourceDir = sSourceDesc[0].substring(iSourceDirIndex + 1);
          }
          else
          {
            sSourceDir = null;
          }
          
          // A bare source directory is recreated under the destination, so "/data/in" copied to
          // "/out" fills "/out/in" with every file, whatever its name.
          if(sSourceDesc[1] == null && sSourceDesc[2] == null && sSourceDir != null)
          {
            //Copiando il contenuto di una directory e non uno specifico file,
            //mantengo il nome del sottopath per la copia
            bResult = _copyFiles(sSourceDesc[0], sDestinationDesc[0] + File.separator + sSourceDir, "*", "*", bRecursive, 0);
          }
          else
          {
            if(sSourceDesc[1] == null)
            {
              sSourceDesc[1] = "*";
            }
            
            if(sSourceDesc[2] == null)
            {
              sSourceDesc[2] = "*";
            }
            
            if(sSourceDesc[1].equals("*") == false && sSourceDesc[2].equals("*") == false)
            {
              // A concrete source file keeps its name inside the destination directory;
              // "/data/in/r.txt" to "/out" becomes "/out/r.txt".
              bResult = _copyFile(sSource, sDestinationDesc[0] + File.separator + sSourceDesc[1] + "." + sSourceDesc[2]);
            }
            else
            {
              bResult = _copyFiles(sSourceDesc[0], sDestinationDesc[0], sSourceDesc[1], sSourceDesc[2], bRecursive, 0);
            }
          }
        }
      }
      
      sSourceDesc[0] = null;
      sSourceDesc[1] = null;
      sSourceDesc[2] = null;
      
      sDestinationDesc[0] = null;
      sDestinationDesc[1] = null;
      sDestinationDesc[2] = null;
      
      sSourceDir = null;
      sSourceDesc = null;
      sDestinationDesc = null;
    }
    catch(Throwable eCopyFiles)
    {
      bResult = false;
    }
    finally
    {
      sSourceDir = null;
      sSourceDesc = null;
      sDestinationDesc = null;
    }
    
    return bResult;
  }
  
  
  //############################################################
  private static boolean _deleteFile(String sSource)
  {
    // Deletes one file or empty directory; a path that does not exist counts as success.
    boolean bResult = true; //Se non esiste lo ritengo come operazione ok!
    
    File oSource = null;
    
    try
    {
      oSource = new File(sSource);
      
      if(oSource.exists() == true)
      {
        bResult = oSource.delete();
      }
    }
    catch(Throwable eDeleteFiles)
    {
      bResult = false;
    }
    finally
    {
      oSource = null;
    }
    
    return bResult;
  }
  
  //############################################################
  private static boolean _deleteFiles(String sSource, String sFilterName, String sFilterExtension, boolean bRecursive, int iNestingLevel)
  {
    // Recursive deleter that removes accepted files and, below level 0, each subdirectory whose
    // contents were all removed.
    boolean bResult = false;
    
    File oSource = null;
    String[] oList = null;
    String[] sFileDesc = null;
    
    try
    {
      oSource = new File(sSource);
      
      if(oSource.exists() == true)
      {
        if(oSource.isDirectory() == true)
        {
          // A directory is listed only at level 0 or when recursive.
          if((bRecursive == true) || (iNestingLevel == 0))
          {
            bResult = true;
            
            oList = oSource.list();
            
            for(int i = 0; i < oList.length; i++)
            {
              //Non eseguo il delete se genera errore in qualche punto...
              if(_deleteFiles(sSource + File.separator + oList[i], sFilterName, sFilterExtension, bRecursive, iNestingLevel + 1) == false)
              {
                bResult = false;
              }
            }
            
            //Se non ci sono file che NON ho cancellato e se sono in un livello superiore allora posso cancellare anche la root...
            if((bResult == true) && (iNestingLevel > 0))
            {
              bResult = oSource.delete();
            }
          }
        }
        else
        {
          boolean bExecDelete = true;
          
          //Controllo se filtrato...
          if((sFilterName != null) || (sFilterExtension != null))
          {
            sFileDesc = splitFileName(sSource);
            
            if(sFileDesc != null)
            {
              if((sFilterName != null) && (sFilterName.equals("*") == false))
              {
                bExecDelete = sFilterName.equalsIgnoreCase(sFileDesc[1]);
              }
              
              if((sFilterExtension != null) && (sFilterExtension.equals("*") == false))
              {
                bExecDelete = sFilterExtension.equalsIgnoreCase(sFileDesc[2]);
              }
              
              sFileDesc[0] = null;
              sFileDesc[1] = null;
              sFileDesc[2] = null;
            }
            else
            {
              bExecDelete = false;
            }
          }
          
          if(bExecDelete == true)
          {
            bResult = oSource.delete();
          }
        }
      }
      else
      {
        //Se non esiste lo ritengo come operazione ok!
        bResult = true;
      }
    }
    catch(Throwable eDeleteFiles)
    {
      bResult = false;
    }
    finally
    {
      oSource = null;
      oList = null;
      sFileDesc = null;
    }
    
    return bResult;
  }
  
  //############################################################
  public static boolean deleteFiles(String sSource, boolean bRecursive)
  {
    // Deletes a single named file, the files matching a pattern, or a whole directory including
    // the directory itself.
    boolean bResult = false;
    boolean bDeleteSourceDir = false;
    
    int iSourceDirIndex = 0;
    
    String sSourceDir = null;
    String[] sSourceDesc = null;
    
    try
    {
      sSourceDesc = splitFileName(sSource);
      
      // With no directory part nothing is deleted and false is returned.
      if(sSourceDesc[0] != null)
      {
        //Ad ogni livello di nesting verifico se cancellare anche la directory...
        iSourceDirIndex = sSourceDesc[0].lastIndexOf(File.separator);
        
        if(iSourceDirIndex >= 0)
        {
          sSourceDir = sSourceDesc[0].substring(iSourceDirIndex + 1);
        }
        else
        {
          sSourceDir = null;
        }
        
        // A bare directory path such as "/tmp/work" means the directory itself goes too, once its
        // contents are gone.
        if(sSourceDesc[1] == null && sSourceDesc[2] == null && sSourceDir != null)
        {
          //Mi sto puntato ad una directory e non ad specifiche file in quella directory...
          bDeleteSourceDir = true;
        }
        
        if(sSourceDesc[1] == null)
        {
          sSourceDesc[1] = "*";
        }
        
        if(sSourceDesc[2] == null)
        {
          sSourceDesc[2] = "*";
        }
        
        //Cancellazione di file?
        if(sSourceDesc[1].equals("*") == false && sSourceDesc[2].equals("*") == false)
        {
          // A concrete name such as "/tmp/a.log" deletes only that file.
          bResult = _deleteFile(sSource);
        }
        else
        {
          bResult = _deleteFiles(sSourceDesc[0], sSourceDesc[1], sSourceDesc[2], bRecursive, 0);
          
          //Se la directory è stata cancellata allora posso eliminare anche path principale...
          if(bResult == true && bDeleteSourceDir == true)
          {
            // Runs only after a successful content delete, and succeeds only if the directory is
            // now empty.
            bResult = _deleteFile(sSource);
          }
        }
      }
      
      sSourceDesc[0] = null;
      sSourceDesc[1] = null;
      sSourceDesc[2] = null;
      
      sSourceDir = null;
      sSourceDesc = null;
    }
    catch(Throwable eCopyFiles)
    {
      bResult = false;
    }
    finally
    {
      sSourceDir = null;
      sSourceDesc = null;
    }
    
    return bResult;
  }
  
  //############################################################
  private static boolean _moveFile(String sSource, String sDestination)
  {
    // Moves one file by rename, first creating missing parent directories in the same way as
    // _copyFile.
    boolean bResult = false;
    
    boolean bPathExist = false;
    
    File oSource = null;
    File oDestination = null;
    File oDestinationPath = null;
    
    try
    {
      oSource = new File(sSource);
      
      if(oSource.exists() == true)
      {
        //Controllo esistenza path...
        int iLastSeparator = sDestination.lastIndexOf(File.separator);
        
        bPathExist = (iLastSeparator <= 0);
        
        if(bPathExist == false)
        {
          oDestinationPath = new File(sDestination.substring(0, iLastSeparator));
          
          if(oDestinationPath != null)
          {
            if(oDestinationPath.exists() == false)
            {
              bPathExist = oDestinationPath.mkdirs(); //Creo il path
            }
            else
            {
              bPathExist = oDestinationPath.isDirectory();
            }
          }
        }
        
        if(bPathExist == true)
        {
          oDestinationPath = null;
          
          oDestination = new File(sDestination);
          
          // An existing destination is deleted first so the rename can take its place; if that
          // delete fails, nothing is moved and the result stays false.
          if(oDestination.exists() == true)
          {
            if(oDestination.delete() == true)
            {
              // File.renameTo reports failure by returning false, which becomes the result.
              bResult = oSource.renameTo(oDestination);
            }
          }
          else
          {
            bResult = oSource.renameTo(oDestination);
          }
        }
      }
    }
    catch(Throwable eMoveFile)
    {
      bResult = false;
    }
    finally
    {
      oSource = null;
      oDestination = null;
      oDestinationPath = null;
    }
    
    return bResult;
  }
  
  //############################################################
  private static boolean _moveFiles(String sSource, String sDestination, String sFilterName, String sFilterExtension, boolean bRecursive, int iNestingLevel)
  {
    // Recursive mover: walks like _deleteFiles, renames each accepted file to the matching path
    // under sDestination, and removes emptied source subdirectories.
    boolean bResult = false;
    
    File oSource = null;
    String[] oList = null;
    String[] sFileDesc = null;
    
    try
    {
      oSource = new File(sSource);
      
      if(oSource.exists() == true)
      {
        if(oSource.isDirectory() == true)
        {
          if((bRecursive == true) || (iNestingLevel == 0))
          {
            bResult = true;
            
            oList = oSource.list();
            
            for(int i = 0; i < oList.length; i++)
            {
              //Non eseguo il delete se genera errore in qualche punto...
              if(_moveFiles(
                  sSource + File.separator + oList[i],
                  sDestination + File.separator + oList[i],
                  sFilterName, sFilterExtension,
                  bRecursive, iNestingLevel + 1) == false)
              {
                bResult = false;
              }
            }
            
            //Se non ci sono file che NON ho cancellato e se sono in un livello superiore allora posso cancellare anche la root...
            if(bResult == true && iNestingLevel > 0)
            {
              // Below level 0 the emptied source subdirectory is removed; the level-0 source
              // directory always remains.
              bResult = oSource.delete();
            }
          }
        }
        else
        {
          // A file skipped by the filter is left in place.
          boolean bExecMove = true;
          
          //Controllo se filtrato...
          if((sFilterName != null) || (sFilterExtension != null))
          {
            sFileDesc = splitFileName(sSource);
            
            if(sFileDesc != null)
            {
              if((sFilterName != null) && (sFilterName.equals("*") == false))
              {
                bExecMove = sFilterName.equalsIgnoreCase(sFileDesc[1]);
              }
              
              if((sFilterExtension != null) && (sFilterExtension.equals("*") == false))
              {
                bExecMove = sFilterExtension.equalsIgnoreCase(sFileDesc[2]);
              }
              
              sFileDesc[0] = null;
              sFileDesc[1] = null;
              sFileDesc[2] = null;
            }
            else
            {
              bExecMove = false;
            }
          }
          
          if(bExecMove == true)
          {
            bResult = _moveFile(sSource, sDestination);
          }
        }
      }
    }
    catch(Throwable eMoveFiles)
    {
      bResult = false;
    }
    finally
    {
      oSource = null;
      oList = null;
      sFileDesc = null;
    }
    
    return bResult;
  }
  
  //############################################################
  public static boolean moveFiles(String sSource, String sDestination, boolean bRecursive)
  {
    // Same dispatch as copyFiles, but with rename-based moves; when a whole directory is moved its
    // contents go to the destination and the source directory itself stays.
    boolean bResult = false;
    
    int iSourceDirIndex = 0;
    
    String sSourceDir = null;
    String[] sSourceDesc = null;
    String[] sDestinationDesc = null;
    
    try
    {
      // If either path cannot be split, the null array makes the next check throw, and the catch
      // returns false.
      sSourceDesc = splitFileName(sSource);
      sDestinationDesc = splitFileName(sDestination);
      
      if((sSourceDesc[0] != null) && (sDestinationDesc[0] != null))
      {
        // File-to-file move: both sides must name concrete files with no "*", otherwise the result
        // stays false.
        if((sDestinationDesc[1] != null) && (sDestinationDesc[2] != null))
        {
          //Move di file?
          if(sDestinationDesc[1].equals("*") == false
              && sDestinationDesc[2].equals("*") == false
              && sSourceDesc[1] != null
              && sSourceDesc[1].equals("*") == false
              && sSourceDesc[2] != null
              && sSourceDesc[2].equals("*") == false)
          {
            bResult = _moveFile(sSource, sDestination);
          }
        }
        else //Move più file...
        {
          //Errore, Destinazione non è un nome file filtrato
          iSourceDirIndex = sSourceDesc[0].lastIndexOf(File.separator);
          
          if(iSourceDirIndex >= 0)
          {
            sSourceDir = sSourceDesc[0].substring(iSourceDirIndex + 1);
          }
          else
          {
            sSourceDir = null;
          }
          
          if(sSourceDesc[1] == null && sSourceDesc[2] == null && sSourceDir != null)
          {
            //Move di una directory intera...
            bResult = _moveFiles(sSourceDesc[0], sDestinationDesc[0] + File.separator + sSourceDir, "*", "*", bRecursive, 0);
          }
          else
          {
            if(sSourceDesc[1] == null)
            {
              sSourceDesc[1] = "*";
            }
            
            if(sSourceDesc[2] == null)
            {
              sSourceDesc[2] = "*";
            }
            
            if(sSourceDesc[1].equals("*") == false && sSourceDesc[2].equals("*") == false)
            {
              // A concrete source file keeps its name inside the destination directory.
              bResult = _moveFile(sSource, sDestinationDesc[0] + File.separator + sSourceDesc[1] + "." + sSourceDesc[2]);
            }
            else
            {
              // A wildcard pattern moves matching files straight into the destination directory.
              bResult = _moveFiles(sSourceDesc[0], sDestinationDesc[0], sSourceDesc[1], sSourceDesc[2], bRecursive, 0);
            }
          }
        }
      }
      
      sSourceDesc[0] = null;
      sSourceDesc[1] = null;
      sSourceDesc[2] = null;
      
      sDestinationDesc[0] = null;
      sDestinationDesc[1] = null;
      sDestinationDesc[2] = null;
      
      sSourceDesc = null;
      sDestinationDesc = null;
    }
    catch(Throwable eMoveFiles)
    {
      bResult = false;
    }
    finally
    {
      sSourceDesc = null;
      sDestinationDesc = null;
    }
    
    return bResult;
  }
  
  
  //############################################################
  public static boolean renameFile(String sSource, String sDestination)
  {
    // Behaves like a single-file move: missing parent directories are created and an existing
    // target is replaced.
    return _moveFile(sSource, sDestination);
  }
  
  //############################################################
  public static boolean compareFile(String srcFileName, String dstFileName)
  {
    // Returns true only when both files exist and their contents match byte for byte.
    boolean bResult = false;
    
    File srcFile = null;
    File dstFile = null;
    
    InputStream srcInputStream = null;
    InputStream dstInputStream = null;
    
    try
    {
      srcFile = new File(srcFileName);
      dstFile = new File(dstFileName);
      
      // If either file is missing, the result stays false.
      if(srcFile.exists() && dstFile.exists())
      {
        srcInputStream = new FileInputStream(srcFile);
        dstInputStream = new FileInputStream(dstFile);
        
        byte[] bySrcBuf = new byte[1024];
        byte[] byDstBuf = new byte[1024];
        
        int iSrcLen = 0;
        int iDstLen = 0;
        
        boolean bCompare = true;
        
        do
        {
          iSrcLen = srcInputStream.read(bySrcBuf);
          iDstLen = dstInputStream.read(byDstBuf);
          
          // Each round reads one chunk from each file, and a differing byte count is treated as a
          // mismatch.
          if(iSrcLen != iDstLen)
          {
            bCompare = false;
          }
          else
          {
            if(iSrcLen > 0)
            {
              for(int i = 0; (i < iSrcLen) && (bCompare == true); i++)
              {
                if(bySrcBuf[i] != byDstBuf[i])
                {
                  bCompare = false;
                }
              }
            }
          }
        }
        while(iSrcLen > 0 && bCompare == true);
        
        bResult = bCompare;
      }
    }
    catch(Throwable eCompareFiles)
    {
      bResult = false;
    }
    finally
    {
      try
      {
        if(srcInputStream != null)
        {
          srcInputStream.close();
        }
      }
      catch(Exception e)
      {
      }
      
      try
      {
        if(dstInputStream != null)
        {
          dstInputStream.close();
        }
      }
      catch(Exception e)
      {
      }
      
      srcFile = null;
      dstFile = null;
      
      srcInputStream = null;
      dstInputStream = null;
    }
    
    return bResult;
  }
  
  //############################################################
  public static boolean makeDirectory(String sSource)
  {
    // Creates the directory and any missing parents; a path that already exists returns true.
    boolean bResult = false;
    
    File oSource = null;
    
    try
    {
      oSource = new File(sSource);
      
      if(oSource.exists() == false)
      {
        bResult = oSource.mkdirs();
      }
      else
      {
        bResult = true;
      }
    }
    catch(Throwable eMakeDirectory)
    {
      bResult = false;
    }
    finally
    {
      oSource = null;
    }
    
    return bResult;
  }
  
  //############################################################
  public static boolean removeDirectory(String sSource)
  {
    // Removes a file or an empty directory with File.delete; a missing path returns true.
    boolean bResult = false;
    
    File oSource = null;
    
    try
    {
      oSource = new File(sSource);
      
      if(oSource.exists() == true)
      {
        bResult = oSource.delete();
      }
      else
      {
        bResult = true;
      }
    }
    catch(Throwable eRemoveDirectory)
    {
      bResult = false;
    }
    finally
    {
      oSource = null;
    }
    
    return bResult;
  }
  
  //############################################################
  public static Properties readFileProperties(String sFileName)
  {
    // Loads a properties file as UTF-8 text through a Reader, so non-Latin values saved by
    // saveFileProperties read back unchanged.
    Properties oConfiguration = null;
    
    FileInputStream oFileInputStream = null;
    InputStreamReader oInputStreamReader = null;
    BufferedReader oBufferedReader = null;
    
    try
    {
      // A null file name returns null without touching the disk.
      if(sFileName != null)
      {
        oFileInputStream = new FileInputStream(sFileName);
        oInputStreamReader = new InputStreamReader(oFileInputStream, "UTF-8");
        oBufferedReader = new BufferedReader(oInputStreamReader);
        
        oConfiguration = new Properties();
        oConfiguration.load(oBufferedReader);
      }
    }
    catch(Exception e)
    {
      // Any failure, such as a missing file, returns null, while an empty file gives an empty
      // Properties object.
      oConfiguration = null;
    }
    finally
    {
      try
      {
        if(oBufferedReader != null) oBufferedReader.close();
      }
      catch(Exception e)
      {
      }
      
      try
      {
        if(oInputStreamReader != null) oInputStreamReader.close();
      }
      catch(Exception e)
      {
      }
      
      try
      {
        if(oFileInputStream != null) oFileInputStream.close();
      }
      catch(Exception e)
      {
      }
      
      oFileInputStream = null;
      oInputStreamReader = null;
      oBufferedReader = null;
    }
    
    return oConfiguration;
  }
  
  //############################################################
  public static boolean saveFileProperties(Properties oConfiguration, String sFileName, String sComments)
  {
    // Writes the properties as UTF-8 text, replacing the file's contents; Properties.store writes
    // sComments as a comment line when it is not null, then a date comment, then the entries.
    boolean bDone = false;
    
    FileOutputStream oFileOutputStream = null;
    OutputStreamWriter oOutputStreamWriter = null;
    BufferedWriter oBufferedWriter = null;
    
    try
    {
      oFileOutputStream = new FileOutputStream(sFileName);
      oOutputStreamWriter = new OutputStreamWriter(oFileOutputStream, "UTF-8");
      oBufferedWriter = new BufferedWriter(oOutputStreamWriter);
      
      oConfiguration.store(oBufferedWriter, sComments);
      oBufferedWriter.flush();
      
      // Success is reported only after store and flush have both completed.
      bDone = true;
    }
    catch(Exception e)
    {
      //Qualcosa non ok!
    }
    finally
    {
      try
      {
        oBufferedWriter.close();
      }
      catch(Exception e)
      {
      }
      
      try
      {
        oOutputStreamWriter.close();
      }
      catch(Exception e)
      {
      }
      
      try
      {
        oFileOutputStream.close();
      }
      catch(Exception e)
      {
      }
      
      oFileOutputStream = null;
      oOutputStreamWriter = null;
      oBufferedWriter = null;
    }
    
    return bDone;
  }
  
  
  //############################################################
  public static boolean writeStringFile(String sFileName, String sData)
  {
    // File format: four bytes holding the UTF-8 byte length, least significant byte first,
    // followed by the UTF-8 bytes; readStringFile reverses this.
    boolean bResult = false;
    boolean bPathExist = false;
    
    byte[] byData = null;
    
    File dstFile = null;
    File dstPath = null;
    
    OutputStream dstOutputStream = null;
    
    try
    {
      // A null file name or data returns false and writes nothing.
      if(sFileName != null && sData != null)
      {
        //Controllo esistenza path...
        int iLastSeparator = sFileName.lastIndexOf(File.separator);
        
        // Parent directories are handled as in _copyFile: created if missing, and a non-directory
        // at that path blocks the write.
        bPathExist = (iLastSeparator <= 0);
        
        if(bPathExist == false)
        {
          dstPath = new File(sFileName.substring(0, iLastSeparator));
          
          if(dstPath != null)
          {
            if(dstPath.exists() == false)
            {
              bPathExist = dstPath.mkdirs(); //Creo il path
            }
            else
            {
              bPathExist = dstPath.isDirectory();
            }
          }
        }
        
        if(bPathExist == true)
        {
          dstPath = null;
          
          dstFile = new File(sFileName);
          
          dstOutputStream = new FileOutputStream(dstFile);
          
          // The header holds the byte count, not the character count; "hé" is two characters but
          // three UTF-8 bytes, so its header is 03 00 00 00.
          byData = sData.getBytes("UTF-8");
          
          int iLength = byData.length;
          
          //Lunghezza su 4 byte, little endian
          dstOutputStream.write(iLength & 0x000000FF);
          // write(int) keeps only the low 8 bits, and each shift brings the next byte down; 300
          // (0x12C) is written as 2C 01 00 00.
          iLength >>= 8;
          dstOutputStream.write(iLength & 0x000000FF);
          iLength >>= 8;
          dstOutputStream.write(iLength & 0x000000FF);
          iLength >>= 8;
          dstOutputStream.write(iLength & 0x000000FF);
          
          dstOutputStream.write(byData);
          
          bResult = true;
        }
      }
    }
    catch(Throwable eWriteStringFile)
    {
      bResult = false;
    }
    finally
    {
      try
      {
        if(dstOutputStream != null)  dstOutputStream.close();
      }
      catch(Exception ex)
      {
        
      }
      
      byData = null;
      dstFile = null;
      dstPath = null;
      dstOutputStream = null;
    }
    
    return bResult;
  }
  
  //############################################################
  public static String readStringFile(String sFileName)
  {
    // Reads a file written by writeStringFile: the 4-byte little-endian length, then that many
    // UTF-8 bytes.
    byte[] byData = null;
    String sData = null;
    
    File srcFile = null;
    
    InputStream srcInputStream = null;
    
    try
    {
      srcFile = new File(sFileName);
      
      // A missing file returns null.
      if(srcFile.exists())
      {
        srcInputStream = new FileInputStream(srcFile);
        
        int iTmp = srcInputStream.read(); //Leggo il primo byte dal file...
        
        // read returns -1 at end of file; after masking, each missing header byte becomes 0xFF, so
        // an empty file yields iLength -1.
        iTmp = iTmp & 0x000000FF;
        
        int iLength = iTmp;
        
        iTmp = srcInputStream.read(); //Leggo il secondo byte dal file...
        
        iTmp = iTmp & 0x000000FF;
        iTmp <<= 8;
        
        // Bytes are combined at shifts 0, 8, 16 and 24; 2C 01 00 00 gives 0x2C | 0x100 = 300.
        iLength |= iTmp;
        
        iTmp = srcInputStream.read(); //Leggo il terzo byte dal file...
        
        iTmp = iTmp & 0x000000FF;
        iTmp <<= 16;
        
        iLength |= iTmp;
        
        iTmp = srcInputStream.read(); //Leggo il quarto byte dal file...
        
        iTmp = iTmp & 0x000000FF;
        iTmp <<= 24;
        
        iLength |= iTmp;
        
        // Only a positive length reads a body; any other header returns null.
        if(iLength > 0)
        {
          byData = new byte[iLength];
          
          iTmp = srcInputStream.read(byData);
          
          // The buffer is decoded as UTF-8, matching writeStringFile.
          sData = new String(byData, "UTF-8");
        }
      }
    }
    catch(Throwable eReadStringFile)
    {
      sData = null;
    }
    finally
    {
      try
      {
        if(srcInputStream != null)  srcInputStream.close();
      }
      catch(Exception ex)
      {
        
      }
      
      byData = null;
      srcFile = null;
      srcInputStream = null;
    }
    
    return sData;
  }
  
  
  //############################################################
  public static String getProperty(String sPropertiesFile, String sProperty) throws Throwable
  {
    // Returns the value of one key, or null if it is absent; unlike the other helpers, any
    // failure, including a missing file, is rethrown to the caller.
    String propretyValue = null;
    FileInputStream fileInputStream = null;
    Properties userProperties = null;
    
    try
    {
      fileInputStream = new FileInputStream( sPropertiesFile );
      userProperties = new Properties();
      // load(InputStream) reads the file as ISO 8859-1 with backslash-u escapes, not as UTF-8 like
      // readFileProperties.
      userProperties.load( fileInputStream );
      propretyValue = userProperties.getProperty( sProperty );
    }
    catch( Throwable egetUserProperty )
    {
      throw egetUserProperty;
    }
    finally
    {
      try
      {
        if( fileInputStream != null )
        {
          fileInputStream.close();
        }
        
        fileInputStream = null;
      }
      catch( Throwable eCloseProperty )
      {
        fileInputStream = null;
      }
      finally
      {
        try
        {
          if( userProperties != null )
          {
            userProperties.clear();
          }
          
          userProperties = null;
        }
        catch( Throwable eCloseProperty )
        {
          userProperties = null;
        }
        finally
        {
          fileInputStream = null;
        }
      }
    }
    
    return propretyValue;
  }
  
  
  //############################################################
  /** 
   * Imposta una proprietà nel file specificato... 
   * @param sPropertiesFile String 
   * @param sProperty String 
   * @param sValue String 
   */ 
  public static void setProperty(String sPropertiesFile, String sProperty, String sValue) throws Throwable
  {
    // Read-modify-write of one key: the existing entries are loaded, the key is set, and the whole
    // file is rewritten.
    Properties userProperties = null;
    FileOutputStream fileOutputStream = null;
    FileInputStream fileInputStream = null;
    
    try
    { 
      userProperties = new Properties();
      try
      {
        // A missing or unreadable file is ignored by the empty catch below, so the update starts
        // from an empty set.
        fileInputStream = new FileInputStream( sPropertiesFile ); 
        userProperties.load( fileInputStream );
      }
      catch( Throwable eSetUserProperty )
      {
      }
      finally
      {
        if( fileInputStream != null )
        {
          fileInputStream.close();
        }
      }
      // Opening the output stream truncates the file, so loading must happen before this line.
      fileOutputStream = new FileOutputStream( sPropertiesFile ); 
      // Properties rejects a null key or value with a NullPointerException, which reaches the
      // caller through the rethrow.
      userProperties.setProperty( sProperty, sValue );
      // With a null comment, store writes only the date comment before the entries; entries are
      // written in hash-table order, and comments from the original file are not kept.
      userProperties.store( fileOutputStream, null );
      userProperties.clear();
      userProperties = null;
      fileOutputStream.close();
      fileOutputStream = null;
    }
    catch( Throwable eSetUserProperty )
    {
      throw eSetUserProperty;
    }
    finally
    {
      fileInputStream = null;
      fileOutputStream = null;
      userProperties = null;
    }
  }
  
  //############################################################
}
//############################################################
