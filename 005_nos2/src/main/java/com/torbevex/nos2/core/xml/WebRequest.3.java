package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.jdom.Document;
import org.jdom.Element;

public class WebRequest {
    private String m_sOutFolderName;
    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;

    private XMLQueryProperties m_oXMLSqlProperties;

    private KeyUpdateManager m_oKeyUpdateManager;

    private Element handleNeuraxGetRequest(Document oDocument) {
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Element oRootElement = oDocument.getRootElement();
        Element oResultElement = new Element("RESULT");
        oResultElement.setText("OK");
        boolean isError = false;
        Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
        Element oResultErrorElement = new Element("RESULT");
        Element oOutputRootElement = null;

        List<Element> oRowsList;

        XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);

        Connection oConnection = m_oDatabaseManager.getConnection();
        if (oConnection != null) {

            try {
                String sLang = oRootElement.getAttributeValue("lang");
                
                List oQueriesList = oRootElement.getChildren();
                if( oQueriesList == null || oQueriesList.size() == 0)
                  return null;

                int iNumQuery = 0;
                Iterator oQueriesListIterator = oQueriesList.iterator();
                while( oQueriesListIterator.hasNext() ){
                  try{
                    oRowsList = new ArrayList<Element>();

                    Element oQueryElement = (Element)oQueriesListIterator.next();
                    String sQueryName = oQueryElement.getAttributeValue("name");
                    oOutputRootElement = new Element("result_" + sQueryName);


                    // Job time queries are built in code; every other query comes from the SQL properties
                    if( sQueryName.equalsIgnoreCase("tempi_commessa_fpgest") ){
                        oRowsList = getJobTimes( oQueryElement.getChild("PARAM") );
                    } else if( sQueryName.equalsIgnoreCase("tempi_commessa_item_fpgest") ){
                        oRowsList = getJobItemsTimes( oQueryElement.getChild("PARAM") );
                    } else if( sQueryName.equalsIgnoreCase("job_times_fpgest") ){
                        oRowsList = getJobSessionTimes( oQueryElement.getChild("PARAM") );
                    } else {                    
                    List oParamList = null;                    
                    oParamList = oQueryElement.getChildren("PARAM");


                    if (m_oLogger != null)
                        m_oLogger.LogDebug("QUERY = " + sQueryName);

                    sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);

                    if (oParamList != null && !oParamList.isEmpty())
                        sSqlQuery = oUtil.setParameters(sSqlQuery, oParamList);

                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oResultSet = oPreparedStatement.executeQuery();

                    oRowsList = oUtil.RsToDoc2( oResultSet, iNumQuery, sQueryName, sLang );

                    }
                    if (oRowsList != null && !oRowsList.isEmpty())
                    {
                        oOutputRootElement.addContent(oRowsList);

                        if (m_oLogger != null)
                            m_oLogger.LogDebug("Web response have been correctly created");
                    }
                    else
                    {
                        if (m_oLogger != null)
                            m_oLogger.LogDebug("Query returned an empty response");
                    }

                    iNumQuery++;
                  }catch (Exception e) {
                    isError = true;
                    oResultErrorElement.setText("KO : " + e.getMessage());
                    oRootErrorElement.setContent(oResultErrorElement);
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("ERROR in webRequest ", e);
                    else
                        e.printStackTrace();
                    break;
                  }
                }

            } catch (Exception e) {
                isError = true;
                oResultErrorElement.setText("KO : " + e.getMessage());
                oRootErrorElement.setContent(oResultErrorElement);
            } finally {
                try {
                    if (oPreparedStatement != null)
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    else
                        e.printStackTrace();
                }

                try {
                    if (oResultSet != null)
                        oResultSet.close();
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    else
                        e.printStackTrace();
                }

                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    else
                        e.printStackTrace();
                }
            }
        }

        if (!isError)
            return oOutputRootElement;
        else
            return oRootErrorElement;
    }

    private void handleSetKeyRequest(Document oDocument, Element oOutputRootElement, String sFilename) {
        Element oRootElement = oDocument.getRootElement();
        Element oResultElement = new Element("RESULT");
        oResultElement.setText("OK");
        oOutputRootElement.addContent(oResultElement);

        boolean isError = false;
        Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
        Element oResultErrorElement = new Element("RESULT");

        XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );

        try {
            String sCode = null;

            try {
                sCode = oRootElement.getAttributeValue("code");
System.out.println("---------" + sCode);                

                isError = m_oKeyUpdateManager.checkCode(sCode, oOutputRootElement, oUtil, sFilename, m_sOutFolderName);

            } catch (Exception e) {
            }

        } catch (Exception e) {

            isError = true;
            oResultErrorElement.setText("KO : " + e.getMessage());
            oRootErrorElement.setContent(oResultErrorElement);


            Document oOutputDocument = new Document(oRootErrorElement);

            oUtil.makeResponse(oOutputDocument, sFilename, m_sOutFolderName);
        }
    }
}
