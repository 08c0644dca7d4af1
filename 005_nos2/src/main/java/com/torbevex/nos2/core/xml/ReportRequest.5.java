package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.java.FpcXPhase;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.jdom.Element;

public class ReportRequest extends Thread
{
   private Logger                   m_oLogger              = null;
   private DatabaseManager          m_oDatabaseManager     = null;
   private XMLQueryProperties       m_oXMLSqlProperties    = null;

   private SimpleDateFormat         m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

   // Costruisce le righe delle fasi del job, con orari di inizio, fine e massimi.
   private List getJobPhaseTimes(String sJobId,String sReportName)
   {

      Connection oConnection = null;
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;

      /* Parametri nodo inizio, nodo fine e tempo teorico */
      Hashtable oFpcTable = new Hashtable();
      Hashtable oFpcPhaseTable = new Hashtable();
      Hashtable oNodeTable = new Hashtable();
      ArrayList oPhaseList = new ArrayList();

      if( (oConnection = m_oDatabaseManager.getConnection()) != null )
      {
         try
         {
         	
         	// Gli ordini customer (report "co_") usano una query diversa.
         	boolean isCustomerOrder = false;
         	if (sReportName.startsWith("co_"))
         		isCustomerOrder=true;

            // Leggo le date di fine, inizio del job e fpc...
            String sEndDate = null;
            String sFpc = null;
			oPreparedStatement =  oConnection.prepareStatement( (isCustomerOrder)? m_oXMLSqlProperties.getProperty("select_customer_order_by_code"):m_oXMLSqlProperties.getProperty("select_job_2"));
            oPreparedStatement.setString(1, sJobId);
            oResultSet = oPreparedStatement.executeQuery();

            while(oResultSet.next())
            {
               sFpc = oResultSet.getString("fpc_id");
               sEndDate = oResultSet.getString("end_date");
            }

            if(sEndDate != null)
            {

               // Costruisco la lista degli FPC, con i relativi node_from e node_to del job specifico...
               oFpcTable = getJobFpc(sJobId, sFpc, isCustomerOrder);

               if(oFpcTable != null)
               {
                  /* Recupero il tempo di attraversamento delle varie fasi, per ognuno
                  * degli FPC... */
                  Set oFpcSet = oFpcTable.keySet();

                  Iterator oFpcIterator = oFpcSet.iterator();
                  while(oFpcIterator.hasNext())
                  {


                     // Da per scontato che sia uno solo...
                     sFpc = (String) oFpcIterator.next();

                     // Leggo il nodo di inizio e fine del fpc specifico
                     oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("get_max_fpc_node") );
                     oPreparedStatement.setString(1, sFpc);
                     oPreparedStatement.setString(2, sFpc);
                     oResultSet = oPreparedStatement.executeQuery();
                     if(oResultSet.next())
                     {
                        int iEndNode = oResultSet.getInt("node_to");

                        //Sistemo il node_to per poter inserire gli orari per ogni singola fase..
                        oPreparedStatement = oConnection.prepareStatement(
                           m_oXMLSqlProperties.getProperty("get_standard_working_time"));
                        oResultSet = oPreparedStatement.executeQuery();

                        // Considero, come data di fine, sempre l'ultima giornata lavorativa...
                        while(oResultSet.next())
                        {
                           String sEndTime = oResultSet.getString("end_time");
                           String sEndDateTime = sEndDate + " " + sEndTime;

                           // Creo il calendario di riferimento per la fine del job..
                           Calendar oNodeToCalendar = new GregorianCalendar();
                           oNodeToCalendar.setTime(m_oExtendDateFormat.parse(sEndDateTime));

                           // Sistemo la data di fine se necessario...
                           oNodeToCalendar = checkDay(oNodeToCalendar);

                           if (oNodeToCalendar == null)
                           {
                           	return null;
                           }
                           // Setto il nodo finale...
                           oNodeTable.put(iEndNode,oNodeToCalendar);

                           setPhaseAndNodeTime(iEndNode, sFpc, oNodeToCalendar, sJobId, oFpcPhaseTable, oNodeTable, isCustomerOrder);
                        }
                     }
                  }

                  Set oPhaseIdSet = oFpcPhaseTable.keySet();
                  if((oPhaseIdSet != null) && (oPhaseIdSet.size() != 0))
                  {
                     Iterator oPhaseIterator = oPhaseIdSet.iterator();

                     while(oPhaseIterator.hasNext())
                     {

                        String sDescription = null;
                        String sPhaseId = null;
                        String sPhaseStart = "";
                        String sPhaseEnd = "";
                        String sPhaseMaxStart = "";
                        String sPhaseMaxEnd = "";
                        long lNodeFromTime = 0;
                        long lBlockTime = 0;
                        long lDelay = 0;
                        int iPhaseIndex = 0;
                        int iNodeTo = 0;
                        int iNodeFrom = 0;

                        FpcXPhase oFpcXPhase = (FpcXPhase)oFpcPhaseTable.get(oPhaseIterator.next());

                        sPhaseId = oFpcXPhase.getSphaseId();
                        lBlockTime = oFpcXPhase.getlDuration();
                        iNodeFrom = oFpcXPhase.getNode_from();
                        iNodeTo = oFpcXPhase.getNode_to();
                        sDescription = oFpcXPhase.getsDescription();


                        // Inserisco il number della fase...

                        oPreparedStatement = oConnection.prepareStatement(
                           m_oXMLSqlProperties.getProperty("get_fase_data"));
                        oPreparedStatement.setString(1, sPhaseId);
                        oResultSet = oPreparedStatement.executeQuery();

                        if(oResultSet.next())
                           iPhaseIndex = oResultSet.getInt("number");

                        // Inserisco start ed end della fase...
                        if ((Calendar)oNodeTable.get(iNodeFrom)!=null)
                        {
                        lNodeFromTime = ((Calendar)oNodeTable.get(iNodeFrom)).getTimeInMillis();

                        Calendar dummyPhaseStart = new GregorianCalendar();

                        // Aggiungo il tempo di delay...
                        lDelay = oFpcXPhase.getlDelay();
                        lBlockTime = lBlockTime - lDelay;

                        dummyPhaseStart.setTimeInMillis(lNodeFromTime + lDelay);
                        sPhaseStart = m_oExtendDateFormat.format(dummyPhaseStart.getTime());

                        Calendar dummyPhaseEnd = (Calendar) dummyPhaseStart.clone();
                        dummyPhaseEnd.setTimeInMillis(checkTimeTo(dummyPhaseStart, lBlockTime));
                        sPhaseEnd = m_oExtendDateFormat.format(dummyPhaseEnd.getTime());


                        // Inserisco max-start e max-end
                        if(oFpcXPhase.getsStart().equalsIgnoreCase("AS_SOON_AS_POSSIBLE"))
                        {
                           sPhaseMaxStart = sPhaseStart;
                           sPhaseMaxEnd = sPhaseEnd;
                        }
                        else
                        {
                           if ((Calendar)oNodeTable.get(iNodeFrom)!=null)
                           {
                           	
                           Calendar dummyPhaseMaxStart = new GregorianCalendar();
                           dummyPhaseMaxStart.setTimeInMillis(checkTimeFrom((Calendar)oNodeTable.get(iNodeTo), lBlockTime));
                           sPhaseMaxStart = m_oExtendDateFormat.format(dummyPhaseMaxStart.getTime());
                           sPhaseMaxEnd = m_oExtendDateFormat.format(((Calendar)oNodeTable.get(iNodeTo)).getTime());

                           }
                        }
                     }


                        // E adesso scrivo l'elemento XML vero e proprio
                        Element oPhaseElement = new Element("ROW");
                        Element oElement = new Element("JOB_ID");
                        oElement.setText(sJobId);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("PHASE_ID");
                        oElement.setText(sPhaseId);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("PHASE_DESCRIPTION");
                        oElement.setText(sDescription);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("START");
                        oElement.setText(sPhaseStart);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("END");
                        oElement.setText(sPhaseEnd);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("MAX_START");
                        oElement.setText(sPhaseMaxStart);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("MAX_END");
                        oElement.setText(sPhaseMaxEnd);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("TIME");
                        oElement.setText(getFormattedTime(lBlockTime));
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("INDEX");
                        oElement.setText(String.valueOf(iPhaseIndex));
                        oPhaseElement.addContent(oElement);

                        oPhaseList.add(oPhaseElement);

                     }
                  } else {
                  	if( (m_oLogger != null) )
                  		m_oLogger.LogWarning("getJobPhaseTimes: fpc non configurato con tempi e nodi");
                  }
               }
            } else {
            	if( (m_oLogger != null) )
            		m_oLogger.LogWarning("getJobPhaseTimes: manca end_date nel job!!");
               }

         }
         catch( final Exception oException )
         {
            oPhaseList = null;
            if( (m_oLogger != null) )
               m_oLogger.LogThrown("ERROR in getJobPhaseTimes: ", oException);
            else
               oException.printStackTrace( );
         }
         finally
         {
            try
            {
               if(oPreparedStatement != null ) oPreparedStatement.close();
               oPreparedStatement = null;
            }
            catch(Exception oCloseException)
            {
               if( (m_oLogger != null) )
                  m_oLogger.LogThrown("Error during oPreparedStatement.close ", oCloseException);
               else
                  oCloseException.printStackTrace( );
            }

            try
            {
               if( oResultSet != null ) oResultSet.close();
               oResultSet = null;
            }
            catch( final Exception oCloseException )
            {
               if( (m_oLogger != null) )
                  m_oLogger.LogThrown("Error during oResultSet.close ", oCloseException);
               else
                  oCloseException.printStackTrace( );
            }
            try
            {
               m_oDatabaseManager.closeConnection(oConnection);
            }
            catch( final Exception oCloseException )
            {
               if( (m_oLogger != null) )
                  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oCloseException);
               else
                  oCloseException.printStackTrace( );
            }
         }
      }

      return oPhaseList;
   }

}
