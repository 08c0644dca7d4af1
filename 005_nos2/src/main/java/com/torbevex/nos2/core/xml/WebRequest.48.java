package com.torbevex.nos2.core.xml;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.ActiveModules;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.awt.print.PrinterJob;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;
import org.jdom.Document;
import org.jdom.Element;

public class WebRequest {

	private XMLQueryProperties m_oXMLSqlProperties;
	private DatabaseManager m_oDatabaseManager;
	private NOS2Configuration m_oNOS2Configuration;
	private ActiveModules m_oActiveModules;
	private Logger m_oLogger;
	
	private ArrayList getEnabledPhases(String sUserId) {

		String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		ArrayList oPhaseList = new ArrayList();

		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				ArrayList oPhaseIdList = new ArrayList();
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_users_x_phases");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();

				while (oResultSet.next()) {
					oPhaseIdList.add(oResultSet.getString("phase_id"));
				}
				oPreparedStatement.close();

				if (oPhaseIdList.isEmpty()) {
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_phase_list");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oResultSet = oPreparedStatement.executeQuery();
					while (oResultSet.next()) {
						oPhaseIdList.add(oResultSet.getString("id"));
					}

				}

				oPreparedStatement.close();

				if (!oPhaseIdList.isEmpty()) {
					for (Iterator oPhaseIterator = oPhaseIdList.iterator(); oPhaseIterator.hasNext();) {
						String sPhaseId = (String) oPhaseIterator.next();

						sSqlQuery = m_oXMLSqlProperties.getProperty("get_fase_data");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sPhaseId);
						oResultSet = oPreparedStatement.executeQuery();

						if (oResultSet.next()) {
							String[] sPhase = new String[7];
							sPhase[0] = oResultSet.getString("id");
							sPhase[1] = oResultSet.getString("description");
							sPhase[2] = String.valueOf(oResultSet.getInt("number"));
							String sDirect = String.valueOf(oResultSet.getInt("direct"));
							sPhase[3] = sDirect;

							int iNumMachines = 0;
							String sMachineId = "";
							String sMachinedescription = "";
							String sMachinePrinter = "";
							String sMachineNumbers = "";
							String sTimecCategory=oResultSet.getString("time_category_id");
							
							sSqlQuery = m_oXMLSqlProperties.getProperty("select_workstations_x_phase");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sPhase[0]);
							ResultSet oWorkstationResultSet = oPreparedStatement.executeQuery();
							while (oWorkstationResultSet.next()) {
								String sPrinter = (oWorkstationResultSet.getString("printer_name") != null && !oWorkstationResultSet.getString("printer_name").equals("")) ? oWorkstationResultSet.getString("printer_name") : "0";
								if(m_oNOS2Configuration.isShowWorkstations()){
									sMachineId = sMachineId + (sMachineId.equals("")?"":";")+ oWorkstationResultSet.getString("workstation_id");
									sMachineNumbers = sMachineNumbers + (sMachineNumbers.equals("")?"":";")+ oWorkstationResultSet.getString("position");
									sMachinedescription = sMachinedescription + (sMachinedescription.equals("")?"":";")+ oWorkstationResultSet.getString("description");
									sMachinePrinter = sMachinePrinter + (sMachinePrinter.equals("")?"":";")+sPrinter;
								}else{
									sMachineId = oWorkstationResultSet.getString("workstation_id");
									sMachinedescription = oWorkstationResultSet.getString("description");
									sMachinePrinter = oWorkstationResultSet.getString("printer_name");
								}
								iNumMachines++;
							}
							
							oWorkstationResultSet.close();
							
							if ((iNumMachines == 0 && !m_oNOS2Configuration.isShowWorkstations() && sTimecCategory!=null && !sTimecCategory.equalsIgnoreCase("id_matriculation") && sTimecCategory!=null && !sTimecCategory.equalsIgnoreCase("id_print")) ||(iNumMachines == 0 && sDirect.equals("0")) ) {
								sPhase[4] = sPhaseId;
								sPhase[5] = sPhase[1];
								sPhase[6] = "0";
							} else if (m_oNOS2Configuration.isShowWorkstations() ) {
								sPhase[2] = sMachineNumbers;
								sPhase[4] = sMachineId;
								sPhase[5] = sMachinedescription;
								sPhase[6] = sMachinePrinter;
							} else if ( iNumMachines == 1) {
								sPhase[4] = sMachineId;
								sPhase[5] = sMachinedescription;
								sPhase[6] = sMachinePrinter;
							} else if( !m_oNOS2Configuration.isShowWorkstations() ){
								sPhase[4] = "";
								sPhase[5] = "";
								sPhase[6] = "";
							}

							oPhaseList.add(sPhase);
						}
					}
				}
			} catch (Exception oException) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in getEnabledPhases", oException);
				} else {
					oException.printStackTrace();

				}
			} finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);
					} else {
						oException.printStackTrace();

					}
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);
					} else {
						oException.printStackTrace();

					}
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);
					} else {
						oException.printStackTrace();

					}
				}
			}
		}
		return oPhaseList;
	}

	private ArrayList getPhases(String sUserId) {

		String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		ArrayList oPhaseList = new ArrayList();

		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {

				boolean isUserGroupsFound = false;
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_users_x_groups");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();

				if (oResultSet.next()) {
					isUserGroupsFound = true;
				}

				if (!isUserGroupsFound) {
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_all_phases");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				} else if (isUserGroupsFound) {
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_phase_user_group");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sUserId);
					oPreparedStatement.setString(2, sUserId);
					oPreparedStatement.setString(3, sUserId);
				}
				oResultSet = oPreparedStatement.executeQuery();

				while (oResultSet.next()) {

					String[] sPhase = new String[7];
					sPhase[0] = oResultSet.getString("id");
					sPhase[1] = oResultSet.getString("description");
					sPhase[2] = String.valueOf(oResultSet.getInt("number"));
					sPhase[3] = String.valueOf(oResultSet.getInt("direct"));

					int iNumMachines = 0;
					String sMachineId = "";
					String sMachinedescription = "";
					String sMachinePrinter = "";

					sSqlQuery = m_oXMLSqlProperties.getProperty("select_workstations_x_phase");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sPhase[0]);
					ResultSet oWorkstationResultSet = oPreparedStatement.executeQuery();
					while (oWorkstationResultSet.next()) {
						sMachineId = oWorkstationResultSet.getString("workstation_id");
						sMachinedescription = oWorkstationResultSet.getString("description");
						sMachinePrinter = oWorkstationResultSet.getString("printer_name");
						iNumMachines++;
					}
					oWorkstationResultSet.close();

					if (iNumMachines == 0) {
						sPhase[4] = "0";
						sPhase[5] = "0";
						sPhase[6] = "0";
					} else if (iNumMachines == 1) {
						sPhase[4] = sMachineId;
						sPhase[5] = sMachinedescription;
						sPhase[6] = sMachinePrinter;
					} else {
						sPhase[4] = "";
						sPhase[5] = "";
						sPhase[6] = "";
					}

					oPhaseList.add(sPhase);
				}

			} catch (Exception oException) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in getPhases", oException);
				} else {
					oException.printStackTrace();
				}
			} finally {

				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);
					} else {
						oException.printStackTrace();
					}
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);
					} else {
						oException.printStackTrace();
					}
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);
					} else {
						oException.printStackTrace();
					}
				}
			}
		}
		return oPhaseList;
	}

	private boolean createPrintRequest(String sItemBarcode, int iItemCounter, String sLang, String sPrinter) {

		boolean isResultOk = true;

		XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);

		try {

			String sReportName = "item_label";
			String sParam1 = sItemBarcode;
			Element oReportRootElement = new Element("NOS2_REPORT_REQUEST");

			if (sPrinter != null && !sPrinter.equals("")) {
				oReportRootElement.setAttribute("pdf", "print");
				oReportRootElement.setAttribute("printer", sPrinter);
			} else {
				oReportRootElement.setAttribute("pdf", "open");
			}

			oReportRootElement.setAttribute("lang", sLang);
			Element oReportElement = new Element("REPORT");
			oReportElement.setAttribute("name", sReportName);
			oReportElement.addContent(new Element("PERIOD").setText(""));
			oReportElement.addContent(new Element("PARAM_1").setText(sParam1));
			oReportElement.addContent(new Element("PARAM_2").setText(sParam1));
			oReportElement.addContent(new Element("PARAM_3").setText(sParam1));
			oReportRootElement.addContent(oReportElement);
			Document oDocument = new Document(oReportRootElement);

			String sFileName = sItemBarcode + "_" + iItemCounter + ".xml";

			isResultOk = oUtil.makeResponse(oDocument, sFileName, m_oNOS2Configuration.getWebInFolder());

		} catch (Exception oException) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in createPrintRequest ", oException);
			} else {
				oException.printStackTrace();
			}
			isResultOk = false;
		}
		return isResultOk;
	}

	private void updateDefaulPrinter(String sPrinterName)
	{
		try 
	      {
			String sDefaultPrinter = m_oNOS2Configuration.getDefaultPrinter();
			if(!sPrinterName.equals(sDefaultPrinter))
			{
		      // update the new default printer
	    	  String sFileName = m_oNOS2Configuration.getWorkingFolder()+ File.separator  + "config" + File.separator + "config.prop";
		      m_oNOS2Configuration.setDefaultPrinter(sPrinterName,sFileName);
			}
	      }
	      catch( Exception e )
	      {
	        if( m_oLogger != null )
	        {
	         m_oLogger.LogThrown( "Error in updateConfiguration ",e );
	        }
	        else
	        {
	         e.printStackTrace();
	        }
	      }	
	}

	private List getPrinters()
	{
		 ArrayList oRowlist = new ArrayList();
		 try
	      { 
		   String sDefaultPrinter = m_oNOS2Configuration.getDefaultPrinter();
	       PrintService[] printServices = PrinterJob.lookupPrintServices();
	       
	       if (printServices != null && printServices.length != 0) {
	    	   
			    for (int i = 0; i < printServices.length; i++) {
			     String sPrinterName = printServices[i].getName();
			     Element oRowElement = new Element("ROW");
			     oRowElement.setAttribute("NAME",sPrinterName);
			     
			     if(sPrinterName.equalsIgnoreCase(sDefaultPrinter))
		    	  {
		    	  oRowElement.setAttribute("DEFAULT","true");
		    	  }
		    	  else
		    	  {
		    	  oRowElement.setAttribute("DEFAULT","false");
		    	  }	    
			     
			     oRowlist.add(oRowElement);
			    }
	       }
	      }
	      catch (Throwable e) {
		    m_oLogger.LogError("ERROR interface getPrinters :"+e.getMessage());
	        m_oLogger.LogThrown( "ERROR interface getPrinter ",e ); 
	        e.printStackTrace();
		  }
		 return oRowlist;
	}

	private List getPermissionList(){
		
		ArrayList oRowlist = new ArrayList();
		
		try{
			oRowlist.add( new Element("ROW").setAttribute("MODULE", "CORE"));
			updateUserRole("neural", "add");
			
			oRowlist.add( new Element("ROW").setAttribute("MODULE", "ANALYSIS"));
			updateUserRole("analisi", "add");

			if( ActiveModules.checkIfModuleIsActive("ACCESS" )){
				oRowlist.add( new Element("ROW").setAttribute("MODULE", "ACCESS"));
				updateUserRole("accessi", "add");
			}else{
				updateUserRole("accessi", "delete");
			}

			if( ActiveModules.checkIfModuleIsActive("ZOOMER" ) ){
				oRowlist.add( new Element("ROW").setAttribute("MODULE", "ZOOMER"));
				updateUserRole("zoomer", "add");
				
				oRowlist.add( new Element("ROW").setAttribute("MODULE", "DESIGNER"));
				updateUserRole("designer", "add");
			}else{
				updateUserRole("zoomer", "delete");
				updateUserRole("designer", "delete");
			}

			oRowlist.add( new Element("ROW").setAttribute("MODULE", "SCHEDULER"));
			updateUserRole("scheduler", "add");
			
			if( ActiveModules.checkIfModuleIsActive("TIMEMARKER" ) ){
				oRowlist.add( new Element("ROW").setAttribute("MODULE", "TIMEMARKER"));
				updateUserRole("timemarker", "add");
			}else{
				updateUserRole("timemarker", "delete");
			}
			
			oRowlist.add( new Element("ROW").setAttribute("MODULE", "CE"));
			updateUserRole("ce", "add");
			
			oRowlist.add( new Element("ROW").setAttribute("MODULE", "WI"));
			updateUserRole("wi", "add");
			
			oRowlist.add( new Element("ROW").setAttribute("MODULE", "MAT"));
			updateUserRole("matriculation", "add");
			
		}catch( Exception oException ){
			if( m_oLogger != null ){
				m_oLogger.LogThrown( "Error in getPermissionList ",oException );
			}else{
				oException.printStackTrace();

			}
		}
		return oRowlist;
	}

	private String checkMatriculationNumber(String sTheCode) {
		String sMatriculationHex = "";
		try {
			// the first 17 characters are the number, the rest is its CRC
			String sMatriculationNumber = sTheCode.substring(0, 17);
			String sCRCNumber = sTheCode.substring(17);
			String sTmpCRC = Obfuscator.validateMatriculationNumber(sMatriculationNumber);
			if (sTmpCRC.equalsIgnoreCase(sCRCNumber)) {
				sMatriculationHex = Long.toHexString(Long.parseLong(sMatriculationNumber)).toUpperCase();
				if (sMatriculationHex.length() < 14) {
					sMatriculationHex = "0" + sMatriculationHex;
				}
			}
		} catch (Throwable ex) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error during checkMatriculationNumber", ex);
			} else {
				ex.printStackTrace();
			}
			sMatriculationHex = "";
		}
		return sMatriculationHex;
	}
}
