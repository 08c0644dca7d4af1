/*
 * Answers a read request by treating each child of the request document's root as a table to read
 * through XMLUtilities, and collecting each returned element under an NOS2_READ_RESPONSE root
 * whose first child is RESULT OK. The first failing read drops that response. It is replaced by an
 * NOS2_READ_RESPONSE holding only RESULT "KO : " plus the exception message. The chosen document
 * goes to makeResponse with the request filename and the output folder fixed at construction, and
 * makeResponse's boolean is the method's result.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * <p>
 * L'operazione di read richiede la costruzione di una struttura XML contenente una collezione di dati 
 * estratti dal DB sulla base di una serie di parametri
 * <p>
 */
public class ReadRequest {

 private Logger m_oLogger;
 private String m_sOutFolderName;
 private DatabaseManager m_oDatabaseManager;
 private XMLQueryProperties m_oXMLSqlProperties;


 public ReadRequest( Logger oLogger, String sOutFolderName, 
  DatabaseManager oDatabaseManager, XMLQueryProperties oXMLSqlProperties ){

  // Wraps the caller's logger under the name ReadRequest, so m_oLogger is a fresh, non-null Logger
  // from here on.
  m_oLogger = new Logger( "ReadRequest", oLogger );
  m_sOutFolderName = sOutFolderName;
  m_oDatabaseManager = oDatabaseManager;
  m_oXMLSqlProperties = oXMLSqlProperties;
  
 }


 /**
  * <p>
  * <ul>
  * <li>Read the input Document until eof
  * <li>gestisco la richiesta 
  * <li>Create the output RESPONSE
  * </ul>
  */

 public boolean handleReadRequest( Document oDocument, String sFilename  ){

  boolean isSuccess = false;
  boolean isError = false;
  
  Document oOutputDocument;
  Element oRootElement;

  XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );

  try{

   oRootElement = oDocument.getRootElement();

   // Both roots are built up front, and isError picks which one becomes the output document after
   // the loop.
   Element oOutputRootElement = new Element( "NOS2_READ_RESPONSE" );
   Element oResultElement = new Element( "RESULT" );
   oResultElement.setText( "OK" );
   oOutputRootElement.addContent( oResultElement );

   Element oRootErrorElement = new Element( "NOS2_READ_RESPONSE" );
   Element oResultErrorElement = new Element( "RESULT" );
  
   List oTableList = oRootElement.getChildren();

   // A root with no children skips both the reads and the makeResponse call, so the method returns
   // false and no response is produced.
   if( oTableList != null && oTableList.size() != 0 )
   {
    Iterator oTableListIterator = oTableList.iterator();

    while( oTableListIterator.hasNext() )
    {
     Element oTableElement = ( Element ) oTableListIterator.next();

     // iID stays 0 when the id attribute is missing or is not an integer; that failure is only
     // logged and the table is still read with id 0.
     int iID = 0;
     String sTableName = oTableElement.getName();

     try{

      String sTableID = ( oTableElement.getAttribute( "id" ) ).getValue();
      iID = Integer.parseInt( sTableID );

     }catch( Exception e ){

       if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
       else e.printStackTrace();

     }

     try{ 

      Element oElement = oUtil.readTable( sTableName, iID );
      // A null result adds nothing to the response but does not count as an error.
      if( oElement != null )
      {
       oOutputRootElement.addContent( oElement );
      }

 
     }catch( Exception e ){

      isError = true;
      oResultErrorElement.setText( "KO : " + e.getMessage() );
      oRootErrorElement.setContent( oResultErrorElement );

      if( m_oLogger != null ) m_oLogger.LogThrown( "ERROR in readRequest ", e  );
      else e.printStackTrace();

      // Stops at the first failing table; elements already read are dropped because the error root
      // is used instead.
      break;

     }  

    }

    oOutputDocument = null;

    if( !isError ) oOutputDocument = new Document( oOutputRootElement );
    else oOutputDocument = new Document( oRootErrorElement );

    isSuccess = oUtil.makeResponse( oOutputDocument, sFilename, m_sOutFolderName );

   }

  }catch( Exception e ){
       
   // Exceptions from the root lookup or from makeResponse end up here and make the result false.
   if( m_oLogger != null ) m_oLogger.LogThrown( "Error in handleReadRequest", e );
   else e.printStackTrace();
   isSuccess = false; 

  }

  return isSuccess;

 }
 

}
