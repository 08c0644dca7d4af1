package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ReportRequest extends Thread
{
    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;

    /**
     * Legge le operazioni mancanti alla lavorazione di un prodotto aggregato per una fase.
     * @param String sJobId = Id del prodotto aggregato.
     * @param String sPhaseId = Id della fase.
     * @param String sJobFpcId = Id usato per gli elementi che non hanno un proprio fpc_id.
     * @param boolean isCustomerOrder = true per leggere gli elementi della commessa cliente invece che del prodotto aggregato.
     *
     * @return int = le operazioni mancanti (1 se il livello della fase è "job").
     */    
    private int getJobPhaseOperationsTodo( String sJobId, String sPhaseId, String sJobFpcId, boolean isCustomerOrder )
    {
        int iOperationsTodo = 0;
        Connection oConnection = null;
        PreparedStatement oPS = null;
        String sQuery = "";
        String sExcludeList = "";
        ResultSet oRsItems = null;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {
                long idItem = 0;
                int iItemQuantity = 0;
                int iItemOperations = 0;
                String sFpcId = "";
                String sItemLevelId = "";
                String sPhaseLevelId = "";
                String sPhaseTypologyId = "";

                // Cerco il livello della fase;
                sQuery = m_oXMLSqlProperties.getProperty("select_phase_level");
                oPS = oConnection.prepareStatement(sQuery);
                oPS.setString(1, sPhaseId);
                oRsItems = oPS.executeQuery();
                if (oRsItems.next())
                {
                    sPhaseLevelId = oRsItems.getString(1);
                    sPhaseTypologyId = oRsItems.getString(2);
                }

                // Elementi della commessa cliente o del prodotto aggregato.
                if(!isCustomerOrder)
                    sQuery = m_oXMLSqlProperties.getProperty("select_job_items");
                else
                    sQuery = m_oXMLSqlProperties.getProperty("select_customer_order_items1");

                oPS = oConnection.prepareStatement(sQuery);
                oPS.setString(1, sJobId);
                oRsItems = oPS.executeQuery();
                while (oRsItems.next())
                {
                    iItemOperations = 0;
                    idItem = oRsItems.getLong("id");
                    iItemQuantity = oRsItems.getInt("quantity");
                    sFpcId = oRsItems.getString("fpc_id");
                    if (sFpcId == null || sFpcId.equals("")) sFpcId = sJobFpcId;

                    // Cerco il livello dell'elemento per la fase selezionata.
                    ResultSet oRsFacadeElement = null;
                    try
                    {
                        sQuery = m_oXMLSqlProperties.getProperty("select_fpc_x_phase");
                        oPS = oConnection.prepareStatement(sQuery);
                        oPS.setString(1, sFpcId);
                        oPS.setString(2, sPhaseId);
                        oRsFacadeElement = oPS.executeQuery();
                        if (oRsFacadeElement.next())
                        {
                            sItemLevelId = oRsFacadeElement.getString("sub_assembly_level_id"); // Livello del bill of materials legato all'elemento.
                            Double dNorma = oRsFacadeElement.getDouble("rate"); // Moltiplicatore.

                            String sL1 = ""; // Livelli per la query sul modello
                            String sL2 = "";
                            String sP1 = ""; // Parametri per la query specifica del livello
                            String sP2 = "";
                            String sItemQuery = m_oXMLSqlProperties.getProperty("get_item_objects_by_bom"); // Query specifica del livello, di default sul bill of materials.

                            if (sItemLevelId.equalsIgnoreCase("job"))
                            {   // Livello "job": una sola operazione per l'intero prodotto aggregato.
                                return 1;
                            }
                            else if (sItemLevelId.equalsIgnoreCase("item")) // Se il livello è "item" aggiungo la quantità, non avendo moltiplicatori, e termino la scansione.
                            {
                                iItemOperations += iItemQuantity;
                                iOperationsTodo += iItemOperations;
                                break;
                            }                        
                            else
                            {
                                // =============================================================================================================================================
                                // Costruisco la lista delle categorie da escludere per la tipologia della fase.
                                sExcludeList = "";
                                sQuery = m_oXMLSqlProperties.getProperty("get_exclude_list");
                                oPS = oConnection.prepareStatement(sQuery);
                                oPS.setString(1, sPhaseTypologyId);
                                ResultSet oRsSon = oPS.executeQuery();

                                while (oRsSon.next())
                                {
                                    sExcludeList += "c.category_id = '" + oRsSon.getString("category_id") + "' " + ((oRsSon.isLast()) ? "" : " or ");
                                }

                                if (sItemLevelId.equalsIgnoreCase("piece"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "piece";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("subpiece"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "subpiece";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("piece_and_subpiece"))
                                {
                                    sP1 = sL1 = "piece";
                                    sP2 = sL2 = "subpiece";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("frame"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "frame";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("sash"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "sash";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("mullion"))
                                {
                                    sItemQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                                    sP1 = sP2 = "8060";
                                    sL1 = sL2 = "mullion";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("transom"))
                                {
                                    sItemQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                                    sP1 = sP2 = "8070";
                                    sL1 = sL2 = "transom";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("glass") || sItemLevelId.equalsIgnoreCase("panel") || sItemLevelId.equalsIgnoreCase("louvre"))
                                {
                                    sItemLevelId = sPhaseLevelId; // Uso il livello della fase.
                                    if (sItemLevelId.equalsIgnoreCase("item"))
                                    {   // Livello "item": aggiungo la quantità e termino la scansione.
                                        iItemOperations += iItemQuantity;
                                        iOperationsTodo += iItemOperations;
                                        break;
                                    }
                                    else
                                    {
                                        sP1 = sP2 = sL1 = sL2 = sPhaseLevelId;
                                    }
                                }
                                else if (sItemLevelId.equalsIgnoreCase("frame_and_sash"))
                                {
                                    sP1 = sL1 = "sash";
                                    sP2 = sL2 = "frame";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("mullion_and_transom"))
                                {
                                    sItemQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                                    sP1 = "8060";
                                    sP2 = "8070";

                                    sL1 = "mullion";
                                    sL2 = "transom";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("mullion_facade"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "mullion_facade";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("transom_facade"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "transom_facade";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("mullion_facade_and_transom_facade"))
                                {
                                    sP1 = sL1 = "mullion_facade";
                                    sP2 = sL2 = "transom_facade";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("machining"))
                                {
                                    sItemQuery = m_oXMLSqlProperties.getProperty("select_item_piece_with_machinings");
                                    sP1 = sP2 = "piece";
                                    sL1 = sL2 = "machining";
                                }
                                // =======================================================================================================================
                                // Calcolo le operazioni per l'elemento: oggetti del modello * moltiplicatore * quantità.
                                oPS = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_item_objects_by_model"));
                                oPS.setString(1, sL1);
                                oPS.setString(2, sL2);
                                oPS.setLong(3, idItem);
                                oRsFacadeElement = oPS.executeQuery();
                                if (oRsFacadeElement.next()) iItemOperations = (int) (oRsFacadeElement.getInt(1) * dNorma.doubleValue()) * iItemQuantity;

                                if (iItemOperations == 0) // Se il modello non restituisce operazioni uso la query specifica del livello.
                                {
                                    oPS = oConnection.prepareStatement(sItemQuery);
                                    oPS.setString(1, sP1);
                                    oPS.setString(2, sP2);
                                    oPS.setLong(3, idItem);
                                    oRsFacadeElement = oPS.executeQuery();
                                    if (oRsFacadeElement.next()) iItemOperations = (int) (oRsFacadeElement.getInt(1) * dNorma.doubleValue());
                                }

                                if(sItemLevelId.equalsIgnoreCase("piece") || sItemLevelId.equalsIgnoreCase("subpiece") || sItemLevelId.equalsIgnoreCase("piece_and_subpiece") || sItemLevelId.equalsIgnoreCase("machining"))
                                {
                                    if(!sExcludeList.equals(""))
                                    {
                                        // Sottraggo i particolari delle categorie escluse.
                                        sExcludeList = " and ( " + sExcludeList + " )";
                                        int iPiecesExclude = 0;
                                        if( sItemLevelId.equalsIgnoreCase("machining") )
                                        {
                                            sQuery = m_oXMLSqlProperties.getProperty("select_item_num_machinings_exclude_list");
                                        }
                                        else sQuery = m_oXMLSqlProperties.getProperty("select_item_num_pieces_exclude_list");                                        
                                        
                                        sQuery += sExcludeList;
                                        oPS = oConnection.prepareStatement(sQuery);
                                        oPS.setLong(1, idItem);
                                        if( !sItemLevelId.equalsIgnoreCase("machining") )
                                        {
                                            oPS.setString(2, sP1);
                                            oPS.setString(3, sP2);
                                        }
                                        oRsSon = oPS.executeQuery();                                        
                                        while (oRsSon.next()) iPiecesExclude = oRsSon.getInt(1);

                                        iItemOperations -= iPiecesExclude;
                                    }
                                }
                                iOperationsTodo += iItemOperations;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        if (m_oLogger != null) m_oLogger.LogThrown("Error: ", e);
                        else e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            if (oRsFacadeElement != null) oRsFacadeElement.close();
                            oRsFacadeElement = null;
                        }
                        catch (Exception e)
                        {
                            if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet1.close ", e);
                            else e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                if (m_oLogger != null) m_oLogger.LogThrown("ERROR in getJobPhaseOperationsTodo ", e);
                else e.printStackTrace();
            }
            finally
            {
                try
                {
                    if( oPS != null ) oPS.close();
                    oPS = null;
                }
                catch( Exception e1 )
                {
                    if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e1 );
                    else e1.printStackTrace();
                }

                try
                {
                    if( oRsItems != null ) oRsItems.close();
                    oRsItems = null;
                }
                catch( Exception e1 )
                {
                    if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e1 );
                    else e1.printStackTrace();
                }

                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception e1 )
                {
                    if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
                    else e1.printStackTrace();
                }
            }
        }
        return iOperationsTodo;
    }    

}
