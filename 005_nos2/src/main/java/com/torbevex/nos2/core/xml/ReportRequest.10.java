package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.java.FpcXPhase;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.jdom.Element;

public class ReportRequest extends Thread {

    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;

    /**
     * Builds one ROW element per phase of every fpc of the job (or customer order),
     * with the computed phase time.
     */
    private List getJobPhaseTimes2(String sJobId, String reportName ) {

        long lPhaseTime;

        String sFpcId = null;
        String sPhaseid = null;
        String sPhaseDescription = null;
        int iPhaseIndex = 0;

        Element oElement = null;
        Element oJobElement = null;
        Element oPhaseId = null;
        Element oPhaseIndex = null;
        Element oPhaseDescription = null;
        Element oPhaseTime = null;

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet1 = null;

        Connection oConnection = null;
        List oPhaseList = new ArrayList();

        oConnection = m_oDatabaseManager.getConnection();

        if (oConnection == null) {

            return oPhaseList;

        }

        boolean isCustomerOrderReport = false;

        try {

            if(reportName.startsWith("co_")) {
                isCustomerOrderReport = true;
            }

            String sqlJobItems = "get_job_items_fpc";
            if(isCustomerOrderReport) {
                sqlJobItems = "get_co_items_fpc";
            }

            oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( sqlJobItems ) );

            oPreparedStatement.setString( 1, sJobId );

            oResultSet = oPreparedStatement.executeQuery();

            while( oResultSet.next() ) {

                sFpcId = oResultSet.getString("fpc_id");
                oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase_2" ) );
                oPreparedStatement.setString( 1, sFpcId );
                oResultSet1 = oPreparedStatement.executeQuery();
                while( oResultSet1.next() ) {                     

                    sPhaseid = oResultSet1.getString("phase_id");
                    sPhaseDescription = oResultSet1.getString("phase_description");
                    iPhaseIndex =  oResultSet1.getInt("fpc_index");

                    lPhaseTime = setFpcPhaseTime( oResultSet1, sJobId, sFpcId, isCustomerOrderReport );

                    oElement = new Element( "ROW" );
                    oJobElement = new Element( "JOB_ID" ).setText( sJobId );
                    oPhaseId = new Element( "PHASE_ID" ).setText(sPhaseid);
                    oPhaseIndex = new Element( "FPC_INDEX" ).setText( String.valueOf( iPhaseIndex ) );
                    oPhaseDescription = new Element( "PHASE_DESCRIPTION" ).setText( sPhaseDescription );
                    oPhaseTime = new Element( "TIME" ).setText( String.valueOf( lPhaseTime ) );

                    oElement.addContent(oJobElement);
                    oElement.addContent(oPhaseId);
                    oElement.addContent(oPhaseIndex);
                    oElement.addContent(oPhaseDescription);
                    oElement.addContent(oPhaseTime);

                    oPhaseList.add( oElement );

                }

            }

        } catch( Exception e ) {

        	oPhaseList = null;

        	if( m_oLogger != null ) {

				m_oLogger.LogThrown( "ERROR in getJobPhaseTimes2: ", e );

        	} else {

				e.printStackTrace();

        	}

        } finally {

        	try {

				if( oPreparedStatement != null ) {

					oPreparedStatement.close();

				}

				oPreparedStatement = null;

        	} catch( Exception e ) {

				if( m_oLogger != null ) {

					m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );

				} else {

					e.printStackTrace();

				}

        	}

        	try {

				if( oResultSet != null ) {

					oResultSet.close();

				}

				oResultSet = null;

        	} catch( Exception e ) {

				if( m_oLogger != null ) {

					m_oLogger.LogThrown( "Error during oResultSet.close ", e );

				} else {

					e.printStackTrace();

				}

        	}

        	try {

				m_oDatabaseManager.closeConnection( oConnection );

        	} catch( Exception e ) {

            	if( m_oLogger != null ) {

            		m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );

            	} else {

            		e.printStackTrace();

            	}

        	}

        }

        return oPhaseList;

    }

    /**
     * Builds one ROW element per distinct phase of the fpcs of the job (or customer order),
     * with its index and description.
     */
    private List getJobPhases( String sJobId, String sReportName ) {


        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Hashtable oFpcTable = new Hashtable();
        Hashtable oFpcPhaseTable = new Hashtable();
        ArrayList oPhaseList = new ArrayList();
        Element oElement = null;
        Element oTmpElement = null;
        boolean isCustomerOrderReport = false;

        Connection oConnection = null;

        oConnection = m_oDatabaseManager.getConnection();

        if( oConnection == null ) {

            return oPhaseList;

        }

        try {


            if(sReportName.startsWith("co_")) {
                isCustomerOrderReport = true;
            }

            String fpcId = null;

            String sqlOrder = "select_job_2";
            if(isCustomerOrderReport) {
                sqlOrder = "select_customer_order_by_code";
            } 

            oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( sqlOrder ) );

            oPreparedStatement.setString( 1, sJobId );

            oResultSet = oPreparedStatement.executeQuery();

            while( oResultSet.next() ) {

                fpcId =  oResultSet.getString("fpc_id");

            }

            // Retrieve the fpcs of the job or customer order
            oFpcTable = getJobFpc(sJobId, fpcId ,isCustomerOrderReport);

            if (oFpcTable != null) {

                Set oFpcSet = oFpcTable.keySet();

                Iterator oFpcIterator = oFpcSet.iterator();
                // Collect the phases of each fpc
                while (oFpcIterator.hasNext()) {

                    fpcId = (String) oFpcIterator.next();

                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_phase_list" ) );

                    oPreparedStatement.setString( 1, fpcId );

                    oResultSet = oPreparedStatement.executeQuery();

                    while( oResultSet.next() ) {

                        String phaseId = oResultSet.getString( "phase_id" );
                        int phaseIndex = oResultSet.getInt( "fpc_index" );
                        if( !oFpcPhaseTable.containsKey(phaseId) ) {

                           oFpcPhaseTable.put( phaseId, phaseIndex );

                        }

                    }
                }

                Set oPhaseIdSet = oFpcPhaseTable.keySet();

                if ( (oPhaseIdSet != null) && (oPhaseIdSet.size() != 0) ) {

                    String phaseId = null;
                    String phaseDescription = null;
                    int phaseIndex = 0;

                    Iterator oPhaseIterator = oPhaseIdSet.iterator();

                    while (oPhaseIterator.hasNext()) {

                        phaseId = (String) oPhaseIterator.next();

                        phaseIndex = (Integer) oFpcPhaseTable.get(phaseId);

                        phaseDescription = "";

                        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_phase" ) );

                        oPreparedStatement.setString( 1, phaseId );

                        oResultSet = oPreparedStatement.executeQuery();

                        if( oResultSet.next() ) {

                            phaseDescription = oResultSet.getString("description");

                        }

                        oElement = new Element( "ROW" );

                        oTmpElement = new Element( "JOB_ID" );

                        oTmpElement.setText( sJobId );

                        oElement.addContent( oTmpElement );

                        oTmpElement = new Element( "PHASE_ID" );

                        oTmpElement.setText( phaseId );

                        oElement.addContent( oTmpElement );

                        oTmpElement = new Element( "PHASE_INDEX" );

                        oTmpElement.setText( String.valueOf( phaseIndex ));

                        oElement.addContent( oTmpElement );

                        oTmpElement = new Element( "TPM_DESCRIPTION" );

                        oTmpElement.setText( phaseDescription );

                        oElement.addContent( oTmpElement );

                        oPhaseList.add( oElement );

                    }

                }

            }

        } catch( Exception e ) {

        	oPhaseList = null;

        	if( m_oLogger != null ) {

				m_oLogger.LogThrown( "ERROR in getJobPhaseTimes: ", e );

        	} else {

				e.printStackTrace();

        	}

        } finally {

        	try {

				if( oPreparedStatement != null ) {

					oPreparedStatement.close();

				}

				oPreparedStatement = null;

        	} catch( Exception e ) {

				if( m_oLogger != null ) {

					m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );

				} else {

					e.printStackTrace();

				}

        	}

        	try {

				if( oResultSet != null ) {

					oResultSet.close();

				}

				oResultSet = null;

        	} catch( Exception e ) {

				if( m_oLogger != null ) {

					m_oLogger.LogThrown( "Error during oResultSet.close ", e );

				} else {

					e.printStackTrace();

				}

        	}

        	try {

				m_oDatabaseManager.closeConnection( oConnection );

        	} catch( Exception e ) {

            	if( m_oLogger != null ) {

            		m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );

            	} else {

            		e.printStackTrace();

            	}

        	}

        }

        return oPhaseList;

    }

    /**
     * Walks the phases of the fpc backwards from the given node, filling the phase table
     * and the earliest time of each node, recursing on each node_from.
     */
    private void setPhaseAndNodeTime( int iNodeTo, String fpcId, Calendar oNodeToCalendar, String sJobId, Hashtable oFpcPhaseTable, Hashtable oNodeTable, boolean isCustomerOrderReport ) {
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Connection oConnection = null;

        oConnection = m_oDatabaseManager.getConnection();

        if( oConnection != null ) {
            try {

                oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase_by_node_to" ) );
                oPreparedStatement.setString( 1, fpcId );
                oPreparedStatement.setInt( 2, iNodeTo);
                oResultSet = oPreparedStatement.executeQuery();

                while( oResultSet.next() ){

                    String phaseId = oResultSet.getString("phase_id");
                    int iNodeFrom = oResultSet.getInt("node_from");
                    long lDelay = oResultSet.getInt("delay");
                    String sStart = oResultSet.getString("start");
                    long lDuration = 0l;
                    int phaseIndex = oResultSet.getInt("fpc_index");
                    String sDescription = oResultSet.getString("phase_description");
                                            
                    lDuration = setFpcPhaseTime(oResultSet,sJobId,fpcId,isCustomerOrderReport);

                    FpcXPhase fpcXPhase = new FpcXPhase();

                    fpcXPhase.setSphaseId(phaseId);
                    fpcXPhase.setNode_from(iNodeFrom);
                    fpcXPhase.setNode_to(iNodeTo);
                    fpcXPhase.setlDelay(lDelay);
                    fpcXPhase.setsStart(sStart);
                    fpcXPhase.setlDuration(lDuration);
                    fpcXPhase.setsFpcId(fpcId);
                    fpcXPhase.setiFpcIndex(phaseIndex);
                    fpcXPhase.setsDescription((sDescription));

                    if( !oFpcPhaseTable.containsKey(phaseId) ) {

                        oFpcPhaseTable.put(phaseId,fpcXPhase);

                    } else{

                        // update phase already in table
                        FpcXPhase oFpcXPhaseToUpdate = (FpcXPhase) oFpcPhaseTable.get(phaseId);

                        if ( (oFpcXPhaseToUpdate.getNode_from() == iNodeFrom) &&
                             (oFpcXPhaseToUpdate.getNode_to() == iNodeTo) &&
                             (!oFpcXPhaseToUpdate.getsFpcId().equalsIgnoreCase(fpcId)) ) {

                            oFpcXPhaseToUpdate.setlDuration(oFpcXPhaseToUpdate.getlDuration() + lDuration );

                            if (oFpcXPhaseToUpdate.getlDelay() < lDelay) {
                               oFpcXPhaseToUpdate.setlDelay(lDelay);
                            }

                            // Update table !
                            oFpcPhaseTable.remove( phaseId );
                            oFpcPhaseTable.put( phaseId, oFpcXPhaseToUpdate );
                        }
                    }

                    long lNodeFromTime = checkTimeFrom( oNodeToCalendar, lDuration );

                    Calendar oNodeFromCalendar = new GregorianCalendar();

                    oNodeFromCalendar.setTimeInMillis(lNodeFromTime);

                    if ( !oNodeTable.containsKey(iNodeFrom) ) {
                        // adding a new node
                        oNodeTable.put(iNodeFrom, oNodeFromCalendar);
                    } else {
                        // update node
                        Calendar oCalendarToUpdate = (Calendar) oNodeTable.get(iNodeFrom);
                        if ( oCalendarToUpdate.getTimeInMillis() > oNodeFromCalendar.getTimeInMillis() ) {
                            Integer nodeFrom = Integer.valueOf(iNodeFrom);
                            oNodeTable.remove(nodeFrom);
                            oNodeTable.put( iNodeFrom, oNodeFromCalendar);
                        }
                    }

                    setPhaseAndNodeTime(iNodeFrom, fpcId, oNodeFromCalendar, sJobId, oFpcPhaseTable,oNodeTable,isCustomerOrderReport );
                }

        } catch (Exception e) {

            if( m_oLogger != null ) {

            		m_oLogger.LogThrown( "Error: ", e );

            } else {

            		e.printStackTrace();

            }

        } finally {

                  	try {

					if( oPreparedStatement != null ) {

						oPreparedStatement.close();

					}

					oPreparedStatement = null;

                  	} catch( Exception e ) {

                if( m_oLogger != null ) {

                			m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );

                } else {

                			e.printStackTrace();

                }

                  	}

                  	try {

					if( oResultSet != null ) {

						oResultSet.close();

					}

					oResultSet = null;

                  	} catch( Exception e ) {

                if( m_oLogger != null ) {

                			m_oLogger.LogThrown( "Error during oResultSet.close ", e );

                } else {

                			e.printStackTrace();

                }

                  	}

                  	try {

				m_oDatabaseManager.closeConnection( oConnection );

                  	} catch( Exception e ) {

                      	if( m_oLogger != null ) {

                      		m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );

                      	} else {

                      		e.printStackTrace();

                      	}

                  	}

       }

       }
	}

}
