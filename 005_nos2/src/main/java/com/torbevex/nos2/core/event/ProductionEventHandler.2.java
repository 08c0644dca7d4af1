package com.torbevex.nos2.core.event;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;

import org.jdom.Element;

public class ProductionEventHandler extends MessageHandlerBase
{
  private NOS2Configuration m_oNOS2Configuration;
  private Nos2Bundle m_oResourceBundle = null;

  /** Handles job advancement during production events. */
  private boolean setJobAdvancement(Element xEvent, String sJobId, String sPhaseId,
                                    long lBOMId, String sCurrentTime, int iJobState,
                                    String sCustomerOrderId, String sBarcodeDescription,
                                    String sGenerator)
  {
    if(this.m_oLogger != null)
    {
        this.m_oLogger.LogDebug("Start setting job advancement...");
    }
    boolean bRetVal = false;
    PreparedStatement oPreparedStatement = null;
    ResultSet oJobs = null;
    String sSqlQuery = "";

    Connection oConnection = null;
    oConnection = this.m_oDatabaseManager.getConnection();
    if( oConnection != null )
    {
        try
        {
            long lParentId = 0;
            String sPhaseDescription = "";
            String sLevel = "";
            int iCloseParent = 0;
            int iFinal = 0;
            String sTimeCategory = "";
            String sOperationsNumberId = "";

            sSqlQuery = this.m_oSqlProperties.getProperty("select_phase_and_pt");
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

            oPreparedStatement.setString(1, sPhaseId);
            oJobs = oPreparedStatement.executeQuery();

            while (oJobs.next())
            {
              sPhaseDescription = oJobs.getString("description");
              sLevel = oJobs.getString("sub_assembly_level_id");
              iCloseParent = oJobs.getInt("close_parent");
              iFinal = oJobs.getInt("final");
              sTimeCategory = oJobs.getString("time_category_id");
              sOperationsNumberId = oJobs.getString("operations_number_id");
            }
            oPreparedStatement.close();


            if(sTimeCategory.equalsIgnoreCase("id_cut") && iFinal == 1 && !sLevel.equalsIgnoreCase("item"))
            {
                sSqlQuery = this.m_oSqlProperties.getProperty("select_cut_scheduling");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                java.util.Date utilDate = new java.util.Date();
                Date curdate = new Date(utilDate.getTime());
                oPreparedStatement.setDate(1, curdate);
                oJobs = oPreparedStatement.executeQuery();
                if (oJobs.next())
                {
                    String sSceduledItemId = oJobs.getString("id");
                    sSqlQuery = this.m_oSqlProperties.getProperty("get_co_notification");
                    // send the cut start mail only once per customer order and scheduled item
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sCustomerOrderId);
                    oPreparedStatement.setString(2, sSceduledItemId);
                    ResultSet oDBCo = oPreparedStatement.executeQuery();
                    boolean sAlreadyCut = false;

                    while(oDBCo.next())
                    {
                      sAlreadyCut = true;
                    }
                    
                    if(!sAlreadyCut)
                    {
                        this.m_oLogger.LogInfo("INIZIO TAGLIO PER LA COMMESSA "+sCustomerOrderId);
                        String sRecipients = oJobs.getString("recipients");
                        MessageFormat oMessageFormatter = new MessageFormat(this.m_oResourceBundle.get("cut_message.pattern") );
                        String[] sMessageParams = { sCurrentTime, xEvent.getAttributeValue("event_time"), sCustomerOrderId };
                        MessageFormat oMessageFormatter2 = new MessageFormat(this.m_oResourceBundle.get("cut_subject.pattern") );
                        String[] sMessageParams2 = {sCustomerOrderId};
                        String sText = oMessageFormatter.format( sMessageParams );
                        String sSubject = oMessageFormatter2.format( sMessageParams2 );

                        this.sendMail(sRecipients, sText, sSubject);
                        
                        sSqlQuery = this.m_oSqlProperties.getProperty("insert_co_notification");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sCustomerOrderId);
                        oPreparedStatement.setString(2, sSceduledItemId);
                        oPreparedStatement.setString(3, sCurrentTime+" "+xEvent.getAttributeValue("event_time")); 
                        oPreparedStatement.execute();
                    }
                    oDBCo.close();     
                }
            }

            if(this.m_oNOS2Configuration.isCloseJobByDriver() && !sJobId.equalsIgnoreCase("unknown")
               && iFinal == 1 && iCloseParent == 1)
            {
                  int iDone = 0;
                  int iQuantity = 0;

                  sSqlQuery = this.m_oSqlProperties.getProperty("get_num_events_final2");
                  oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                  oPreparedStatement.setString(1, sPhaseId);
                  oPreparedStatement.setString(2, sJobId);

                  oJobs = oPreparedStatement.executeQuery();

                  if (oJobs.next())
                  {
                    iDone = oJobs.getInt("num_eventi");
                  }

                  if( sLevel.equalsIgnoreCase("piece") )
                  {
                    sSqlQuery = this.m_oSqlProperties.getProperty("select_job_2");
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                    oPreparedStatement.setString(1, sJobId);

                    oJobs = oPreparedStatement.executeQuery();

                    if (oJobs.next())
                    {
                      iQuantity = oJobs.getInt("num_pieces");
                    }
                  }
                  else
                    iQuantity = getNumJobPhasePieces(sJobId, sPhaseId, sLevel, sLevel);

                  if(iDone >= iQuantity && iJobState != 3)
                    bRetVal = closeJob(sJobId);
            }
            else if(!sLevel.equalsIgnoreCase("job") && lBOMId != 0)
            {
        			sSqlQuery = this.m_oSqlProperties.getProperty("select_parent_by_bom_id");
        			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
        			
        			oPreparedStatement.setLong(1, lBOMId);
        			oJobs = oPreparedStatement.executeQuery();
        			
        			while (oJobs.next())
        			{
        				lParentId = oJobs.getLong("parent_id");
        			}
        			oPreparedStatement.close();
        			
        		  if( iFinal == 1 && iCloseParent == 1)
        			  bRetVal = closeParent( xEvent, sLevel, sJobId, lParentId, sPhaseId, sPhaseDescription, iJobState, sCustomerOrderId, sCurrentTime, sBarcodeDescription, sGenerator );
            }
            else if(iFinal == 1)
            {
                ResultSet oJobs2 = null;
                try
                {
                    boolean bNotClose = false;
  	            if( !sBarcodeDescription.equals("") )
  	            {
  	                if( sBarcodeDescription.equalsIgnoreCase("lot") )
  	                {
  	                  sSqlQuery = this.m_oSqlProperties.getProperty("select_job_2");
  	                  oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

  	                  oPreparedStatement.setString(1, sJobId);

  	                  oJobs2 = oPreparedStatement.executeQuery();

  	                  while (oJobs2.next())
  	                  {
  	                    int iState = oJobs2.getInt("state");
  	                    bNotClose = oJobs2.getBoolean("not_close");

  	                    if( iState != 3 && iState != 4 && bNotClose==false)
  	                      bRetVal = closeJob(sJobId);
  	                  }

  	                  if(bNotClose==false)
  	                  {
  	                    sSqlQuery = this.m_oSqlProperties.getProperty("select_customer_order_by_job");
  	                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

  	                    oPreparedStatement.setString(1, sJobId);

  	                    oJobs2 = oPreparedStatement.executeQuery();

  	                    while (oJobs2.next())
  	                    {
                              int iNumStructuresInThisJob = oJobs2.getInt("num_structures_in_this_job");
  	                      int iNumStructuresInJob = oJobs2.getInt("num_structures_in_job");
  	                      int iNumStructures = oJobs2.getInt("num_structures");
  	                      int iState = oJobs2.getInt("state");
  	                      String sOrderId = oJobs2.getString("customer_order_id");

  	                      if( iNumStructuresInJob == iNumStructures )
  	                      {  
                                    if(iNumStructuresInJob == iNumStructuresInThisJob)
                                    {
                                        if( iState != 3 && iState != 4 )
                                        {
                                              bRetVal = closeCustomerOrder2(sOrderId, sCurrentTime);
                                        }
                                    }
                                    else
                                    {
                                        sSqlQuery = this.m_oSqlProperties.getProperty("select_jobs_by_customer_order");
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                                        oPreparedStatement.setString(1, sOrderId);

                                        ResultSet oOrderJobs = oPreparedStatement.executeQuery();

                                        boolean bCloseCO = true;

                                        while (oOrderJobs.next())
                                        {
                                          int iThisJobState = oOrderJobs.getInt("state");
                                          if( iThisJobState != 3 && iThisJobState != 4 )
                                          {
                                              bCloseCO = false;
                                          }
                                        }
                                        if( bCloseCO == true && iState != 3 && iState != 4 )
                                        {
                                              bRetVal = closeCustomerOrder2(sOrderId, sCurrentTime);
                                        }
                                    }
  	                      }
  	                    }
  	                  }
  	                }
  	                else
  	                {
  	                  bRetVal = closeCustomerOrder2( sCustomerOrderId, sCurrentTime );

  	                  if( sJobId != null && sJobId.equalsIgnoreCase( sCustomerOrderId ) )
  	                    bRetVal = closeJob(sJobId);
  	                }
  	            }
                }
                catch(Exception e)
                {
                  if(this.m_oLogger != null)
                  {
                      this.m_oLogger.LogThrown( "Error: ", e );
                      e.printStackTrace();
                  }
                  else
                      e.printStackTrace();
                }
                finally
                {
                  try
                  {
                    if( oJobs2 != null ) oJobs2.close();
                    oJobs2 = null;
                  }
                  catch( Exception sqle )
                  {
                    if(this.m_oLogger != null)
                    {
                        this.m_oLogger.LogThrown( "Error during oResultSet.close ", sqle );
                    }
                    else
                        sqle.printStackTrace();
                  }
                }
            }

        }
        catch(Exception e)
        {
            if(this.m_oLogger != null)
            {
                this.m_oLogger.LogError("ERROR in setJobAdvancement "+e.getMessage());
                e.printStackTrace();
            }
            else
                e.printStackTrace();
            bRetVal = false;
        }
        finally
        {
            try
            {
                if( oPreparedStatement != null ) oPreparedStatement.close();
                oPreparedStatement = null;
            }
            catch( Exception sqle )
            {
                if(this.m_oLogger != null)
                {
                    this.m_oLogger.LogThrown( "Error during oPreparedStatement.close ", sqle );
                }
                else
                    sqle.printStackTrace();
            }
            try
            {
                if( oJobs != null ) oJobs.close();
                oJobs = null;
            }
            catch( Exception sqle )
            {
                if(this.m_oLogger != null)
                {
                    this.m_oLogger.LogThrown( "Error during oResultSet1.close ", sqle );
                }
                else
                    sqle.printStackTrace();
            }
            try
            {
                this.m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception sqle )
            {
                if(this.m_oLogger != null)
                {
                    this.m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", sqle );
                }
                else
                    sqle.printStackTrace();
            }
        }
    }

    return bRetVal;
  }

}
