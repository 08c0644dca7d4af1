package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class WebRequest
{
    // Logger for errors.
    private Logger m_oLogger;

    // Provider of the database connections.
    private DatabaseManager m_oDatabaseManager;

    // Named SQL queries.
    private XMLQueryProperties m_oXMLSqlProperties;

    /**
     * Retrieve XML checks in the workshop for the activity passed in the query.
     *
     * @param oQueryElement
     * the XML containing the data required for a job.
     * @param sLang
     * the language used for the check and solution labels.
     *
     * @return
     * an ArrayList of XML rows containing the checks, solutions and open activity details.
     */
    private List getFPWorkshopChecks( Element oQueryElement, String sLang )
    {
        // XML rows to send to the device.
        ArrayList oRowsList = new ArrayList();

        // Db objects.
        PreparedStatement oPreparedStatement = null;

        ResultSet oResultSet = null;

        Connection oConnection = null;

        // SQL Query name
        String sSqlQuery = "";

        String sCheckId = null;

        String sCheck = null;

        String sSolutionId = null;

        String sActivityId = null;

        // expected time of the activity
        long lExpectedTime = 0;

        Element oSubAssemblyLevelElement = null;

        Element oCheckElement = null;


        oConnection = m_oDatabaseManager.getConnection();

        // Check if Db connection is OK.
        if( oConnection != null )
        {
            try
            {
                // Get neural bundle for retreive non conformity description
                Nos2Bundle oNos2Bundle = new Nos2Bundle(sLang, "neuralRB");

                // Write the entity and preset rows for the device:
                // <ENTITY>checks</ENTITY>
                // <PRESET>jobs</PRESET>
                oSubAssemblyLevelElement = new Element( "ENTITY" ).setText( "checks" );

                oRowsList.add( oSubAssemblyLevelElement );

                Element oSubAssemblyElement = new Element( "PRESET" ).setText( "jobs" );

                oRowsList.add( oSubAssemblyElement );

                // Retrieve data from incoming query XML: job id, activity id, job type.
                String sJobId = oQueryElement.getAttributeValue( "job_id" );

                sActivityId = oQueryElement.getAttributeValue( "activity_id" );

                String sJobType = oQueryElement.getAttributeValue( "job_type" );

                if( ( sActivityId != null ) && !sActivityId.equals( "" ) )
                {
                    long lTime = 0;
                    long lOperatorTime = 0;

                    // job barcode name
                    String sBarcode = "";

                    // description of the workstation
                    String sWorkstationDescription = ""; //initializes the value to null

                    // description of the phase
                    String sPhaseDescription = "";

                    // id of the workstation
                    String sWorkstationId = ""; //initializes the value to null

                    String sPhaseId = null;

                    // level of the check: job-item
                    String sPhaseLevel = "";

                    String sUserId = null;

                    lOperatorTime = System.currentTimeMillis();

                    // Retrieve the activity
                    // Named SQL Query
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_activity_by_id" );
                    // Prepare SQL statement
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setLong( 1, Long.parseLong( sActivityId ) );

                    // Execute query
                    oResultSet = oPreparedStatement.executeQuery();

                    if( oResultSet.next() )
                    {
                        lTime = oResultSet.getLong( "opening_timestamp" );
                        lOperatorTime = lOperatorTime - lTime;

                        // retrieve job barcode name
                        sBarcode = oResultSet.getString( "barcodes" );
                        if (sBarcode == null)
                        	sBarcode = "";

                        // Retrieve data from the result set.
                        sJobId = oResultSet.getString( "job_id" );
                        sWorkstationDescription = oResultSet.getString( "workstation_description" );
                        sWorkstationId = oResultSet.getString( "workstation_id" );
                        sPhaseDescription = oResultSet.getString( "phase_description" );
                        sPhaseId = oResultSet.getString( "phase_id" );
                        sUserId = oResultSet.getString( "user_id" );
                        lExpectedTime = oResultSet.getLong( "expected_time" );

                        // Retrieve all non conformities for the phase
                        // Named SQL Query
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "get_non_conformities2" );

                        // Prepare SQL statement
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                        // Bind the phase id in the WHERE clause.
                        oPreparedStatement.setString( 1, sPhaseId );

                        // Execute query
                        oResultSet = oPreparedStatement.executeQuery();

                        while( oResultSet.next() ) //get all checks for the phase
                        {
                            // Create new XML row for each check. Syntax:
                            // <CHECK id="987" description="Check of operation 1" />
                            oCheckElement = new Element( "CHECK" );
                            // Retrieve data from the result set.
                            sCheckId = oResultSet.getString( "id" );
                            sPhaseLevel = oResultSet.getString( "sub_assembly_level_id" );
                            oResultSet.getString( "description" );
                            sCheck = oResultSet.getString( "check" );

                            if( sCheckId != null )
                            {
                                // Set the id and description attributes properly
                                oCheckElement.setAttribute( "id", sCheckId );
                                oCheckElement.setAttribute( "description", sCheck + ": " + oNos2Bundle.get("check_failed") );

                                oRowsList.add( oCheckElement );
                            }
                        }

                        oPreparedStatement.close();


                        // Retrieve all solutions for the phase
                        // Named SQL Query
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "get_solutions" );

                        // Prepare SQL statement
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                        // Bind the phase id in the WHERE clause.
                        oPreparedStatement.setString( 1, sPhaseId );

                        // Execute query
                        oResultSet = oPreparedStatement.executeQuery();

                        while( oResultSet.next() ) //get all solutions for the phase
                        {
                            // Create new XML row for each solution. Syntax:
                            // <SOLUTION id="987" description="Solution of operation 1" check_id="4823" />
                            Element oSolutionElement = new Element( "SOLUTION" );
                            // Retrieve data from the result set.
                            sSolutionId = oResultSet.getString( "id" );
                            String sDescription = oResultSet.getString( "description" );
                            if (sDescription.equalsIgnoreCase("no_solution"))
                            	sDescription = oNos2Bundle.get("no_solution");
                            sCheckId = oResultSet.getString( "non_conformity_id" );

                            // Set the id and description attributes properly
                            oSolutionElement.setAttribute( "id", sSolutionId );
                            oSolutionElement.setAttribute( "description", sDescription );
                            oSolutionElement.setAttribute( "check_id", sCheckId );
                            oRowsList.add( oSolutionElement );

                        }
                        oPreparedStatement.close();

                        // Retrieve the time spent for the job on this phase for this user
                        long lTotalTime = 0;
                        // Named SQL Query
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_phase_user_time" );
                        // Prepare SQL statement
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sJobId );
                        oPreparedStatement.setString( 2, sJobId );
                        oPreparedStatement.setString( 3, sPhaseId );
                        oPreparedStatement.setString( 4, sUserId );

                        // Execute query
                        oResultSet = oPreparedStatement.executeQuery();
                        if( oResultSet.next() )
                        {
                            lTotalTime = oResultSet.getLong( "time" );
                        }

                        // Operator time inside the job
                        lOperatorTime = lOperatorTime + lTotalTime;
                        // Job activity inside the job
                        lTime = lTime - lTotalTime;

                        // Add open activity records to the XML data.
                        Element oOperatorElement = new Element( "OPEN_ACTIVITY" );
                        oOperatorElement.setAttribute( "phase_description", sPhaseDescription );
                        oOperatorElement.setAttribute( "phase_id", sPhaseId );
                        oOperatorElement.setAttribute( "workstation_description", ( ( sWorkstationDescription != null ) ? sWorkstationDescription : "" ) );
                        oOperatorElement.setAttribute( "workstation_id", ( ( sWorkstationId != null ) ? sWorkstationId : "" ) );
                        oOperatorElement.setAttribute( "opening_timestamp", String.valueOf( lTime ) );
                        oOperatorElement.setAttribute( "operator_time", String.valueOf( lOperatorTime ) );
                        oOperatorElement.setAttribute( "job_id", sJobId );
                        oOperatorElement.setAttribute( "direct", ( ( ( sJobId != null ) && !sJobId.equals( "" ) ) ? "1" : "0" ) );
                        oOperatorElement.setAttribute( "id", sActivityId );
                        oOperatorElement.setAttribute( "expected_time", String.valueOf( lExpectedTime ) );
                        try
                        {
                        	String[] sExpectedTime = toTimeString( lExpectedTime).split( ":" );
                        	oOperatorElement.setAttribute( "HH", sExpectedTime[0] );
                        	oOperatorElement.setAttribute( "MM", sExpectedTime[1] );
                        	oOperatorElement.setAttribute( "SS", sExpectedTime[2] );
                        }
                        catch ( Exception e )
                        {
                        	oOperatorElement.setAttribute( "HH", "00" );
                            oOperatorElement.setAttribute( "MM", "00" );
                            oOperatorElement.setAttribute( "SS", "00" );
                        }
                        // Job type: barcodes starting with 1 are lots, the others are jobs
                        oOperatorElement.setAttribute( "job_type", ( ( sBarcode.startsWith( "1" ) ) ? "lot" : "job" ) );

                        oRowsList.add( oOperatorElement );


                        if( ( sPhaseLevel != null ) && !sPhaseLevel.endsWith( "" ) )
                        {
                            sPhaseLevel = sPhaseLevel.equalsIgnoreCase( "job" ) ? "job" : "item";
                        }

                        // Create a new XML element containing the phase level;
                        // Syntax: <PHASE>job</PHASE>
                        Element oPhaseElement = new Element( "PHASE" ).setText( sPhaseLevel != null ? sPhaseLevel : "" );
                        oRowsList.add( oPhaseElement );

                    }
                    // For a lot, add its customer orders
                    if ((sJobType != null) && sJobType.equalsIgnoreCase("lot"))
                    {
                        // Retrieve the job orders
                        // Named SQL Query
                        sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_orders");
                        // Prepare SQL statement
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        // Retrieve data from the WHERE clause. 
                        oPreparedStatement.setString(1, sJobId);

                        // Execute query
                        oResultSet = oPreparedStatement.executeQuery();
                        // Cycle on all returned records.
                        while (oResultSet.next())
                        {
                            // Retrieve data from the result set.
                        	String sCustomerOrderId = oResultSet.getString("id");
                        	String sCustomerOrderDesc = oResultSet.getString("description");

                            Element oCOElement = new Element("CO");
                            oCOElement.setAttribute("id", sCustomerOrderId);
                            oCOElement.setAttribute("desc", sCustomerOrderDesc);
                            oRowsList.add(oCOElement);
                        }
                        oPreparedStatement.close();

                    }
                }
            }
            catch( Throwable oTh )
            {
                m_oLogger.LogError( "ERROR getFPWorkshopItems :" + oTh.getMessage() );
                oTh.printStackTrace();
            }
            finally
            {
                // Close the statement.
                try
                {
                    if( oPreparedStatement != null )
                    {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oX );
                    }
                }

                // Close the result set.
                try
                {
                    if( oResultSet != null )
                    {
                        oResultSet.close();
                    }
                    oResultSet = null;
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", oX );
                    }
                }

                // Close the connection.
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oX );
                    }
                }
            }
        }
        return oRowsList;
    }

    /**
     * Retrieve the XML checklist in the workshop for the phase passed in the query.
     *
     * @param oQueryElement
     * the XML containing the data required for a job.
     * @return an ArrayList of XML rows containing the checks of the phase
     * with the workstation description.
     */
    private List getFPWorkshopCheckList( Element oQueryElement )
    {
        // XML rows to send to the device.
        ArrayList oRowsList = new ArrayList();

        // Db objects.
        PreparedStatement oPreparedStatement = null;

        ResultSet oResultSet = null;

        Connection oConnection = null;

        // Query objects.
        String sSqlQuery = "";

        Element oSubAssemblyLevelElement = null;

        oConnection = m_oDatabaseManager.getConnection();

        // Check if Db connection is OK.
        if( oConnection != null )
        {
            try
            {
                // Write the entity row: <ENTITY>checklist</ENTITY>
                oSubAssemblyLevelElement = new Element( "ENTITY" ).setText( "checklist" );

                oRowsList.add( oSubAssemblyLevelElement );

                // Retrieve data from incoming query XML: phase, workstation etc..
                String sPhase_id = oQueryElement.getAttributeValue( "phase_id" );

                String sWorkstationId = oQueryElement.getAttributeValue( "workstation_id" );

                String sworkstationDescription = oQueryElement.getAttributeValue( "workstation_description" );

                if( sworkstationDescription == null || sworkstationDescription.equals( "" ) )
                {
                    // Retrieve the workstation description here

                    // Named SQL Query
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_workstation" );

                    // Prepare SQL statement
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                    // Retrieve data from the WHERE clause.
                    oPreparedStatement.setString( 1, sWorkstationId );

                    // Execute query
                    oResultSet = oPreparedStatement.executeQuery();

                    if( oResultSet.next() )
                    {
                        sworkstationDescription = oResultSet.getString( "description" );

                    }

                    oPreparedStatement.close();

                }


                // Retrieve the checklist for the phase
                // Named SQL Query
                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_checklist" );

                // Prepare SQL statement
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                // Bind the phase id in the WHERE clause.
                oPreparedStatement.setString( 1, sPhase_id );


                // Execute query
                oResultSet = oPreparedStatement.executeQuery();


                while( oResultSet.next() )
                {
                    // Create a new XML element for each check;
                    // Syntax: <CHECK description="extremely long description" workstation="WKS 1"/>
                    Element oCheckElement = new Element( "CHECK" );
                    // Retrieve data from the result set.

                    String sCheckDescription = oResultSet.getString( "description" );

                    oCheckElement.setAttribute("description", sCheckDescription );

                    // add WKS description
                    oCheckElement.setAttribute("workstation", sworkstationDescription  );

                    oRowsList.add( oCheckElement );

                }

            }
            catch( Throwable oTh )
            {
                m_oLogger.LogError( "ERROR getFPWorkshopCheckList :" + oTh.getMessage() );
                oTh.printStackTrace();
            }
            finally
            {
                // Close the statement.
                try
                {
                    if( oPreparedStatement != null )
                    {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oX );
                    }
                }

                // Close the result set.
                try
                {
                    if( oResultSet != null )
                    {
                        oResultSet.close();
                    }
                    oResultSet = null;
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", oX );
                    }
                }

                // Close the connection.
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oX );
                    }
                }
            }
        }

        return oRowsList;
    }

}
