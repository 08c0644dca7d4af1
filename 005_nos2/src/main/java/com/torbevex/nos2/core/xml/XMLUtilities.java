package com.torbevex.nos2.core.xml;

import biz.source_code.base64Coder.Base64Coder;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.JCrypt;
import com.torbevex.nos2.util.Logger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * class employed to perform all the operations involving
 * the XML.
 *
 */
public class XMLUtilities {

    /**
     * Each database method takes its own connection from m_oDatabaseManager and returns it through
     * closeConnection in its finally block. No connection is kept between calls.
     */
    private DatabaseManager m_oDatabaseManager; 
    private XMLQueryProperties  m_oXMLSqlProperties;
    private Logger m_oLogger;
     
    public XMLUtilities( DatabaseManager oDatabaseManager, XMLQueryProperties  oXMLSqlProperties, Logger oLogger ){
    	this.m_oDatabaseManager = oDatabaseManager; 
        this.m_oXMLSqlProperties = oXMLSqlProperties;
        // The given logger is wrapped in a new Logger named "XMLUtilities", so m_oLogger is never
        // null after construction.
        this.m_oLogger = new Logger( "XMLUtilities", oLogger );
    }
    
	/**
	 * method that allows executing the insertion query with the parameters
	 * provided with the xml passed. 
	 *
	 * @param oRowElement row to insert 
	 * @param sTableName table name 
	 *  
	 * @return insertion result 
	 * 
	 */
    public String insertRow( Element oRowElement, String sTableName ){
        
        // result
        String sInsertResult = "OK";
        
        // query 
        String sSqlQuery = "";
        
        // query object
        PreparedStatement oPreparedStatement = null;
        
        // connection
        Connection oConnection;
        if( ( oConnection = this.m_oDatabaseManager.getConnection()) != null ){

            try{
                // caso particolare per generazione automatica della schedulazione
                if( sTableName.equalsIgnoreCase("SCHEDULED_REPORTS") ) {
                    // classe di gestione scheduling
                    SchedulingRequest oScheduling = new SchedulingRequest( this.m_oDatabaseManager, this.m_oXMLSqlProperties, this.m_oLogger );
                    Object oObject = oScheduling.handleSchedulingRequest( oRowElement );
                    // errore e forward 
                    if( ( oObject != null ) && (oObject instanceof java.lang.Exception) ){
                        // Only an Exception returned by the scheduling handler counts as failure.
                        // It is rethrown so the catch below reports it like any other error. Any
                        // other return value is ignored.
                        Exception oException = (java.lang.Exception) oObject;
                        throw( oException );
                    }
                }
                else{
                    String sFieldsList = "";
                    String sValuesList = "";
                    // ottengo la lista di campi e dei relativi valori
                    List oFieldList = oRowElement.getAttributes();

                    // With no attributes both lists stay empty and the statement becomes INSERT
                    // INTO t () VALUES ().
                    if( (oFieldList != null) && (oFieldList.size() != 0) ){
                        // ciclo sulla lista delle colonne da aggiornare
                        Iterator oFieldListIterator = oFieldList.iterator() ;
                        while( oFieldListIterator.hasNext() ){
                            Attribute oField = (Attribute) oFieldListIterator.next();

                            // ottengo il nome del campo 
                            String sFieldName = ((Attribute)oField).getName() ;
                            String sFieldValue = "";

                            // A column named "password" is hashed on any table. On
                            // IDENTIFICATION_DEVICES the "crypted_id" column is hashed as well.
                            if( (sFieldName.equalsIgnoreCase( "password" ) ) ||
                                    (sTableName.equalsIgnoreCase( "IDENTIFICATION_DEVICES" ) && sFieldName.equalsIgnoreCase( "crypted_id" )) ) {
                                // Values over 8 characters are hashed in two parts and
                                // concatenated. A 12-character value gives cryptpw(first 8) +
                                // cryptpw(last 4). Everything past the eighth character goes into
                                // the second call, however long.
                                if( ((Attribute)oField).getValue().length() > 8 ) {
                                    sFieldValue = JCrypt.cryptpw( ((Attribute)oField).getValue().substring( 0, 8 ) ) + JCrypt.cryptpw( ((Attribute)oField).getValue().substring( 8 ) );
                                }
                                else {
                                    sFieldValue = JCrypt.cryptpw( ((Attribute)oField).getValue() );
                                }
                            }
                            else {
                                // ottengo il valore del campo 
                                sFieldValue = oField.getValue();
                                // rimpiazzo l'apice singolo con l'apice doppio
                                sFieldValue = sFieldValue.replaceAll("'","''") ;
                            }

                            // gestisco caso particolare con stringa "null" 
                            if( sFieldValue.equalsIgnoreCase("null") ) {
                                // A value spelled "null" in any case becomes the unquoted SQL
                                // NULL. The check runs after escaping or hashing. Concatenating
                                // the null reference below yields the text null.
                                sFieldValue = null;
                            }

                            // costruisco la lista dei campi (della query)
                            sFieldsList += (sFieldsList.equalsIgnoreCase( "" ) ? "" : ",") + sFieldName;
                            // costruisco la lista dei valori (della query) 
                            sValuesList += (sValuesList.equalsIgnoreCase( "" ) ? "" : ",") + ((sFieldValue != null) ? ( "'" + sFieldValue + "'" ) : null );
                        }
                    }
                    // compongo la query
                    sSqlQuery = "INSERT INTO "+ sTableName +" (" + sFieldsList + ") VALUES ("+ sValuesList +")" ;

                    if( m_oLogger != null ) {
                        m_oLogger.LogDebug("INSERT QUERY = " + sSqlQuery );
                    }

                    // prepare the query
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    // perform the operation
                    oPreparedStatement.execute();
                }
            }
            catch( Exception e ){
                // On failure the exception message replaces "OK"; it can be null for exceptions
                // thrown without a message.
                sInsertResult = e.getMessage();

                if( m_oLogger != null ) {
                    m_oLogger.LogThrown("ERROR in insertRow ", e);
                }
                else {
                    e.printStackTrace();
                }
            }
            finally{
                // chiudo il preparedstatement
                try{
                    if(oPreparedStatement != null){
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch (Exception e) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
                // chiudo la connessione 
                try{
                    // The connection is handed back even when closing the statement failed,
                    // because each close has its own catch.
                    this.m_oDatabaseManager.closeConnection( oConnection );
                }
                catch (Exception e) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
            }
        }
        return sInsertResult;
    }   
    
	/**
	 * method that allows executing the insertion query with the parameters
	 * provided with the xml passed. Return inserted id
	 *
	 * @param oRowElement row to insert 
	 * @param sTableName table name 
	 *  
	 * @return long inserted id 
	 * 
	 */
    public Long insertRowReturningId( Element oRowElement, String sTableName ){
        
        // result
        long lInsertResult = 0;
        
        // query
        String sSqlQuery = "";
        
        // query object
        PreparedStatement oPreparedStatement = null;
        
        // connection
        Connection oConnection;
        if( ( oConnection = this.m_oDatabaseManager.getConnection()) != null ){

            try{
                // caso particolare per generazione automatica della schedulazione
                if( sTableName.equalsIgnoreCase("SCHEDULED_REPORTS") ) {
                    // classe di gestione scheduling
                    SchedulingRequest oScheduling = new SchedulingRequest( this.m_oDatabaseManager, this.m_oXMLSqlProperties, this.m_oLogger );
                    Object oObject = oScheduling.handleSchedulingRequest( oRowElement );
                    // errore e forward 
                    if( ( oObject != null ) && (oObject instanceof java.lang.Exception) ){
                        Exception oException = (java.lang.Exception) oObject;
                        throw( oException );
                    }
                }
                else{
                    
                    String sFieldsList = "";
                    String sValuesList = "";
                    // ottengo la lista di campi e dei relativi valori
                    List oFieldList = oRowElement.getAttributes();

                    if( (oFieldList != null) && (oFieldList.size() != 0) ){
                        // ciclo sulla lista delle colonne da aggiornare
                        Iterator oFieldListIterator = oFieldList.iterator() ;
                        while( oFieldListIterator.hasNext() ){
                            Attribute oField = (Attribute) oFieldListIterator.next();
                            // ottengo il nome del campo 
                            String sFieldName = ((Attribute)oField).getName() ;
                            String sFieldValue = "";

                            // Unlike insertRow, the column hashed on IDENTIFICATION_DEVICES here
                            // is "id", not "crypted_id".
                            if( (sFieldName.equalsIgnoreCase( "password" ) ) ||
                                    (sTableName.equalsIgnoreCase( "IDENTIFICATION_DEVICES" ) && sFieldName.equalsIgnoreCase( "id" )) ) {
                                if( ((Attribute)oField).getValue().length() > 8 ) {
                                    sFieldValue = JCrypt.cryptpw( ((Attribute)oField).getValue().substring( 0, 8 ) ) + JCrypt.cryptpw( ((Attribute)oField).getValue().substring( 8 ) );
                                }
                                else {
                                    sFieldValue = JCrypt.cryptpw( ((Attribute)oField).getValue() );
                                } 
                            }
                            else {
                                // ottengo il valore del campo 
                                sFieldValue = oField.getValue();
                                // rimpiazzo l'apice singolo con l'apice doppio
                                sFieldValue = sFieldValue.replaceAll("'","''") ;
                                }

                            // gestisco caso particolare con stringa "null" 
                            if( sFieldValue.equalsIgnoreCase("null") ) {
                                sFieldValue = null;
                            }

                            // costruisco la lista dei campi (della query)
                            sFieldsList += (sFieldsList.equalsIgnoreCase( "" ) ? "" : ",")+ sFieldName;
                            // costruisco la lista dei valori (della query)
                            sValuesList += (sValuesList.equalsIgnoreCase( "" ) ? "" : ",") + ( ( (sFieldValue != null) ) ? ( "'" + sFieldValue + "'" ) : null );
                        }
                    }
                    // compongo la query
                    sSqlQuery = "INSERT INTO "+ sTableName +" (" + sFieldsList + ") VALUES ("+ sValuesList +") RETURNING id" ;

                    if( m_oLogger != null ) {
                        m_oLogger.LogDebug("INSERT QUERY = " + sSqlQuery );
                    }

                    // prepare the query
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    // perform the operation
                    ResultSet oReturnResultSet = oPreparedStatement.executeQuery();
                    if (oReturnResultSet.next()){
                        // Only the first returned row is read.
                        lInsertResult = oReturnResultSet.getLong("id");
                    }
                }
            }
            catch( Exception e ){
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown("ERROR in insertRow ", e);
                }
                else {
                    e.printStackTrace();
                }
            }
            finally{
                // chiudo il preparedstatement
                try{
                    if(oPreparedStatement != null){
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch (Exception e) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
                // chiudo la connessione 
                try{
                    this.m_oDatabaseManager.closeConnection( oConnection );
                }
                catch (Exception e) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
            }
        }     
        // 0 means no id was obtained. This happens with no connection, on any exception, for
        // SCHEDULED_REPORTS rows, or when the insert returned no row. The long is boxed, so the
        // result is never null.
        return lInsertResult;
    }
    
	/**
	 * method use to delete row(s) from a table (the type of the id
	 * is not given and String is used as default). 
	 *
	 * @param sTableName table name from which removing 
	 * @param sField column name to use to remove
	 * @param sID id value of the rows to remove 
	 * @param sExclude indicate some values to exclude 
	 *  
	 * @return operation's result 
	 * 
	 */
    public boolean deleteTable( String sTableName, String sField, String sID, String sExclude ){
        return deleteTable( sTableName, sField, sID, "String", sExclude );
    }
    
	/**
	 * method use to delete row(s) from a table 
	 *
	 * @param sTableName table name from which removing 
	 * @param sField column name to use to remove
	 * @param sID id value of the rows to remove 
	 * @param sType type of the id value ("long" selects the bigint query)
	 * @param sExclude indicate some values to exclude 
	 *  
	 * @return operation's result 
	 * 
	 */
    public boolean deleteTable( String sTableName, String sField, String sID, String sType, String sExclude ){
        // return value 
        boolean isDeleteSuccess = false ; 
         
        // query 
        String sSqlQuery = "";
        
        // query object
        PreparedStatement oPreparedStatement = null;
        
        // connection
        Connection oConnection;
        if( ( oConnection = this.m_oDatabaseManager.getConnection()) != null ){

            try{

                String sDeleteString = "";
                // A null sField deletes every row of the table and ignores sID, sType and
                // sExclude.
                if( sField == null ){
                    // prendo la query per eliminare tutte le righe di una tabella
                    sDeleteString = this.m_oXMLSqlProperties.getProperty( "delete_all" );
                    // Unlike the other branches, every "$" in the delete_all template becomes the
                    // table name.
                    sDeleteString = sDeleteString.replaceAll( "\\$", sTableName );
                }
                else if( sExclude == null ){
                    // prendo la query per eliminare le righe di una tabella con id specificato
                    if(sType.equalsIgnoreCase("long")) sDeleteString = this.m_oXMLSqlProperties.getProperty( "delete_all_id_bigint" );
                    else
                        sDeleteString = this.m_oXMLSqlProperties.getProperty( "delete_all_id" );
                    // The bare "$" is replaced first, so the table placeholder must be the first
                    // "$" in the template. The following replaceFirst calls then find "$1" and
                    // "$2". Only the first occurrence of each placeholder is filled.
                    sDeleteString = sDeleteString.replaceFirst( "\\$", sTableName );
                    sDeleteString = sDeleteString.replaceFirst( "\\$1", sField );
                    // The id is always quoted, with single quotes doubled, even for the bigint
                    // template.
                    sDeleteString = sDeleteString.replaceFirst( "\\$2", "'" + sID.replace( "'", "''" ) + "'" );
                }
                else{
                    // prendo la query per eliminare le righe di una tabella con id specificato
                    sDeleteString = this.m_oXMLSqlProperties.getProperty( "delete_all_id_exclude" );
                    sDeleteString = sDeleteString.replaceFirst( "\\$", sTableName );
                    sDeleteString = sDeleteString.replaceFirst( "\\$1", sField );
                    sDeleteString = sDeleteString.replaceFirst( "\\$2", "'" + sID.replace( "'", "''" ) + "'" );
                    // The exclusion text is inserted as given, without quoting, at the $4
                    // placeholder.
                    sDeleteString = sDeleteString.replaceFirst( "\\$4", sExclude );
                }
                sSqlQuery = sDeleteString;

                // prepara la query
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                // esegue la query
                oPreparedStatement.execute();
                // segnala il successo dell'operazione
                isDeleteSuccess = true;
            }
            catch( Exception e ){
                // log
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown("Error deleting data from table " + sTableName + " ", e);
                }
                else {
                    e.printStackTrace();
                }
            }
            finally {
                // chiudo il preparedstatement
                try{
                    if(oPreparedStatement != null){
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch (Exception e) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
                // chiudo la connessione 
                try{
                    this.m_oDatabaseManager.closeConnection( oConnection );
                }
                catch (Exception e) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
            }
        }        
     // True only once the statement has executed. False when no connection was obtained or any
     // step threw.
     return isDeleteSuccess;    
    }
    
	/**
	 * method that creates the temporary file containing the response 
	 * in which once having finished writing is renamed, producing the
	 * final output file. 
	 *
	 * @param oDocument xml document containing the response 
	 * @param sFilename output file name  
	 * @param sOutputDir output folder 
	 * 
	 * @return operation's result 
	 * 
	 */
    public boolean makeResponse( Document oDocument, String sFilename, String sOutputDir ){
        // return value
        boolean isResponseCreate = true;
    
        // formatting
        Format outFormat = Format.getPrettyFormat();
        // The whole document is rendered to a string with four-space indentation before any file
        // is opened.
        outFormat.setIndent("    ");
        
        // output object 
	XMLOutputter oXMLOutputter = new XMLOutputter( outFormat );

        // xml text of the document  
	String sXMLOutDoc = oXMLOutputter.outputString( oDocument );
        // temporary file name 
	File oTMPOutputFile = new File( "" + sOutputDir + File.separator + sFilename + "_" );

        // file output stream
        OutputStreamWriter oOutputWriter = null;
        FileOutputStream oFileWriter = null;


	try {
            oFileWriter = new FileOutputStream( oTMPOutputFile );
            // An encoder from newEncoder() reports malformed input instead of substituting it. A
            // string with an unpaired surrogate makes the write throw and the method return false.
            oOutputWriter = new OutputStreamWriter(oFileWriter, Charset.forName("UTF-8").newEncoder());
            oOutputWriter.write( sXMLOutDoc );
            oOutputWriter.flush();
	}
	catch( Exception e ){
            isResponseCreate = false;
            if( m_oLogger != null ) {
                m_oLogger.LogThrown("Error creating xml response file", e);
            }
            else {
                e.printStackTrace();
            }
	}
	finally{
            try{
                // Closing the writer also closes the underlying FileOutputStream; the second close
                // below then has no effect.
                oOutputWriter.close();
                oOutputWriter = null;
            }
            catch( Throwable t ){
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown("Error during oOutputWriter.close() ", t);
                }
                else {
                    t.printStackTrace();
                }
            }

            try{
                oFileWriter.close();
                oFileWriter = null;
            }
            catch( Throwable t ){
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown("Error during oFileWriter.close() ", t);
                }
                else {
                    t.printStackTrace();
                }
            }
	}

        // output file name  
        try{
            File oOutputFile = new File( "" + sOutputDir + File.separator + sFilename );
            // rinomino il file temporaneo 
            if( !oTMPOutputFile.renameTo( oOutputFile ) ) {
                isResponseCreate = false;
                if( m_oLogger != null ) {
                    m_oLogger.LogError("Error during oTMPOutputFile.renameTo( oOutputFile ) ");
                }
            }
            oTMPOutputFile = null;
            oOutputFile = null;
        }
        catch( Throwable t ){
            isResponseCreate = false;
            if( m_oLogger != null ) {
                // log error on failure 
                m_oLogger.LogError("Error during oTMPOutputFile.renameTo( oOutputFile ) ");
                m_oLogger.LogThrown("Error during oTMPOutputFile.renameTo( oOutputFile ) ", t);
            }
            else {
                t.printStackTrace();
            }
        }

        return isResponseCreate;
    }
     
	/**
	 * method that writes the image passed as byte array to a jpg file. 
	 *
	 * @param imageInByte byte array containing the image  
	 * @param sFileName output file name  
	 * @param sOutputDir output folder 
	 * 
	 * @return operation result 
	 * 
	 */
    public boolean saveOutputImage( byte[] imageInByte, String sFileName, String sOutputDir ) {

        // return value 
        boolean isSaveImage = true;
        // input stream 
        InputStream oInputStream = null; 
        // image 
        BufferedImage oBImageFromConvert = null;
        // file reference 
        File oOutputFile= null;

        try {
            // recupero l'input stream
            oInputStream = new ByteArrayInputStream(imageInByte);
            // recupero l'immagine
            oBImageFromConvert = ImageIO.read(oInputStream);
            // file di output
            oOutputFile = new File(sOutputDir, sFileName);
            // scrivo il file 
            ImageIO.write(oBImageFromConvert, "jpg", oOutputFile);

            // annullo i riferimenti
            oOutputFile = null;
            oBImageFromConvert = null;
        }
	catch( Exception e ){
            // segnalo il fallimento dell'operazione
            isSaveImage = false;

            if( m_oLogger != null ) {
                m_oLogger.LogThrown("Error creating xml response file", e);
            }
            else {
                e.printStackTrace();
            }
	}
	finally{
            // annullo i riferimenti
            oOutputFile = null;
            oBImageFromConvert = null;
                
            try{
                oInputStream.close();
                oInputStream = null;
            }
            catch( Throwable t ){
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown("Error during oInputStream.close() ", t);
                }
                else {
                    t.printStackTrace();
                }
            }
	}

        return isSaveImage;
    }    
    
	/**
	 * method that builds the Element containing all the data 
	 * present in the ResultSet passed as argument. 
	 *
	 * @param oResultSet recordset containing data to convert
	 * @param sElementName name of main tag inside which creating the data
         * @param sRowName name of secondary tag inside which creating the data
	 * 
	 * @return element with document data 
	 * 
	 */
    public Element RsToDocument( ResultSet oResultSet, String sElementName, String sRowName ) throws ParserConfigurationException, SQLException{
        
        // Element names are the upper-cased argument and column names, so each must be a valid XML
        // name or JDOM throws. An empty result set yields an empty root element, never null.
        Element oElement =  new Element( sElementName.toUpperCase() );
        // meta-data
        ResultSetMetaData oResultSetMetaData = oResultSet.getMetaData();
        // column count
        int iColCount = oResultSetMetaData.getColumnCount();
        // recordset cycle
        while( oResultSet.next() ){
            // uses the parameter passed for the name of the row
            Element oRowElement = new Element( sRowName.toUpperCase() );
            oElement.addContent( oRowElement );
            // cycle the columns and create the corresponding nodes 
            for( int i = 1 ; i <= iColCount ; i++ ){
                Element oNodeElement;
                String sColumnName = oResultSetMetaData.getColumnName( i );
		oNodeElement = new Element( sColumnName.toUpperCase() );
                 // A column named "img" in any case is read as bytes and emitted Base64-encoded
                 // inside CDATA. encodeLines breaks the text into lines, which CDATA keeps
                 // verbatim. A null image gives an empty element.
                 if ( sColumnName.equalsIgnoreCase( "img" ) ) {
                    // recupero l'array di bytes
                    byte[] dataByte = oResultSet.getBytes( i );
                    // controllo che non sia vuoto
                    if( dataByte != null )  {
                        // converto in stringa
                	String sImageString = Base64Coder.encodeLines( dataByte );
                        // inserisco in un cdata
                        CDATA oCdataElement = new CDATA( sImageString );
                        // aggiungo il cdata al nodo
                	oNodeElement.addContent( oCdataElement );
                    }
                    else {
                        oNodeElement.setText("");
                    }
                }
                else {
                    // For other columns, SQL NULL and the empty string both give an empty element.
                    Object oValue = oResultSet.getObject( i );
                    // node name
                    oNodeElement = new Element( sColumnName.toUpperCase() );

                    if( oValue != null ){
                        // node value
                        oNodeElement.setText( oValue.toString() );
                    }
                    else{
                        oNodeElement.setText( "" );
                    }
                }
                // add the node
                oRowElement.addContent( oNodeElement );
            }
	}	
        return( oElement );
    }
    
    /**
     * method that builds the Element containing all the data 
     * present in the ResultSet passed as argument. 
     *
     * @param oResultSet recordset containing data to convert
     * @param sTableName name of the table being analyzed
     * @param row_name tag name for each row of the table 
     * 
     * @return element with table data, null if there are no rows 
     *
     */
    public Element TableToDocument( ResultSet oResultSet, String sTableName, String row_name ) throws ParserConfigurationException, SQLException{
        // root 
        Element oTableElement =  new Element( sTableName.toUpperCase() );
        // meta-data
        ResultSetMetaData oResultSetMetaData = oResultSet.getMetaData();
        // column count
        int iColCount = oResultSetMetaData.getColumnCount();
        // records count
        int iCount = 0;
        // recordset cycle
        while( oResultSet.next() ){
            // row element            
            Element oRowElement = new Element( row_name );
            for( int i = 1 ; i <= iColCount ; i++ ){
                String sColumnName = oResultSetMetaData.getColumnName( i );
                Object oValue = oResultSet.getObject( i );
                // String.valueOf writes SQL NULL as the text "null", unlike RsToDocument and
                // RsToDoc2, which write an empty value. Columns whose upper-cased names coincide
                // overwrite each other, and the later one wins.
                oRowElement.setAttribute( sColumnName.toUpperCase(), String.valueOf( oValue ) );
            }
            // add the row and increase the counter 
            oTableElement.addContent( oRowElement );
            iCount++;
	}
        // No rows gives null rather than an empty element, so callers must check for it.
        if (iCount == 0) return null;
        return( oTableElement );
    }
    
     /**
      * method that builds the List containing all the data 
      * present in the ResultSet passed as argument. 
      *
      * @param oResultSet recordset containing data to convert
      * @param num index 
      * @param sQueryName name of the query being analyzed
      * @param sLang data language 
      * 
      * @return list containing the data, null if there are no rows  
      * 
      */
     public List RsToDoc2( ResultSet oResultSet, int num, String sQueryName, String sLang ) throws ParserConfigurationException, SQLException{
        // structure containing the data
        List oRowArrayList = new ArrayList();
        // meta-info
        ResultSetMetaData oResultSetMetaData = oResultSet.getMetaData();
        // column count
        int iColCount = oResultSetMetaData.getColumnCount();
        // rows count
        int iCount = 0;
        
        // loop on rows 
        while( oResultSet.next() ){
            // row tag name with possible index 
            Element oRowElement = new Element( "ROW" + (( num == 0 ) ? ( "" ) : String.valueOf(num) ) );
            
            // Rows are tagged "ROW", or "ROW" followed by num when num is non-zero, e.g. num 2
            // gives ROW2.
            for( int i = 1 ; i <= iColCount ; i++ ){
                String sColumnName = oResultSetMetaData.getColumnName( i );
                // A value is copied as it is when sLang is null, the value is empty, or the query
                // is not one of those listed below. SQL NULL becomes an empty attribute. For the
                // listed queries, the "id" column is replaced by its bundle text for sLang, looked
                // up with the trimmed value. utente_ruolo_list instead keeps the raw id and puts
                // the bundle text in DESCRIPTION.
                Object value = oResultSet.getObject( i );
                
                // check che value non sia null  
                if ( value != null ){
                    // gestisco la stringa di descrizione da bundle
                    if( (!value.toString().equals("")) && (sLang != null) ) {

                        // caso particolare della risorsa da cambiare xyz
                        if( !sQueryName.equalsIgnoreCase( "applications_list" ) &&
                                !sQueryName.equalsIgnoreCase( "material_list" ) &&
                                !sQueryName.equalsIgnoreCase( "materials_list" ) &&
                                !sQueryName.equalsIgnoreCase( "itt_application_list")  &&
                                !sQueryName.equalsIgnoreCase( "select_all_performances")  &&
                                !sQueryName.equalsIgnoreCase( "select_itt_result") &&
                                !sQueryName.startsWith( "components_categories_list") && 
                                !sQueryName.equalsIgnoreCase( "utente_ruolo_list" ) ) {
                            // tag i-esimo
                            oRowElement.setAttribute( sColumnName.toUpperCase(), value.toString() );
                        }
                        else if( sColumnName.equalsIgnoreCase( "id" ) && (sLang != null) ) {
                            // assegno la descrizione della risorsa al nome del campo "id" (caso particolare, da cambiare - xyz)

                            if ( sQueryName.equalsIgnoreCase( "utente_ruolo_list" ) ){
                                    // tag i-esimo -> il campo del database
                                    oRowElement.setAttribute( sColumnName.toUpperCase(), value.toString() );
                                    // tag i-esimo -> ruolo utente
                                    oRowElement.setAttribute( "DESCRIPTION", (new Nos2Bundle(sLang, "neuralRB")).get( value.toString().trim() ) );
                            }
                            else {
                                    // tag i-esimo
                                    oRowElement.setAttribute( sColumnName.toUpperCase(), (new Nos2Bundle(sLang, "neuralRB")).get( value.toString().trim() ) );
                            }

                            // tag i-esimo
                            if ( sQueryName.toLowerCase().startsWith( "components_categories_list" ) ) {
                                    // For components_categories_list queries the untranslated id
                                    // is kept under ID_KEY beside the translated ID.
                                    oRowElement.setAttribute( sColumnName.toUpperCase() + "_KEY" , value.toString() );
                            }
                        }
                        else {
                            // For utente_ruolo_list the description column is skipped so it cannot
                            // overwrite the DESCRIPTION filled from the bundle for the id.
                            if ( !sQueryName.equalsIgnoreCase( "utente_ruolo_list" ) || !sColumnName.equalsIgnoreCase( "description" ) ) {
                                oRowElement.setAttribute( sColumnName.toUpperCase(), value.toString() );                            
                            }
                        }
                    }
                    else {
                        oRowElement.setAttribute( sColumnName.toUpperCase(), value.toString() );
                    }
                }
                else {
                    oRowElement.setAttribute( sColumnName.toUpperCase(), "" );
                }
            }
            // add the row 
            oRowArrayList.add( oRowElement );
            iCount++;
        }
        // No rows gives null rather than an empty list.
        if (iCount == 0) return null;
        
        // return the document
        return( oRowArrayList );
     }    
     
	/**
	 * method that builds the query inserting the passed parameters into it. 
	 *
	 * @param sQuery query required 
	 * @param sParamsList list of parameters to add 
	 * 
	 * @return the updated query 
	 * 
	 */
     public String setParameters( String sQuery, String[] sParamsList ){
       
         // validate arguments
         if( (sParamsList == null) || (sParamsList.length == 0) ){
             // A null or empty list returns the query unchanged, markers included.
             return sQuery;
         }
         
	// cycle the parameters 
        for( int i = sParamsList.length - 1 ; i >= 0 ; i-- ){
            // Parameters are replaced from the last index down so a longer marker is used up
            // before its prefix. With ten parameters, "$10" is replaced first. Going upward,
            // replacing "$1" would turn "$10" into the first value followed by "0". Every
            // occurrence of each marker is replaced, and each value is wrapped in single quotes.
            String sMatcher = "$" + String.valueOf( i+1 );
            sQuery = sQuery.replace( sMatcher, "'" + sParamsList[i] + "'" );
        }
    
        return sQuery;
     }
     
	/**
	 * method that builds the query inserting the passed parameters into it. 
	 *
	 * @param sQuery query required 
	 * @param sParamsList list of parameters to add 
	 * 
	 * @return the updated query 
	 * 
	 */
     public String setParameters( String sQuery, List sParamsList ){
      
        // convalida argomenti
	if( (sParamsList == null) || (sParamsList.size() == 0) ){
            return sQuery;
	}

	// ciclo sulla lista di parametri (l'ordinamento non conta come parametro posizionale)
	Iterator sParamsListIterator = sParamsList.iterator() ;
        // Counts only positional parameters, starting at 1.
        int i = 1;
        while( sParamsListIterator.hasNext() ){
            Element oParamElement = (Element) sParamsListIterator.next();
            // ottengo il parametro
            String sParam = oParamElement.getText();
            String sParamName = oParamElement.getName();
            
            // An order-by element fills the {order_by} marker and does not use up a positional
            // index. Other elements fill ${1}, ${2}, … in list order, so with one order-by element
            // first, the third element fills ${2}.
            if( sParamName.equalsIgnoreCase("param_orderby") ) {
                // sostituisco il parametro dell'ordinamento
                if( sParam.matches( "[\\w\\s.,]*" ) ) {
                    sQuery = sQuery.replaceAll( "\\{order_by\\}", sParam );
                }
                else if( m_oLogger != null ) {
                    m_oLogger.LogError("Invalid order by parameter: " + sParam );
                }
            }
            else {
                // Single quotes are doubled before quoting, so O'Brien enters the query as
                // 'O''Brien'.
                sParam = sParam.replace( "'", "''" );
                if(sParam.contains("%")) {
                    // Underscores are escaped only in values that contain "%", i.e. LIKE patterns.
                    // The replacement is escaped twice because the value passes through replaceAll
                    // twice. Here "a_b%" becomes a\\_b%, and the replaceAll below reduces it to
                    // a\_b%, so the query receives an underscore matched literally.
                    sParam = sParam.replaceAll("_","\\\\\\\\_");
                }
                // sostituisco il parametro
                String sMatcher = "\\$\\{" + String.valueOf( i ) + "\\}";
                // Every ${i} occurrence is replaced, and a space follows the closing quote.
                sQuery = sQuery.replaceAll( sMatcher, "'" + sParam + "' ");
                i++;
            }
	}

    return sQuery;
    }
     
	/**
	 * method that builds the element containing the row with selected id. 
	 *
	 * @param table_name name of the table to analyze
	 * @param id row identifier which to read
	 * 
	 * @return build element 
	 * 
	 */
    public Element readTable( String table_name, int id ){
        //Structure to return
        Element oTableElement = null;

        // query 
        String sSqlQuery = "";
        
        // query object
        PreparedStatement oPreparedStatement = null;
        
        // connection
        Connection oConnection;
        if( ( oConnection = this.m_oDatabaseManager.getConnection()) != null ){
            try{
                // The query is looked up under "select_" plus the lower-cased table name and must
                // take exactly one int parameter. Each row is tagged with the table name minus its
                // last character, e.g. "devices" gives "device". An empty name makes substring
                // throw, and the catch then returns null. Null is also returned with no connection
                // or when no row matches.
                sSqlQuery = this.m_oXMLSqlProperties.getProperty("select_" + table_name.toLowerCase());
                
                // execute the query 
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setInt( 1, id );
                // The result set is closed with the statement in the finally block, since closing
                // a JDBC statement closes its results.
                ResultSet oResultSet = oPreparedStatement.executeQuery();
                // store the results 
                oTableElement = this.TableToDocument( oResultSet, table_name, table_name.substring(0, table_name.length()-1) );
                
                if( oTableElement != null ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogInfo("Data from table " + table_name + " have been correctly added" );
                    }
                }
                else {
                    if( m_oLogger != null ) {
                        m_oLogger.LogInfo("No new data from table " + table_name );
                    }
                }
            }
            catch( Exception e ){
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown("ERROR in readTable ", e);
                }
                else {
                    e.printStackTrace();
                }
            }
            finally {
                // chiudo il preparedstatement
                try{
                    if(oPreparedStatement != null){
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch (Exception e) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
                // chiudo la connessione 
                try{
                    this.m_oDatabaseManager.closeConnection( oConnection );
                }
                catch (Exception e) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
            }
        }        
        
        //return the table
        return oTableElement;
    }
}
