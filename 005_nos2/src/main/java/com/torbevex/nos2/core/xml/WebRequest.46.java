package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import org.jdom.Element;

public class WebRequest
{
  private Logger m_oLogger = null;

  private DatabaseManager m_oDatabaseManager = null;

  private XMLQueryProperties m_oXMLSqlProperties = null;

  private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private NOS2MailConfiguration m_oNOS2MailConfiguration = null;

  private NOS2Configuration m_oNOS2Configuration = null;

  private Element getUserInfoLogin(Element oRootElement)
  {
    String sException = "";
    String sSqlQuery = "";
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;
    Element oResponseElement = new Element("RESPONSE");
    Element oExceptionElement = new Element("EXCEPTION");
    Connection oConnection = null;
    if((oConnection = m_oDatabaseManager.getConnection()) != null)
    {
      try
      {
        String sLang = "it";
        String sUserId = oRootElement.getChild("QUERY").getChildText("PARAM");
        String sUserName = "";
        sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_name");
        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

        oPreparedStatement.setString(1, sUserId);

        oResultSet = oPreparedStatement.executeQuery();
        if (oResultSet.next())
        {
          sUserName = oResultSet.getString("name");
        }

        Element oUserElement = new Element("USER").setText(sUserName);
        oResponseElement.addContent(oUserElement);

        Element oEntityElement = new Element("ENTITY");
        Element oPresetElement = new Element("PRESET");
        boolean isOpenActivity = false;

        sSqlQuery = m_oXMLSqlProperties.getProperty("select_last_user_activity");
        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

        oPreparedStatement.setString(1, sUserId);

        oResultSet = oPreparedStatement.executeQuery();
        if (oResultSet.next())
        {
          if ((oResultSet.getLong("opening_timestamp") > 0) && ((oResultSet.getLong("closing_timestamp") <= 0)))
          {
            isOpenActivity = true;
            long lActivityId = oResultSet.getLong("id");
            String sPhaseId = oResultSet.getString("phase_id");
            String sPhaseDesc = oResultSet.getString("phase_description");
            String sWorkstationDesc = oResultSet.getString("workstation_description");
            String sWorkstationId = oResultSet.getString("workstation_id");
            long lTimestamp = oResultSet.getLong("opening_timestamp");
            long lOperatorTime = System.currentTimeMillis() - lTimestamp;
            String sPrinterName = oResultSet.getString("printer_name");
            if (sPrinterName != null)
            {
              sPrinterName = sPrinterName.replaceAll("\\\\", "\\|");
            }
            String sActivityDate = oResultSet.getDate("opening_date").toString();
            String sActivityTime = oResultSet.getTime("opening_time").toString();
            long lExpectedTime = oResultSet.getLong("expected_time");
            // Open activity
            String sPhaseLevel = "";
            int iMatriculation = 0;
            sSqlQuery = m_oXMLSqlProperties.getProperty("get_phase_level");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

            oPreparedStatement.setString(1, sPhaseId);

            ResultSet oResultSet2 = oPreparedStatement.executeQuery();
            if (oResultSet2.next())
            {
              sPhaseLevel = oResultSet2.getString("sub_assembly_level_id");
              iMatriculation = oResultSet2.getInt("matriculation");
            }
            oResultSet2.close();
            if (sPhaseLevel != null && !sPhaseLevel.endsWith(""))
            {
              sPhaseLevel = sPhaseLevel.equalsIgnoreCase("job") ? "job" : "item";
            }
            Element oPhaseElement = new Element("PHASE").setText(sPhaseLevel != null ? sPhaseLevel : "");
            oResponseElement.addContent(oPhaseElement);

            String sJobId = "";
            long lItemId = 0;
            String sBarcodeLevel = "";
            int iItemVox = 0;
            String sItemBarcode = "";
            String sItemLabel = "";
            String sBarcode = oResultSet.getString("barcodes");
            boolean isBarcodeFound = false;
            if (sBarcode != null && !sBarcode.equalsIgnoreCase(""))
            {
              sSqlQuery = m_oXMLSqlProperties.getProperty("select_barcode");
              oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

              oPreparedStatement.setString(1, sBarcode);

              oResultSet = oPreparedStatement.executeQuery();
              if (oResultSet.next())
              {
                sBarcodeLevel = oResultSet.getString("description");
                if (sBarcodeLevel != null)
                {
                  if (sBarcodeLevel.equalsIgnoreCase("job") || sBarcodeLevel.equalsIgnoreCase("lot"))
                  {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_the_job_by_barcode");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oPreparedStatement.setString(1, "%" + sBarcode + "%");

                    oResultSet = oPreparedStatement.executeQuery();
                    while (oResultSet.next())
                    {
                      sJobId = oResultSet.getString("id");
                      isBarcodeFound = true;
                    }
                  }
                  else
                  {
                    if (sBarcode.length() == 12)
                    {
                      sItemBarcode = sBarcode.substring(0, 8) + "0000";
                    }
                    else
                    {
                      sItemBarcode = sBarcode;
                    }
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_item_by_barcode2");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oPreparedStatement.setString(1, sItemBarcode);

                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next())
                    {
                      sJobId = oResultSet.getString("job_id");
                      lItemId = oResultSet.getLong("id");
                      iItemVox = oResultSet.getInt("position");
                      sItemLabel = oResultSet.getString("label");
                      isBarcodeFound = true;
                    }
                  }
                }
              }
            }

            Calendar oToday = Calendar.getInstance();
            SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (!oDateFormat.format(oToday.getTime()).equals(sActivityDate))
            {
              Time oEndTime = null;
              String sStartTime = null;
              String sEndTime = null;
              Date oEventDate = new java.sql.Date(lTimestamp);

              sSqlQuery = m_oXMLSqlProperties.getProperty("select_working_time");
              PreparedStatement oPreparedStatement2 = oConnection.prepareStatement(sSqlQuery);

              ResultSet oTimeSet = oPreparedStatement2.executeQuery();
              if (oTimeSet.next())
              {
                oEndTime = oTimeSet.getTime("end_time");
                sEndTime = oTimeSet.getString("end_time");
                sStartTime = oTimeSet.getString("start_time");
                m_oLogger.LogInfo("----------- " + sStartTime);
              }
              oTimeSet.close();
              oPreparedStatement2.close();

              if (oEndTime != null && !sStartTime.equals("00:00:00"))
              {
                long lClosingEventId = 0;
                String sActivityTimestamp = sActivityDate + " " + sEndTime;
                long lTime = m_oExtendDateFormat.parse(sActivityTimestamp).getTime();
                if (lTimestamp < lTime)
                {
                  MessageFormat oMessageFormatter = new MessageFormat(new Nos2Bundle(sLang, "neuralRB").get("fpw_logout_message.pattern"));
                  String[] sMessageParams = new String[7];
                  sMessageParams[0] = sUserName;
                  sMessageParams[1] = oEventDate.toString();
                  sMessageParams[2] = sWorkstationDesc;
                  sMessageParams[3] = oEndTime.toString();

                  sendMail(
                          m_oNOS2MailConfiguration.getErrorsRecipients(),
                          oMessageFormatter.format(sMessageParams),
                          new Nos2Bundle(sLang, "neuralRB").get("fpw_logout_subject.pattern")
                  );

                  sSqlQuery = m_oXMLSqlProperties.getProperty("insert_end_user_activity");
                  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                  oPreparedStatement.setDate(1, oEventDate);
                  oPreparedStatement.setTime(2, oEndTime);
                  oPreparedStatement.setLong(3, lTime);
                  oPreparedStatement.setString(4, sPhaseId);
                  oPreparedStatement.setString(5, sPhaseDesc);
                  oPreparedStatement.setString(6, sUserId);
                  oPreparedStatement.setString(7, sUserName);
                  oPreparedStatement.setString(8, sWorkstationId != null ? sWorkstationId : "");
                  oPreparedStatement.setString(9, sWorkstationDesc != null ? sWorkstationDesc : "");
                  oPreparedStatement.setInt(10, 0);
                  oPreparedStatement.setString(11, sBarcode);
                  oPreparedStatement.setLong(12, lActivityId);
                  oResultSet2 = oPreparedStatement.executeQuery();
                  if (oResultSet2.next())
                  {
                    lClosingEventId = oResultSet2.getLong("id");
                  }

                  if (m_oLogger != null)
                  {
                    m_oLogger.LogInfo("END JOB: User activity closed succesfully");
                  }

                  String sVox = "";
                  if (sBarcodeLevel.equalsIgnoreCase("item") && sBarcode.length() == 12)
                  {
                    sVox = sBarcode.substring(6, 8);
                  }

                  Element oActivityElement = new Element("ACTIVITY");
                  oActivityElement.setAttribute("workstation", sWorkstationId != null ? sWorkstationId : "");
                  oActivityElement.setAttribute("phase", sPhaseId);
                  oActivityElement.setAttribute("event_date", oEventDate.toString());
                  oActivityElement.setAttribute("job", sJobId != null ? sJobId : "");
                  oActivityElement.setAttribute("vox", sVox);
                  oActivityElement.setAttribute("operations", "0");
                  oActivityElement.setAttribute("indirect", sJobId == null ? "1" : "0");
                  oActivityElement.setAttribute("timeFrom", sActivityTime);
                  oActivityElement.setAttribute("timeTo", oEndTime.toString());
                  oActivityElement.setAttribute("operator", sUserId);
                  oActivityElement.setAttribute("level", sPhaseLevel != null ? sPhaseLevel : "");
                  oActivityElement.setAttribute("barcode", sBarcode);
                  oActivityElement.setAttribute("barcode_level", sBarcodeLevel);
                  oActivityElement.setAttribute("end_type", "no");
                  oActivityElement.setAttribute("end_type2", "no");
                  oActivityElement.setAttribute("generator", String.valueOf(lClosingEventId));

                  InsertDeviceMessage(oActivityElement, false);
                  isOpenActivity = false;
                }
              }
            }

            if (isOpenActivity)
            {
              oEntityElement.setText("documents");
              oResponseElement.addContent(oEntityElement);
              if (isBarcodeFound)
              {
                if (sBarcodeLevel.equalsIgnoreCase("job") || sBarcodeLevel.equalsIgnoreCase("lot"))
                {
                  oPresetElement.setText("items");
                  oResponseElement.addContent(oPresetElement);

                  sSqlQuery = m_oXMLSqlProperties.getProperty("select_fpw_items");
                  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                  oPreparedStatement.setString(1, sJobId);

                  oResultSet = oPreparedStatement.executeQuery();
                  List oItemList = setRowFields(oResultSet, "ITEM", "", null);
                  if (oItemList != null && !oItemList.isEmpty())
                  {
                    Iterator itemIter = oItemList.iterator();
                    while (itemIter.hasNext())
                    {
                      Element oItemElement = (Element) itemIter.next();
                      String sItemCode = oItemElement.getAttributeValue("BARCODE");
                      if (sItemCode.length() == 12)
                      {
                        sItemCode = sItemCode.substring(0, 8);
                      }
                      int iItemsDone = 0;
                      sSqlQuery = m_oXMLSqlProperties.getProperty("get_item_advancement");
                      oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                      oPreparedStatement.setString(1, sItemCode);
                      oPreparedStatement.setString(2, sItemCode);
                      oPreparedStatement.setString(3, sPhaseId);

                      ResultSet oItemResult = oPreparedStatement.executeQuery();
                      if (oItemResult.next())
                      {
                        iItemsDone = oItemResult.getInt("done");
                      }
                      oItemResult.close();
                      if (iItemsDone == -1)
                      {
                        oItemElement.setAttribute("DONE", "");
                      }
                      else
                      {
                        oItemElement.setAttribute("DONE", String.valueOf(iItemsDone));
                      }

                      oResponseElement.addContent(oItemElement);
                    }
                  }
                }
                else
                {
                  String sFileName = m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + sJobId + File.separator + sItemLabel + "_DistintaMaterialiPerVoce.pdf";
                  File oPdfFile = new File(sFileName);
                  if (oPdfFile.exists())
                  {
                    oPresetElement.setText("pdf");
                    oResponseElement.addContent(oPresetElement);
                  }
                  else
                  {
                    oPresetElement.setText("items");
                    oResponseElement.addContent(oPresetElement);

                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_fpw_item");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oPreparedStatement.setString(1, sItemBarcode);
                    oPreparedStatement.setString(2, sJobId);

                    oResultSet = oPreparedStatement.executeQuery();

                    List oItemList = setRowFields(oResultSet, "ITEM", "", null);
                    if (oItemList != null && !oItemList.isEmpty())
                    {
                      Iterator itemIter = oItemList.iterator();
                      while (itemIter.hasNext())
                      {
                        Element oItemElement = (Element) itemIter.next();
                        String sItemCode = oItemElement.getAttributeValue("BARCODE");
                        if (sItemCode.length() == 12)
                        {
                          sItemCode = sItemCode.substring(0, 8);
                        }
                        int iItemsDone = 0;
                        sSqlQuery = m_oXMLSqlProperties.getProperty("get_item_advancement");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                        oPreparedStatement.setString(1, sItemCode);
                        oPreparedStatement.setString(2, sItemCode);
                        oPreparedStatement.setString(3, sPhaseId);

                        ResultSet oItemResult = oPreparedStatement.executeQuery();
                        if (oItemResult.next())
                        {
                          iItemsDone = oItemResult.getInt("done");
                        }
                        oItemResult.close();
                        if (iItemsDone == -1)
                        {
                          oItemElement.setAttribute("DONE", "");
                        }
                        else
                        {
                          oItemElement.setAttribute("DONE", String.valueOf(iItemsDone));
                        }

                        oResponseElement.addContent(oItemElement);
                      }
                    }
                  }

                }
              }
              else
              {
                oPresetElement.setText("documents");
                oResponseElement.addContent(oPresetElement);

                String sDocumentsPath = m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents";
                File oDocDir = new File(sDocumentsPath);
                File oPhasesDir = new File(m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator + "video");
                File[] oDocList = oDocDir.listFiles();

                for (File oDocFile : oDocList)
                {
                  if (!oDocFile.getName().equalsIgnoreCase(oPhasesDir.getName()))
                  {
                    Element oFileElement = new Element("FILE");
                    oFileElement.setAttribute("name", oDocFile.getName());
                    oFileElement.setAttribute("type", oDocFile.isDirectory() ? "dir" : (oDocFile.getName().substring(oDocFile.getName().indexOf(".")).equalsIgnoreCase(".PDF") ? "file" : "video"));

                    String sFilePath = oDocFile.isDirectory() ? oDocFile.getAbsolutePath() : oDocFile.getAbsolutePath().replaceAll("\\\\", "|");
                    oFileElement.setAttribute("path", sFilePath);

                    String sBradCrumb = oDocFile.getAbsolutePath().replace(m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator, "");

                    if (sBradCrumb.lastIndexOf(File.separator) != -1)
                    {
                      sBradCrumb = sBradCrumb.substring(0, sBradCrumb.lastIndexOf(File.separator));
                    }
                    else
                    {
                      sBradCrumb = "";
                    }

                    oFileElement.setAttribute("bc", sBradCrumb);

                    String sParentDir = oDocDir.getParent();
                    oFileElement.setAttribute("parent", sParentDir);

                    oResponseElement.addContent(oFileElement);
                  }
                  else
                  {
                    // Search phase Video dir
                    if (!sPhaseId.equals(""))
                    {
                      File[] oPhaseDocList = oPhasesDir.listFiles();
                      for (File oPhaseFile : oPhaseDocList)
                      {
                        if (oPhaseFile.getName().equalsIgnoreCase(sPhaseId))
                        {
                          Element oFileElement = new Element("FILE");
                          oFileElement.setAttribute("name", oPhasesDir.getName());
                          oFileElement.setAttribute("type", "dir");

                          String sFilePath = oPhasesDir.getAbsolutePath();
                          oFileElement.setAttribute("path", sFilePath);

                          String sBradCrumb = oPhasesDir.getAbsolutePath().replace(m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator, "");

                          if (sBradCrumb.lastIndexOf(File.separator) != -1)
                          {
                            sBradCrumb = sBradCrumb.substring(0, sBradCrumb.lastIndexOf(File.separator));
                          }
                          else
                          {
                            sBradCrumb = "";
                          }

                          oFileElement.setAttribute("bc", sBradCrumb);

                          String sParentDir = oDocDir.getParent();
                          oFileElement.setAttribute("parent", sParentDir);

                          oResponseElement.addContent(oFileElement);
                        }

                      }
                    }
                  }
                }
              }

              // Time already spent by the user on this job phase: added to the operator time, taken off the opening timestamp
              long lTotalTime = 0;
              sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_phase_user_time");
              PreparedStatement oTimeStatement = oConnection.prepareStatement(sSqlQuery);
              oTimeStatement.setString(1, sJobId);
              oTimeStatement.setString(2, sJobId);
              oTimeStatement.setString(3, sPhaseId);
              oTimeStatement.setString(4, sUserId);
              ResultSet oTimeSet = oTimeStatement.executeQuery();
              if (oTimeSet.next())
              {
                lTotalTime = oTimeSet.getLong("time");
              }
              lOperatorTime += lTotalTime;
              lTimestamp -= lTotalTime;
              oTimeSet.close();
              oTimeStatement.close();

              Element oActivityElement = new Element("OPEN_ACTIVITY");
              oActivityElement.setAttribute("id", String.valueOf(lActivityId));
              oActivityElement.setAttribute("phase_id", sPhaseId);
              oActivityElement.setAttribute("phase_description", sPhaseDesc);
              oActivityElement.setAttribute("workstation_id", sWorkstationId != null ? sWorkstationId : "");
              oActivityElement.setAttribute("workstation_description", sWorkstationDesc != null ? sWorkstationDesc : "");
              oActivityElement.setAttribute("opening_timestamp", String.valueOf(lTimestamp));
              oActivityElement.setAttribute("operator_time", String.valueOf(lOperatorTime));
              oActivityElement.setAttribute("expected_time", String.valueOf(lExpectedTime));

              try
              {
                String sExpectedTime[] = toTimeString(lExpectedTime).split(":");

                oActivityElement.setAttribute("HH", sExpectedTime[0]);
                oActivityElement.setAttribute("MM", sExpectedTime[1]);
                oActivityElement.setAttribute("SS", sExpectedTime[2]);
              }
              catch (Exception e)
              {
                oActivityElement.setAttribute("HH", "00");
                oActivityElement.setAttribute("MM", "00");
                oActivityElement.setAttribute("SS", "00");
              }

              oActivityElement.setAttribute("job_id", sJobId != null ? sJobId : "");
              oActivityElement.setAttribute("direct", (sJobId != null && !sJobId.equals("")) ? "1" : "0");
              if (sPrinterName != null)
              {
                oActivityElement.setAttribute("printer_name", sPrinterName);
              }
              if (sPhaseLevel != null && !sPhaseLevel.endsWith(""))
              {
                sPhaseLevel = sPhaseLevel.equalsIgnoreCase("job") ? "job" : "item";
              }
              oActivityElement.setAttribute("phase_level", sPhaseLevel != null ? sPhaseLevel : "");
              if (!sItemBarcode.equals(""))
              {
                oActivityElement.setAttribute("item_id", sItemBarcode);
              }
              else
              {
                oActivityElement.setAttribute("item_id", "");
              }
              if (!sItemLabel.equals(""))
              {
                oActivityElement.setAttribute("label", sItemLabel);
              }
              else
              {
                oActivityElement.setAttribute("label", "");
              }
              if (iItemVox != 0)
              {
                oActivityElement.setAttribute("vox", String.valueOf(iItemVox));
              }
              else
              {
                oActivityElement.setAttribute("vox", "");
              }
              oActivityElement.setAttribute("job_type", sBarcode.startsWith("1") ? "lot" : "job");
              oActivityElement.setAttribute("matriculation", String.valueOf(iMatriculation));
              oResponseElement.addContent(oActivityElement);

              Element oPrinterElement = new Element("PRINTER").setText(sPrinterName);
              oResponseElement.addContent(oPrinterElement);
            }
          }

        }

        if (!isOpenActivity)
        {
          ArrayList oPhaseList = getEnabledPhases(sUserId);
          if (oPhaseList != null && !oPhaseList.isEmpty())
          {
            oEntityElement.setText("phases");
            oPresetElement.setText("");
            oResponseElement.addContent(oEntityElement);
            oResponseElement.addContent(oPresetElement);

            Iterator oPhaseIter = oPhaseList.iterator();
            while (oPhaseIter.hasNext())
            {
              String[] oPhase = (String[]) oPhaseIter.next();
              String workstations = oPhase[4];
              if (m_oNOS2Configuration.isShowWorkstations() && (oPhase[4] != null && oPhase[4].equals("")))
              {
                continue;
              }
              String workstationsDesc = oPhase[5];
              String printers = oPhase[6];
              String sNumbers = oPhase[2];

              if (workstations.contains(";"))
              {
                StringTokenizer oWorkststionTokenizer = new StringTokenizer(workstations, ";");
                StringTokenizer oDescriptionTokenizer = new StringTokenizer(workstationsDesc, ";");
                StringTokenizer oPrintersTokenizer = new StringTokenizer(printers, ";");
                StringTokenizer oNumbersTokenizer = new StringTokenizer(sNumbers, ";");
                while (oWorkststionTokenizer.hasMoreTokens())
                {
                  String sWStation = oWorkststionTokenizer.nextToken();
                  String sWstationDesc = oDescriptionTokenizer.nextToken();
                  String sPrinter = oPrintersTokenizer.nextToken();
                  String sNumber = oNumbersTokenizer.nextToken();

                  Element oPhaseElement = new Element("PHASE");
                  oPhaseElement.setAttribute("id", oPhase[0]);
                  oPhaseElement.setAttribute("description", oPhase[1]);
                  oPhaseElement.setAttribute("number", sNumber);
                  oPhaseElement.setAttribute("direct", oPhase[3]);
                  oPhaseElement.setAttribute("workstation_id", sWStation);
                  oPhaseElement.setAttribute("workstation_description", sWstationDesc);
                  oPhaseElement.setAttribute("printer", sPrinter.equals("0") ? "" : sPrinter);

                  // CheckList
                  sSqlQuery = m_oXMLSqlProperties.getProperty("get_checklist");
                  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                  oPreparedStatement.setString(1, oPhase[0]);
                  oResultSet = oPreparedStatement.executeQuery();
                  if (oResultSet.next())
                  {
                    oPhaseElement.setAttribute("checks", "true");
                  }
                  else
                  {
                    oPhaseElement.setAttribute("checks", "false");
                  }
                  oResponseElement.addContent(oPhaseElement);
                }
              }
              else
              {
                Element oPhaseElement = new Element("PHASE");
                oPhaseElement.setAttribute("id", oPhase[0]);
                oPhaseElement.setAttribute("description", oPhase[1]);
                oPhaseElement.setAttribute("number", oPhase[2]);
                oPhaseElement.setAttribute("direct", oPhase[3]);
                oPhaseElement.setAttribute("workstation_id", oPhase[4]);
                oPhaseElement.setAttribute("workstation_description", oPhase[5]);
                oPhaseElement.setAttribute("printer", oPhase[6] == null ? "" : oPhase[6]);

                // CheckList
                sSqlQuery = m_oXMLSqlProperties.getProperty("get_checklist");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setString(1, oPhase[0]);
                oResultSet = oPreparedStatement.executeQuery();
                if (oResultSet.next()) {
                  oPhaseElement.setAttribute("checks", "true");
                }
                else {
                  oPhaseElement.setAttribute("checks", "false");
                }

                oResponseElement.addContent(oPhaseElement);
              }
            }

          }
          else
          {
            oEntityElement.setText("documents");
            oResponseElement.addContent(oEntityElement);
            oPresetElement.setText("jobs");
            oResponseElement.addContent(oPresetElement);

            sSqlQuery = m_oXMLSqlProperties.getProperty("fpworkshop_job_search_default");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

            oPreparedStatement.setString(1, "");
            oPreparedStatement.setString(2, "");

            oResultSet = oPreparedStatement.executeQuery();
            while (oResultSet.next())
            {
              Element oJobElement = new Element("JOB");
              oJobElement.setAttribute("id", oResultSet.getString("id"));
              oJobElement.setAttribute("description", oResultSet.getString("description"));
              oJobElement.setAttribute("customer", oResultSet.getString("customer"));
              oJobElement.setAttribute("end_date", oResultSet.getString("end_date"));
              oJobElement.setAttribute("expected_start", oResultSet.getString("expected_start"));
              oJobElement.setAttribute("status", String.valueOf(oResultSet.getInt("state")));

              oResponseElement.addContent(oJobElement);
            }
          }
        }
      }
      catch (Exception oException)
      {
        sException = oException.getMessage();
        oException.printStackTrace();
      }
      finally
      {
        try
        {
          if (oPreparedStatement != null)
            oPreparedStatement.close();
          oPreparedStatement = null;
        }
        catch (Exception e)
        {
          if (m_oLogger != null)
          {
            m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
          }
          sException = e.getMessage();
        }

        try
        {
          if (oResultSet != null)
            oResultSet.close();
          oResultSet = null;
        }
        catch (Exception e)
        {
          if (m_oLogger != null)
          {
            m_oLogger.LogThrown("Error during oResultSet.close ", e);
          }
          sException = e.getMessage();
        }
        try
        {
          m_oDatabaseManager.closeConnection(oConnection);
        }
        catch (Exception e)
        {
          if (m_oLogger != null)
          {
            m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
          }
          sException = e.getMessage();
        }
      }
    }
    if (!sException.equals(""))
    {
      oExceptionElement.setText(sException);
      oResponseElement.addContent(oExceptionElement);
    }
    return oResponseElement;
  }
}
