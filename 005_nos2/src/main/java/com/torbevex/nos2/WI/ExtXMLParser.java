/*
 * Parses an XML byte buffer into a DOM, then copies the glasses, panels and accessories sections
 * of the first top-level item element whose label matches into a document supplied by the caller.
 * parseXML must succeed before getComponentList or getItemSpecification is called, because both
 * start from the root element it stores. Without a parse they fail on a null root, log the error
 * and add nothing. getComponentList flattens each section entry into a component element with a
 * numeric type, while getItemSpecification deep-copies the sections as they are. destroyParser
 * releases the stream and parser once the caller is done.
 */
package com.torbevex.nos2.WI;

import com.torbevex.nos2.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ExtXMLParser
{
  //--                         Private members                           --//
  private Logger m_oLogger;
  /**
   * Byte stream over the buffer given to parseXML, kept so that destroyParser can close it.
   */
  private InputStream m_oInputStream;
  private InputSource m_oInputSource;
  /**
   * A new parser is created on each parseXML call; destroyParser resets it and drops the
   * reference.
   */
  private DOMParser m_oDOMParser;
  private Document m_oDocument;
  /**
   * Root element set by parseXML; both lookup methods scan its direct children and neither one
   * changes it.
   */
  private Element m_oRootElement;
  private byte m_sXMLData[];
  
  /**
   * The constructor.
   * @param    oLogger reference to log manager
   */ 
  public ExtXMLParser(Logger oLogger)
  {
    // The child logger is created first, so the catch block below can already use it.
    m_oLogger = new Logger("ExtXMLParser", oLogger);
    /*
     * The references to parser components will be closed and set to null by the
     * call to destroyParser().
     */
    try
    {
      m_oInputStream = null;
      m_oInputSource = null;
      m_oDOMParser = null;
      m_oDocument = null;
      m_oRootElement = null;
    }
    catch (Throwable t)
    {
      if (m_oLogger != null)
      {
        m_oLogger.LogThrown( "Error in ExtXMLParser constructor", t ); //$NON-NLS-1$
      }
      else
      {
        t.printStackTrace();
      }
    }
  } // constructor
  
  /**
   * Try to parse the input string buffer.
   * @param    sXMLData input string buffer with XML data
   * @return   use for signal successfull parsing
   */
  public boolean parseXML(byte sXMLData[])
  {
    // Starts true and is cleared by any exception or error, so callers get false for malformed XML
    // or a failure while setting up the parser.
    boolean bStatus = true;

    m_sXMLData = sXMLData;
    try
    {
      // A fresh parser per call, so no parser state from an earlier document carries into this
      // parse.
      m_oDOMParser = new DOMParser();
      try
      {
        // external entities and DTDs are not resolved
        m_oDOMParser.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
        m_oDOMParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
        m_oDOMParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
        // entity expansion is bounded by the parser's default limits
        m_oDOMParser.setProperty("http://apache.org/xml/properties/security-manager", new org.apache.xerces.util.SecurityManager()); //$NON-NLS-1$
        // The raw bytes are handed over without a character reader, so the parser detects the
        // encoding from the XML declaration or byte order mark.
        m_oInputStream = new ByteArrayInputStream(sXMLData);
        m_oInputSource = new InputSource(m_oInputStream);
        m_oDOMParser.parse(m_oInputSource);
        m_oDocument = m_oDOMParser.getDocument();
        m_oRootElement = m_oDocument.getDocumentElement();
      }
      catch (Exception ex)
      {
        bStatus = false;
      }
    }
    catch (Throwable t)
    {
      // Throwables that are not Exceptions, such as errors raised while creating the parser, are
      // also turned into a false result instead of propagating.
      bStatus = false;
    }
    return(bStatus);
  } // parseXML
  
  /**
   * Use for collect the components or the accessories from input XML depending of sItemLabel value.  
   * @param sItemLabel      specify the label value into 'item' XML element (IN)
   * @param oDocument       reference to brand new item document (IN)
   * @param oItemElement    reference to brands new item element (IN)
   */
  public void getComponentList( String sItemLabel, Document oDocument, Element oItemElement )
  {
    try
    {
      // Only direct children of the root are searched, so item elements nested deeper are never
      // found; the item tag is matched ignoring case.
      if ( m_oRootElement.hasChildNodes() )
      {
        NodeList oChildrenNodeList = m_oRootElement.getChildNodes();
        
        if (oChildrenNodeList != null )
        {
          if ( oChildrenNodeList.getLength() > 0 )
          {
            for (int i = 0; i < oChildrenNodeList.getLength(); i++)
            {
              if ( oChildrenNodeList.item(i).getNodeType() == Node.ELEMENT_NODE && oChildrenNodeList.item(i).getNodeName().equalsIgnoreCase("item"))  
              {
                Node oNode = oChildrenNodeList.item(i);
                NamedNodeMap oAttributeNodeMap = oNode.getAttributes();
                Node oAttributeNode = null;
                
                oAttributeNode = oAttributeNodeMap.getNamedItem( "label" ); 
                
                // The label is trimmed and compared ignoring case, so label=" A1 " matches
                // sItemLabel "a1".
                if (  oAttributeNode != null && oAttributeNode.getNodeValue().trim().equalsIgnoreCase( sItemLabel ) )
                {
                  NodeList oComponentNodeList = oNode.getChildNodes();
                  
                  if ( oComponentNodeList != null )
                  {
                    if ( oComponentNodeList.getLength() > 0 )
                    {
                      for ( int j = 0; j < oComponentNodeList.getLength(); j++ )
                      {
                        if ( oComponentNodeList.item(j).getNodeType() == Node.ELEMENT_NODE )
                        {
                          /*
                           * there are three different type of component, so we
                           * must select a glasses, panels or accessories specific node.
                           */
                          Element oComponentElement = null;
                          
                          // Any other element under the item is skipped, as are text and comment
                          // nodes.
                          if ( oComponentNodeList.item( j ).getNodeName().equalsIgnoreCase( "glasses" ) || 
                                oComponentNodeList.item( j ).getNodeName().equalsIgnoreCase( "panels" ) ||
                                oComponentNodeList.item( j ).getNodeName().equalsIgnoreCase( "accessories" ) )
                          {
                            String sName = oComponentNodeList.item( j ).getNodeName();
                            NodeList oComponentChildrenNodeList = oComponentNodeList.item(j).getChildNodes();
                            
                            if ( oComponentChildrenNodeList != null )
                            {
                              if ( oComponentChildrenNodeList.getLength() > 0 )
                              {
                                // Every element child of a section becomes one component, whatever
                                // its own tag name.
                                for ( int next = 0; next < oComponentChildrenNodeList.getLength(); next++ )
                                {
                                  if ( oComponentChildrenNodeList.item( next ).getNodeType() == Node.ELEMENT_NODE )
                                  {
                                    Node oComponentNode = oComponentChildrenNodeList.item( next );
                                    oAttributeNodeMap = oComponentNode.getAttributes();
                                    oAttributeNode = oAttributeNodeMap.getNamedItem( "brand" ); 
                                    oComponentElement = oDocument.createElement( "component" );
                                    // Each of brand, serie and code is written trimmed, or as ""
                                    // when the attribute is absent or blank, so the output always
                                    // carries all three. For example, <g brand=" X "/> under
                                    // glasses gives brand="X" serie="" code="" type="3".
                                    oComponentElement.setAttribute( "brand", ((oAttributeNode != null) && (!oAttributeNode.getNodeValue().trim().equalsIgnoreCase("")))?oAttributeNode.getNodeValue().trim():"" ); //$NON-NLS-1$ //$NON-NLS-2$
                                    oAttributeNode = oAttributeNodeMap.getNamedItem( "serie" ); 
                                    oComponentElement.setAttribute( "serie", ((oAttributeNode != null) && (!oAttributeNode.getNodeValue().trim().equalsIgnoreCase("")))?oAttributeNode.getNodeValue().trim():"" ); //$NON-NLS-1$ //$NON-NLS-2$
                                    oAttributeNode = oAttributeNodeMap.getNamedItem( "code" ); 
                                    oComponentElement.setAttribute( "code", ((oAttributeNode != null) && (!oAttributeNode.getNodeValue().trim().equalsIgnoreCase("")))?oAttributeNode.getNodeValue().trim():"" ); //$NON-NLS-1$ //$NON-NLS-2$
                                    /*
                                     * On this point is necessary to set the 
                                     * typology of the component. 
                                     */  
                                    if ( sName.equalsIgnoreCase( "glasses" ) )
                                      oComponentElement.setAttribute( "type", "3" ); //$NON-NLS-1$
                                    else if ( sName.equalsIgnoreCase( "panels" ) )
                                      oComponentElement.setAttribute( "type", "4" ); //$NON-NLS-1$
                                    else if ( sName.equalsIgnoreCase( "accessories" ) )
                                      oComponentElement.setAttribute( "type", "2" ); //$NON-NLS-1$
                                    // Components are appended in document order: sections first to
                                    // last, and entries first to last within each section.
                                    oItemElement.appendChild( oComponentElement );
                                  }
                                }
                              }
                            }
                          }                        
                        }
                      }
                    }
                  }
                  // Returns after the first matching item, so later items with the same label are
                  // ignored, even when this one yields no components.
                  return;
                }                
              }
            }
          }
        }
      }
    }
    catch (Throwable t)
    {
      // Any failure ends here, including a null root when parseXML was never run; components
      // already appended stay in oItemElement.
      if (m_oLogger != null)
      {
        m_oLogger.LogThrown("Error in getComponentList", t); //$NON-NLS-1$
      }
      else
      {
        t.printStackTrace();
      }
    }
  } // getComponentList

  /**
   * Copies the glasses, panels and accessories sections of the first item whose label matches into
   * oItemElement without changing them. It returns true only if at least one copied section has
   * attributes or child nodes. It returns false when no item matches, when the match has only
   * empty sections, or when an error occurs before a counted section.
   */
  public boolean getItemSpecification( String sItemLabel, Document oDocument, Element oItemElement )
  {
    boolean isItemExported = false;
    try
    {
      if ( m_oRootElement.hasChildNodes() )
      {
        NodeList oChildrenNodeList = m_oRootElement.getChildNodes();
        
        if (oChildrenNodeList != null )
        {
          if ( oChildrenNodeList.getLength() > 0 )
          {
            for (int i = 0; i < oChildrenNodeList.getLength(); i++)
            {
              if ( oChildrenNodeList.item(i).getNodeType() == Node.ELEMENT_NODE && oChildrenNodeList.item(i).getNodeName().equalsIgnoreCase("item"))  
              {
                Node oNode = oChildrenNodeList.item(i);
                NamedNodeMap oAttributeNodeMap = oNode.getAttributes();
                Node oAttributeNode = null;
                
                oAttributeNode = oAttributeNodeMap.getNamedItem( "label" ); 
                
                if (  oAttributeNode != null && oAttributeNode.getNodeValue().trim().equalsIgnoreCase( sItemLabel ) )
                {
                  NodeList oComponentNodeList = oNode.getChildNodes();
                  
                  if ( oComponentNodeList != null )
                  {
                    if ( oComponentNodeList.getLength() > 0 )
                    {
                      for ( int j = 0; j < oComponentNodeList.getLength(); j++ )
                      {
                        if ( oComponentNodeList.item(j).getNodeType() == Node.ELEMENT_NODE )
                        {
                          /*
                           * there are three different type of component, so we
                           * must select a glasses, panels or accessories specific node.
                           */
                          Element oComponentElement = null;
                          
                          if ( oComponentNodeList.item( j ).getNodeName().equalsIgnoreCase( "glasses" ) || 
                                oComponentNodeList.item( j ).getNodeName().equalsIgnoreCase( "panels" ) ||
                                oComponentNodeList.item( j ).getNodeName().equalsIgnoreCase( "accessories" ) )
                          {
                            // importNode deep-copies the section into oDocument; this is required
                            // because a node owned by the parsed document cannot be appended to
                            // another document's element.
                            oItemElement.appendChild( oDocument.importNode( oComponentNodeList.item( j ), true ) );
                            // An empty section such as <panels/> is still copied but does not
                            // count, while whitespace text inside a section does count as a child
                            // node.
                            if (oComponentNodeList.item( j ).hasAttributes() || oComponentNodeList.item( j ).hasChildNodes())
                              isItemExported = true;
                          }                        
                        }
                      }
                    }
                  }
                  // Returned on the first matching item, so later items with the same label are
                  // never examined.
                  return( isItemExported );
                }                
              }
            }
          }
        }
      }
    }
    catch (Throwable t)
    {
      // On failure, sections copied before the error stay in oItemElement, and the flag is
      // returned as it stood at that point.
      if (m_oLogger != null)
      {
        m_oLogger.LogThrown("Error in getComponentList", t); //$NON-NLS-1$
      }
      else
      {
        t.printStackTrace();
      }
    }
    return( isItemExported );
  }
  
  /**
   * Destroy the ExtXMLParser resources.
   */
  public void destroyParser()
  {
    // Needs a prior parseXML; otherwise the null stream raises an exception here, which is caught
    // and logged.
    try
    {
      m_oInputStream.close();
      m_oInputSource = null;
      m_oDOMParser.reset (); // controlla se resetta tutti i riferimenti della struttura
      m_oDOMParser = null;
      // With the document and root dropped, later lookups fail on a null root, log the error and
      // return nothing until parseXML runs again.
      m_oDocument = null;
      m_oRootElement = null;
    }
    catch (Throwable t)
    {
      if (m_oLogger != null)
      {
        m_oLogger.LogThrown("Error in ExtXMLParser distructor", t); //$NON-NLS-1$
      }
    }
  } // distructor  

} // class ExtXMLParser
