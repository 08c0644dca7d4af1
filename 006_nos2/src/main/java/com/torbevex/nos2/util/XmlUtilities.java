package com.torbevex.nos2.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	  // Element names are uppercased, and JDOM rejects names that are not legal XML, such as a
	  // column name containing a space.
	  Element results = new Element(sRoot.toUpperCase());
    
    ResultSetMetaData metaData = rs.getMetaData();
    int colCount = metaData.getColumnCount();

    // An empty result set yields a root with no children, not null.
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
        	// Values are uppercased as well. Null and empty text both end up as "".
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
      // Every row gets the same name: "ROW" when rowNum is 0, otherwise for example "ROW3".
      Element row = new Element("ROW" + ((rowNum == 0)?"":String.valueOf(rowNum)));
      
      for(int i = 1; i <= colCount; i++)
      {
        String colName = metaData.getColumnName(i);
        Object value = rs.getObject(i);
        
        if(value != null)
        {
          // Columns whose names match after uppercasing share one attribute, so the last one wins.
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
      // Unlike the table name, the node name is used as given, not uppercased.
      Element row = new Element(sNodeName);

      	for (int i = 1; i <= colCount; i++) {
      		String colName = metaData.getColumnName(i);

      		Object o1Value = rs.getObject(i);

      		// A SQL null becomes the text "null" here, not "".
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
    
    Matcher m = Pattern.compile("\\$([1-9][0-9]*)").matcher(query);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      par = m.group(1);
      // Placeholders are 1-based. More than nine digits could overflow int, so such a number is
      // treated as out of range. With three params, "$12" stays as written.
      int i = (par.length() <= 9) ? Integer.parseInt(par) - 1 : -1;
      if (i < 0 || i >= params.length)
      {
        // The match contains "$", which appendReplacement would otherwise read as a group
        // reference.
        m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
        continue;
      }
      // single quotes inside the value are doubled so it stays one SQL literal
      String value = (params[i] == null) ? null : params[i].replace("'", "''");
      m.appendReplacement(sb, Matcher.quoteReplacement("'" + value + "'"));
    }
    m.appendTail(sb);

    return sb.toString();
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

    // placeholder ${n}, with $, { and } escaped for the regex
    Matcher m = Pattern.compile("\\$\\{([1-9][0-9]*)\\}").matcher(query);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      // A value of 0 marks a placeholder that is left as written. List entries must be JDOM
      // Elements.
      int n = (m.group(1).length() <= 9) ? Integer.parseInt(m.group(1)) : 0;
      if (n > params.size())
        n = 0;
      String par = (n == 0) ? null : ((Element)params.get(n - 1)).getText();

      // single quotes inside the value are doubled so it stays one SQL literal
      m.appendReplacement(sb, Matcher.quoteReplacement((par == null) ? m.group() : "'" + par.replace("'", "''") + "' "));
    }
    m.appendTail(sb);

    return sb.toString();
  }  
}
