package com.torbevex.nos2.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Element;

public class XmlUtilities 
 
{

  /**
   * Creates an xml element (JDOM) given a resultset
   * 
   * @param rs
   *            ResultSet
   * @return Element
   * @throws ParserConfigurationException
   * @throws SQLException
   */
  public Element RsToDocument(ResultSet rs, String sRoot, String sNodeName) throws ParserConfigurationException, SQLException 
  {
	  Element results = new Element(sRoot.toUpperCase());
    
    ResultSetMetaData metaData = rs.getMetaData();
    int colCount = metaData.getColumnCount();

    while (rs.next()) 
    {
    	Element row = new Element(sNodeName.toUpperCase());
    	results.addContent(row);

      for (int i = 1; i <= colCount; i++) 
      {
        String colName = metaData.getColumnName(i);
        
        Object o1Value = rs.getObject(i);
        Element oNodeElement = new Element(colName.toUpperCase());
        if (o1Value != null) {
        	oNodeElement.setText(o1Value.toString().toUpperCase());
        } 
        else {
			oNodeElement.setText("");
        }
        row.addContent(oNodeElement);
        
      }
    }

    return results; 
  }
  
  
  
  public List RsToDoc2(ResultSet rs, int rowNum) throws ParserConfigurationException, SQLException

  {
	List resultSet = new ArrayList();
    
    ResultSetMetaData metaData = rs.getMetaData();
    int colCount = metaData.getColumnCount();
    int count = 0;

    while(rs.next())
    {
      Element row = new Element("ROW" + ((rowNum == 0)?"":String.valueOf(rowNum)));
      
      for(int i = 1; i <= colCount; i++)
      {
        String colName = metaData.getColumnName(i);
        Object value = rs.getObject(i);
        
        if(value != null)
        {
          row.setAttribute(colName.toUpperCase(), value.toString());
        }
        else
        {
          row.setAttribute(colName.toUpperCase(), "");
        }
      }  

      resultSet.add(row);

      count++;
    }
    
    // no records matching filters
    if(count==0)
      return null;

    return resultSet;
  }
  
  
  

  /**
   * Creates an xml element (JDOM) given a resultset, one attribute per column
   * 
   * @param rs
   *            ResultSet
   * @return Element, or null if the resultset is empty
   * @throws ParserConfigurationException
   * @throws SQLException
   */
  public Element TableToDocument(ResultSet rs, String sTable, String sNodeName) throws ParserConfigurationException, SQLException 
  {
	  Element oResults = new Element(sTable.toUpperCase());
    
    ResultSetMetaData metaData = rs.getMetaData();
    int colCount = metaData.getColumnCount();
    int iCount = 0;

    while (rs.next()) 
    {
      Element row = new Element(sNodeName);

      	for (int i = 1; i <= colCount; i++) {
      		String colName = metaData.getColumnName(i);

      		Object o1Value = rs.getObject(i);

      		row.setAttribute(colName.toUpperCase(),String.valueOf(o1Value));
      }
      	
	oResults.addContent(row);
	iCount++;

    }

    if (iCount == 0)
    	return null;
    else
    	return oResults;
  }
  /**
   * Quotes the given parameters
   * 
   * @param query
   * @param params
   * @return
   */
  public String setParameters(String query, String[] params)
  {
    if (params == null || params.length == 0)
      return query;

    String par;
    
    for (int i = 0; i < params.length; i++)
    {
      par = "$" + String.valueOf(i + 1);
      // single quotes inside the value are doubled so it stays one SQL literal
      String value = (params[i] == null) ? null : params[i].replace("'", "''");
      query = query.replace(par, "'" + value + "'");
    }

    return query;
  }

  /**
   * Quotes the given parameters setParameters
   * 
   * @param query
   * @param params
   * @return
   */
  public String setParameters(String query, List params)
  {
    if (params == null || params.size() == 0)
      return query;

    Iterator i = params.iterator();
    int n = 1;
    
    while(i.hasNext())
    {
      String par = ((Element)i.next()).getText();
      
      // placeholder ${n}, with $, { and } escaped for the regex
      String ph = "\\$\\{" + String.valueOf(n++) + "\\}";

      // single quotes inside the value are doubled so it stays one SQL literal
      query = query.replaceAll(ph, Matcher.quoteReplacement("'" + par.replace("'", "''") + "' "));
    }

    return query;
  }  
}
