/*
 * Static string helpers used across the program: splitting on a separator, reading and writing
 * key=value entries inside brace-delimited text such as "{a=1,b=2}", wrapping text to a pixel
 * width with AWT FontMetrics, keeping Vectors in case-insensitive sorted order, and formatting
 * clock and elapsed times. The property methods come in StringBuffer and String forms. The
 * StringBuffer forms find keys through this class's own indexOf and lastIndexOf and edit the
 * buffer in place, while the String forms return a new string. textToMultiLine splits input into
 * lines with split and hands each line to formatLineText for wrapping and alignment padding. The
 * sorted-Vector methods share one binary-search placement rule, which orderStringVector uses to
 * rebuild destination vectors, optionally moving parallel vectors in step. No method keeps state
 * between calls; the key=value methods let exceptions reach the caller, while most others catch
 * them and fall back to null, -1, false or an empty result.
 */
package com.torbevex.nos2.util;

import java.awt.FontMetrics;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class TextUtilities
{    
  /**
   * Filename: TextUtilities<br>
   * This class builds, replaces text inside Strings
   */

  public static final int MULTI_LINE_ALIGNMENT_LEFT = -1;
  /**
   * Any alignment value other than CENTER and RIGHT, LEFT included, gets no leading padding in
   * formatLineText.
   */
  public static final int MULTI_LINE_ALIGNMENT_CENTER = 0;
  public static final int MULTI_LINE_ALIGNMENT_RIGHT = 1;

  /**
   * split
   */
  public static String[] split(String value, String car)
  {
    Vector result = null;
    String[] sresult = null;
    int iFoundPos = 0;
    int iFoundLen = 0;
    int iStartPos = 0;
    int iStopPos = 0;

    try
    {
      // Returns null when either argument is null, and also when nothing was collected, which
      // happens for an empty value; textToMultiLine relies on that null to mean no lines.
      if ((value != null) && (car != null))
      {
        result = new Vector();
        iFoundLen = car.length();
        iStopPos = value.length();

        // An empty separator skips this loop, so the whole value becomes one element. Adjacent
        // separators, or a separator at the start, yield empty elements: "a,,b" with "," gives
        // "a", "", "b".
        while ((iFoundLen > 0) && (iStartPos < iStopPos) && ((iFoundPos = value.indexOf(car, iStartPos)) >= 0))
        {
          if (iFoundPos> iStartPos)
          {
            result.addElement( value.substring(iStartPos, iFoundPos) );
          }
          else
          {
            result.addElement( "" );
          }
          iStartPos = iFoundPos + iFoundLen;
        }

        // After the loop iFoundPos is -1 if the last search failed, or the last match if the loop
        // stopped at the end of the value; a trailing empty element is added only when that match
        // sits on the final character, so "a,b," gives "a", "b", "".
        if (iStartPos < iStopPos)
        {
          result.addElement( value.substring(iStartPos) );
        }
        else if ((iStopPos > 0) && (iFoundPos == iStopPos - 1))
        {
          result.addElement( "" );
        }

        if( result.size() > 0 )
        {
          sresult = new String[ result.size() ];

          for( int i=0; i < sresult.length; i++ )
          {
            sresult[i] = (String) result.elementAt(i);
          }
          result.removeAllElements();
        }
      }
    }
    catch (Exception e)
    {
      sresult = null;
    }
    finally
    {
      result = null;
    }

    return sresult;
  }
  
  /**
   * indexOf
   */
  public static int indexOf(StringBuffer base, String key, int start )
  {
    int ibaseCnt = 0; 
    int ikeyCnt = 0;
    int ibaseMax = 0;
    int ikeyMax = 0;
    int iFound = -1;

    try
    {
      // Naive forward match from start. A null argument or an empty key throws inside and yields
      // -1, and so does a start at or past the end.
      ibaseMax = base.length();
      ikeyMax = key.length();

      ibaseCnt = start;
      ikeyCnt = 0;
      for(; ibaseCnt < ibaseMax; ibaseCnt++)
      {
        if( base.charAt( ibaseCnt ) == key.charAt( ikeyCnt ) )
        {
          if( ikeyCnt == 0 )
            iFound = ibaseCnt;
            
          ikeyCnt++;
          if( ikeyCnt >= ikeyMax )
          {
            return iFound;
          }
        }
        else
        {
          // After a partial match fails, the scan resumes one past where that match began (the
          // loop increment follows), so overlapping candidates are not lost: in "aab" for "ab" the
          // try at 0 fails at index 1, the scan restarts at 1 and returns 1.
          if( ikeyCnt > 0 )
            ibaseCnt = iFound;
          ikeyCnt = 0;
        }
      }
      iFound = -1;
    }
    catch( Exception e )
    {
      iFound = -1;
    }

    return iFound;
  }
  
  /**
   * lastIndexOf
   */
  public static int lastIndexOf(StringBuffer base, String key )
  {
    int ibaseCnt = 0; 
    int ikeyCnt = 0;
    int ibaseMax = 0;
    int ikeyMax = 0;

    try
    {
      ibaseMax = base.length();
      ikeyMax = key.length();

      // Walks backward from the last character while stepping through the key from its last
      // character, and returns the index where the key's first character matched, which is the
      // start of the match. The loop condition leaves index 0 unexamined. An empty key or a null
      // argument throws inside and gives -1.
      ibaseCnt = ibaseMax - 1;
      ikeyCnt = ikeyMax - 1;
      for(; ibaseCnt > 0; ibaseCnt--)
      {
        if( base.charAt( ibaseCnt ) == key.charAt( ikeyCnt ) )
        {  
          ikeyCnt--;
          if( ikeyCnt < 0 )
          {
            return ibaseCnt;
          }
        }
        else
        {
          // A mismatch restarts the key from its end but keeps moving left from the current
          // position.
          ikeyCnt = ikeyMax - 1;
        }
      }
    }
    catch( Exception e )
    {
    }

    return -1;
  }

  /**
   * getProperty
   */
  public static String getProperty( StringBuffer msg, String key )
  {
    // A null default means an absent key or an unterminated value gives null.
    return getProperty( msg, key, null );
  }

  /**
   * getProperty
   */
  public static String getProperty( StringBuffer msg, String key, String defaultValue )
  {
    String value = null;
    int i = 0;
    int j = 0;
    boolean repeat = false;

    // Appending '=' makes the search match a key name followed by its value, e.g. "b" searches for
    // "b=" in "{a=1, b=2}".
    key = key + "=";

    // A hit counts only at index 0 or right after '{', ',' or a space; otherwise it is the tail of
    // a longer key, such as "a=" inside "ba=", and the search restarts after it. The loop ends on
    // an accepted hit or when indexOf returns -1.
    do
    {
      repeat = false;
      i = indexOf( msg, key, j );
      if( i > 0 )
      {
        final char prev = msg.charAt( i - 1 );
        if( prev != '{' && prev != ',' && prev != ' ')
        {
          j = i + key.length();
          repeat = true;
        }
      }
    }
    while( repeat );

    if( i >= 0 )
    {
      i += key.length();
      // The value runs from after '=' to the first comma found anywhere later in the buffer, and
      // '}' ends it only when no comma follows. In "{a=1, b=2}" for "b" no comma follows index 8,
      // so '}' at 9 ends it and the result is "2". Blanks are trimmed, and "key=," gives an empty
      // string.
      j = indexOf( msg, ",", i );
      if( j < 0 )
        j = indexOf( msg, "}", i );

      if( j < 0 )
        value = defaultValue;
      else
        if( i == j )
          value = "";
        else
          value = msg.substring( i, j ).trim();
    }
    else
    {
      value = defaultValue;
    }

    return value;
  }

  /**
   * setProperty
   */
  public static void setProperty( StringBuffer msg, String key, String value )
  {
    int i = 0;
    int j = 0;
    boolean repeat = false;

    key = key + "=";

    // Same key search as getProperty, so only an entry at the start of the buffer or after '{',
    // ',' or a space is updated.
    do
    {
      repeat = false;
      i = indexOf( msg, key, j );
      if( i > 0 )
      {
        final char prev = msg.charAt( i - 1 );
        if( prev != '{' && prev != ',' && prev != ' ' )
        {
          j = i + key.length();
          repeat = true;
        }
      }
    }
    while( repeat );

    if( i >= 0 )
    {

      i += key.length();
      j = indexOf( msg, ",", i );
      if( j < 0 )
        j = indexOf( msg, "}", i );

      // Replaces the old value, end exclusive, with the trimmed new one. value must be non-null
      // since trim is called on it, and when neither a later comma nor '}' exists j is -1, which
      // makes replace throw StringIndexOutOfBoundsException.
      msg.replace( i, j, value.trim() );
    }
    else
    {
      // When the key is absent, the last '}' is removed and ",key=value}" is appended at the end
      // of the buffer, e.g. "{a=1}" with b and 2 becomes "{a=1,b=2}"; without a '}' past index 0
      // the buffer is left as it is.
      i = lastIndexOf( msg, "}" );
      if( i > 0 )
      {
        msg.deleteCharAt(i);
        msg.append( "," + key.trim() + value.trim() + "}" );
      }
    }
  }

  /**
   * getProperty
   */
  public static String getProperty( String msg, String key )
  {
    return getProperty( msg, key, null );
  }

  /**
   * getProperty
   */
  public static String getProperty( String msg, String key, String defaultValue )
  {
    String value = null;
    int i = 0;
    int j = 0;
    int iSep1 = 0;
    int iSep2 = 0;
    boolean repeat = false;

    key = key + "=";

    do
    {
      repeat = false;
      // Same acceptance rule as the StringBuffer form, using String.indexOf; a null msg throws
      // NullPointerException to the caller.
      i = msg.indexOf( key, j );
      if( i > 0 )
      {
        final char prev = msg.charAt( i - 1 );
        if( prev != '{' && prev != ',' && prev != ' ')
        {
          j = i + key.length();
          repeat = true;
        }
      }
    }
    while( repeat );

    if( i >= 0 )
    {
      i += key.length();
      // Unlike the StringBuffer form, the value ends at the nearer of the next ',' and the next
      // '}', falling back to whichever exists; e.g. "{x=5}" for "x" has no comma, so '}' at 4 ends
      // the value "5".
      iSep1 = msg.indexOf(',', i);
      iSep2 = msg.indexOf('}', i);
      if ((iSep1 >= 0) && (iSep2 >= 0))
      {
        j = (iSep1 <= iSep2) ? iSep1 : iSep2;
      }
      else if (iSep1 >= 0)
      {
        j = iSep1;
      }
      else
      {
        j = iSep2;
      }

      if( j < 0 )
        value = defaultValue;
      else
        if( i == j )
          value = "";
        else
          value = msg.substring( i, j ).trim();
    }
    else
    {
      value = defaultValue;
    }

    return value;
  }

  /**
   * setProperty
   */
  public static String setProperty( String msg, String key, String value )
  {
    int i = 0;
    int j = 0;
    String newMsg = null;
    int iSep1 = 0;
    int iSep2 = 0;
    boolean repeat = false;

    key = key + "=";

    // Same key search as getProperty: a hit must be at index 0 or follow '{', ',' or a space.
    do
    {
      repeat = false;
      i = msg.indexOf( key, j );
      if( i > 0 )
      {
        final char prev = msg.charAt( i - 1 );
        if( prev != '{' && prev != ',' && prev != ' ' )
        {
          j = i + key.length();
          repeat = true;
        }
      }
    }
    while( repeat );

    if( i >= 0 )
    {
      i += key.length();
      iSep1 = msg.indexOf(',', i);
      iSep2 = msg.indexOf('}', i);
      if ((iSep1 >= 0) && (iSep2 >= 0))
      {
        j = (iSep1 <= iSep2) ? iSep1 : iSep2;
      }
      else if (iSep1 >= 0)
      {
        j = iSep1;
      }
      else
      {
        j = iSep2;
      }

      // Rebuilds the message as the text up to and including '=', the trimmed value, then the rest
      // from the separator on. For "{a=1}" with a and 9, j is 4 and the result is "{a=9}". The
      // trims only remove blanks at the very start and end of the message, and value must be
      // non-null.
      newMsg = msg.substring(0, i).trim() + value.trim() + msg.substring(j).trim();
    }
    else
    {
      // For an absent key everything after the last '}' is dropped and ",key=value}" closes the
      // message, so "{a=1}" with b and 2 gives "{a=1,b=2}". With no '}' past index 0 newMsg stays
      // null and msg is returned unchanged.
      i = msg.lastIndexOf( '}' );
      if( i > 0 )
      {
        newMsg = msg.substring(0, i).trim() + "," + key.trim() + value.trim() + "}";
      }
    }

    if (newMsg == null)
    {
      newMsg = msg;
    }

    return newMsg;
  }

  /**
   * checkTextWidth
   */
  public static boolean checkTextWidth(String sOriginalText, int iTextAreaWidth, FontMetrics oFontMetrics)
  {
    int iMaxLen = 0;

    try
    {
      // The usable width is the area width minus a fixed 30-pixel margin, the same margin
      // formatLineText wraps to. The text fits only if strictly narrower: with width 200 a
      // 169-pixel text passes and a 170-pixel one fails. A null FontMetrics yields false.
      if( (iMaxLen=(iTextAreaWidth-30)) <= oFontMetrics.stringWidth(sOriginalText) )
      {
        return false;
      }
    }
    catch(Exception eCheckText)
    {
      return false;
    }

    return true;
  }

  /**
   * formatLineText
   */
  private static String formatLineText(String sOriginalText, int iAlignment, int iTextAreaWidth, FontMetrics oFontMetrics)
  {
    String sText = null;
    String sPrintableText = null;
    int iLen = 0;
    int iStart = 0;
    int iStop = 0;
    int iMaxLen = 0;
    int iSep = 0;
    int iSpaceLen = 0;
    int iSpaceNum = 0;

    try
    {
      // Wraps one line into pieces no wider than the area width minus 30 pixels, joined with '\n'.
      // An empty input, or any exception, ends in an empty string through the finally block.
      iStop = sOriginalText.length();
      if( iStop > 0 )
      {
        iMaxLen = iTextAreaWidth - 30;
        iSpaceLen = oFontMetrics.stringWidth(" ");

        do
        {
          sText = sOriginalText.substring(iStart);

          // shorten the text at the last space (or by one char) until it fits
          for(iLen=oFontMetrics.stringWidth( sText ); iLen > iMaxLen; iLen=oFontMetrics.stringWidth( sText ))
          {
            // Each pass cuts the candidate at its last space, or drops one character when there is
            // no space past its first position, and re-measures; iLen keeps the width of the piece
            // finally kept, which the padding uses. "aa bb cc" that is too wide as a whole is cut
            // at index 5 to "aa bb".
            iSep = sText.lastIndexOf(' ');
            if( iSep > 0 )
            {
              iStop = iStart + iSep;
            }
            else
            {
              iStop--;
            }

            sText = sOriginalText.substring(iStart, iStop);
          }

          //found a line text
          if( sText.length() > 0 )
          {
            if( sPrintableText == null )
              sPrintableText = "";
            else
              sPrintableText += '\n';

            // Padding counts spaces from the full area width, not the reduced one, rounded by half
            // a space width. With width 200, piece 100 and space width 4, center gives
            // (200-100+2)/2/4 = 12 spaces and right gives 102/4 = 25.
            if( iAlignment == TextUtilities.MULTI_LINE_ALIGNMENT_CENTER )
            {
              iSpaceNum = (iTextAreaWidth - iLen + (iSpaceLen / 2)) / 2 / iSpaceLen;
            }
            else if( iAlignment == TextUtilities.MULTI_LINE_ALIGNMENT_RIGHT )
            {
              iSpaceNum = (iTextAreaWidth - iLen + (iSpaceLen / 2)) / iSpaceLen;
            }
            for( int i=0; i < iSpaceNum; i++ )
            {
              sPrintableText += ' ';
            }
            sPrintableText += sText;
          }

          //goes to the next text
          iStart = ((iStop == iStart) || ((iStop < sOriginalText.length()) && (sOriginalText.charAt(iStop) == ' '))) ? iStop + 1 : iStop;
          // The start of the next piece was just moved past a space at the break, or past one
          // character when nothing fitted, so a line does not begin with the break space; iStop is
          // reset so the next pass measures the whole remainder.
          iStop = sOriginalText.length();
        }
        while( iStart < iStop );
      }
      sText = null;
      oFontMetrics = null;
    }
    catch(Exception eFormatText)
    {
      sPrintableText = null;
      sText = null;
      oFontMetrics = null;
    }
    finally
    {
      if( sPrintableText == null )
        sPrintableText = "";
    }
    return sPrintableText;
  }

  /**
   * textToMultiLine
   */
  public static String textToMultiLine(String sText, int iAlignment, int iTextAreaWidth, FontMetrics oFontMetrics)
  {
    String sFinalText = null;
    String[] sTmp = null;
    try
    {
      // CRLF and lone CR become LF first so each source line is wrapped on its own; blank lines
      // come back from split as empty strings and stay empty lines. Empty text gives no elements
      // from split and the method returns null, as it does for null text, whose exception is
      // swallowed.
      sTmp = TextUtilities.split(sText.replace( "\r\n", "\n" ).replace( '\r', '\n'), "\n");
      if (sTmp != null)
      {
        for( int i=0; i < sTmp.length; i++ )
        {
          if( sFinalText == null )
            sFinalText = "";
          else
            sFinalText += '\n';
            
          sFinalText += TextUtilities.formatLineText(sTmp[i], iAlignment, iTextAreaWidth, oFontMetrics);
        }
      }
    }
    catch(Exception eFormatText)
    {
    }
    finally
    {
      sTmp = null;
    }
    return sFinalText;
  }

  /**
   * insertObject
   */
  public static int insertObject(Vector oList, OrderBy oNewObject)
  {
    int iStart = 0;
    int iEnd = 0;
    int iCurr = -1;
    int iComp = 0;
    String sNewObjectName = null;
    String sCurrObjectName = null;

    try
    {
      // Keeps oList sorted by the case-insensitive orderBy() text of each element, all of which
      // must be OrderBy. Returns the index the object was placed at, or -1 when something threw or
      // either argument is null, in which case nothing is added.
      if ((oList != null) && (oNewObject != null))
      {
        sNewObjectName = oNewObject.orderBy();
        iEnd = oList.size() - 1;
        if( iEnd >= 0 )
        {
          // Quick checks at the ends: not above the first element goes to index 0; above the last
          // skips the search and leaves iCurr at -1, which appends below.
          if (sNewObjectName.compareToIgnoreCase(((OrderBy) oList.elementAt(iStart)).orderBy()) <= 0)
          {
            iCurr = 0;
          }
          else if (sNewObjectName.compareToIgnoreCase(((OrderBy) oList.elementAt(iEnd)).orderBy()) <= 0)
          {
            iComp = 1;

            while (iStart <= iEnd)
            {
              iCurr = (iStart+iEnd) / 2;
              sCurrObjectName = ((OrderBy) oList.elementAt(iCurr)).orderBy();

              iComp = sNewObjectName.compareToIgnoreCase(sCurrObjectName);
              if (iComp < 0)
              {
                iEnd = iCurr - 1;
              }
              else if (iComp > 0)
              {
                iStart = iCurr + 1;
              }
              else
              {
                break;
              }
            }

            // iComp holds the last comparison: below zero places the object at iCurr, zero places
            // it before the equal element, above zero places it after iCurr. For names b, d, f and
            // new c, d compares greater, then b smaller, so iCurr 0 becomes 1.
            if( iComp > 0 )
            {
              if (iCurr >= 0)
              {
                if (iCurr < oList.size() - 1)
                {
                  iCurr++;
                }
                else
                {
                  iCurr = -1;
                }
              }
            }
          }
        }
        if( iCurr < 0 )
        {
          // For an append, iCurr becomes the size before adding, which is the new element's index
          // (0 for an empty list).
          iCurr = oList.size();
          oList.add( oNewObject );
        }
        else
        {
          oList.insertElementAt( oNewObject, iCurr );
        }
      }
    }
    catch (Throwable eInsertObject)
    {
      iCurr = -1;
    }
    return iCurr;
  }

  /**
   * searchForInsert
   */
  private static int searchForInsert(Vector oList, String sNewText)
  {
    int iStart = 0;
    int iEnd = 0;
    int iCurr = -1;
    int iComp = 0;

    try
    {
      // Same placement rule as insertObject for a case-insensitively sorted list of Strings, but
      // it only computes the index. -1 means append and is also returned for a null list or text,
      // an empty list, or an element that is not a String.
      if ((oList != null) && (sNewText != null))
      {
        iEnd = oList.size() - 1;
        if( iEnd >= 0 )
        {
          if(sNewText.compareToIgnoreCase((String) oList.elementAt(iStart)) <= 0)
          {
            iCurr = 0;
          }
          else if(sNewText.compareToIgnoreCase((String) oList.elementAt(iEnd)) <= 0)
          {
            iComp = 1;

            while (iStart <= iEnd)
            {
              iCurr = (iStart+iEnd) / 2;

              iComp = sNewText.compareToIgnoreCase((String) oList.elementAt(iCurr));
              if (iComp < 0)
              {
                iEnd = iCurr - 1;
              }
              else if (iComp > 0)
              {
                iStart = iCurr + 1;
              }
              else
              {
                break;
              }
            }

            if( iComp > 0 )
            {
              if (iCurr >= 0)
              {
                if (iCurr < oList.size() - 1)
                {
                  iCurr++;
                }
                else
                {
                  iCurr = -1;
                }
              }
            }
          }
        }
      }
    }
    catch( Throwable eSearchForInsert )
    {
      iCurr = -1;
    }
    return iCurr;
  }

  /**
   * insert
   */
  public static boolean insert(Vector oList, String sData)
  {
    boolean bDone = false;
    int iIndex = -1;

    try
    {
      // An equal string goes in front of the match the search hits. Returns false if anything
      // throws, e.g. for a null list.
      iIndex = searchForInsert(oList, sData);
      if( iIndex < 0 )
      {
        bDone = oList.add( sData );
      }
      else
      {
        oList.insertElementAt(sData, iIndex);
        bDone = true;
      }
    }
    catch (Throwable eInser)
    {
      bDone = false;
    }
    return bDone;
  }

  /**
   * search
   */
  public static int search(Vector oList, String sNewText)
  {
    int iStart = 0;
    int iEnd = 0;
    int iCurr = -1;
    int iComp = 0;

    try
    {
      if ((oList != null) && (sNewText != null))
      {
        iEnd = oList.size() - 1;
        if( iEnd >= 0 )
        {
          // Searches only when the text lies between the first and last elements inclusive;
          // anything outside gives -1 at once. The list must already be sorted case-insensitively.
          if((sNewText.compareToIgnoreCase((String) oList.elementAt(iStart)) >= 0) &&
             (sNewText.compareToIgnoreCase((String) oList.elementAt(iEnd)) <= 0))
          {
            iComp = 1;

            while (iStart <= iEnd)
            {
              iCurr = (iStart+iEnd) / 2;

              iComp = sNewText.compareToIgnoreCase((String) oList.elementAt(iCurr));
              if (iComp < 0)
              {
                iEnd = iCurr - 1;
              }
              else if (iComp > 0)
              {
                iStart = iCurr + 1;
              }
              else
              {
                break;
              }
            }

            // Returns the index of an element equal ignoring case, or -1; with duplicates it is
            // whichever one the halving reaches first, not necessarily the lowest.
            if( iComp != 0 )
            {
              iCurr = -1;
            }
          }
        }
      }
    }
    catch (Throwable eSearch)
    {
      iCurr = -1;
    }
    return iCurr;
  }

  /**
   * orderStringVector
   */
  public static boolean orderStringVector(Vector oSrcVector, Vector oDstVector)
  {
    boolean bDone = false;
    int iIndex = 0;
    Object oElement = null;

    try
    {
      // The destination is cleared before the source size is read, so passing the same vector for
      // both leaves it empty and returns true.
      oDstVector.removeAllElements();
      
      for(int i=0,iSize=oSrcVector.size(); i < iSize; i++)
      {
        oElement = oSrcVector.elementAt(i);
        // Insertion sort through searchForInsert; a string equal to one already placed goes in
        // front of the one the search hits.
        if( (iIndex=searchForInsert(oDstVector, (String)oElement)) < 0 )
        {
          oDstVector.add( oElement );
        }
        else
        {
          oDstVector.insertElementAt(oElement, iIndex);
        }
      }
      bDone = true;
    }
    catch (Throwable eOrderStringVector)
    {
      // Any failure, such as a non-String element or a null vector, empties the destination so a
      // partial sort is not left behind, and false is returned.
      try
      {
        if( oDstVector != null )
          oDstVector.removeAllElements();
      }
      catch (Throwable eClearVector)
      {
      }
    }
    finally
    {
      oElement = null;
    }
    return bDone;
  }

  /**
   * orderStringVector
   */
  public static boolean orderStringVector(Vector oSrcVector1, Vector oDstVector1, Vector oSrcVector2, Vector oDstVector2)
  {
    boolean bDone = false;
    int iIndex = 0;
    Object oElement = null;

    try
    {
      oDstVector1.removeAllElements();
      oDstVector2.removeAllElements();
      
      for(int i=0,iSize=oSrcVector1.size(); i < iSize; i++)
      {
        oElement = oSrcVector1.elementAt(i);
        // Sorts by the strings of oSrcVector1 and moves the element at the same index of
        // oSrcVector2 to the same position in oDstVector2, keeping the destinations aligned;
        // oSrcVector2 needs at least as many elements as oSrcVector1, otherwise elementAt throws
        // and both destinations are cleared.
        if( (iIndex=searchForInsert(oDstVector1, (String)oElement)) < 0 )
        {
          oDstVector1.add( oElement );
          oDstVector2.add( oSrcVector2.elementAt(i) );
        }
        else
        {
          oDstVector1.insertElementAt(oElement, iIndex);
          oDstVector2.insertElementAt(oSrcVector2.elementAt(i), iIndex);
        }
      }
      bDone = true;
    }
    catch (Throwable eOrderStringVector)
    {
      // Each destination is cleared in its own try so a null one does not stop the other from
      // being emptied.
      try
      {
        if( oDstVector1 != null )
          oDstVector1.removeAllElements();
      }
      catch (Throwable eClearVector)
      {
      }
      try
      {
        if( oDstVector2 != null )
          oDstVector2.removeAllElements();
      }
      catch (Throwable eClearVector)
      {
      }
    }
    finally
    {
      oElement = null;
    }
    return bDone;
  }

  /**
   * orderStringVector
   */
  public static boolean orderStringVector(Vector oSrcVector1, Vector oDstVector1, Vector oSrcVector2, Vector oDstVector2, Vector oSrcVector3, Vector oDstVector3)
  {
    boolean bDone = false;
    int iIndex = 0;
    Object oElement = null;

    try
    {
      oDstVector1.removeAllElements();
      oDstVector2.removeAllElements();
      oDstVector3.removeAllElements();

      for(int i=0,iSize=oSrcVector1.size(); i < iSize; i++)
      {
        oElement = oSrcVector1.elementAt(i);
        // Keyed only by oSrcVector1; the second and third pairs follow its positions exactly as in
        // the two-pair form.
        if( (iIndex=searchForInsert(oDstVector1, (String)oElement)) < 0 )
        {
          oDstVector1.add( oElement );
          oDstVector2.add( oSrcVector2.elementAt(i) );
          oDstVector3.add( oSrcVector3.elementAt(i) );
        }
        else
        {
          oDstVector1.insertElementAt(oElement, iIndex);
          oDstVector2.insertElementAt(oSrcVector2.elementAt(i), iIndex);
          oDstVector3.insertElementAt(oSrcVector3.elementAt(i), iIndex);
        }
      }
      bDone = true;
    }
    catch (Throwable eOrderStringVector)
    {
      try
      {
        if (oDstVector1 != null)
          oDstVector1.removeAllElements();
      }
      catch (Throwable eClearVector)
      {
      }
      try
      {
        if (oDstVector2 != null)
          oDstVector2.removeAllElements();
      }
      catch (Throwable eClearVector)
      {
      }
      try
      {
        if (oDstVector3 != null)
          oDstVector3.removeAllElements();
      }
      catch (Throwable eClearVector)
      {
      }
    }
    finally
    {
      oElement = null;
    }
    return bDone;
  }

  /**
   * timeToElapsedTime
   */
  public static String timeToElapsedTime(Calendar oTime,long lMemory)
  {
    long lDiff = lMemory;
    long lSeconds = 0;
    long lMinutes = 0;
    long lHours = 0;
    long lSystemTime = 0;
    Date oDate = null;
    String sElapsedTime = null;
    
    try
    {
      // lMemory is a starting amount in milliseconds; the time since oTime is added only when
      // oTime lies in the past, so a null or future oTime returns lMemory alone.
      lSystemTime = System.currentTimeMillis();
      if (oTime != null)
      {
        oDate = oTime.getTime();
        long lTime = oDate.getTime();
        if (lSystemTime > lTime)
        {
          lDiff = lDiff + (lSystemTime-lTime);
        }
      }
    }
    catch(Exception eTimeToElapsedTime)
    {
    }
    finally
    {
      // Runs in finally so a string is returned even after an exception. The format is
      // hours:minutes.seconds with two-digit minutes and seconds and unpadded hours; e.g. 3725500
      // ms gives 3725 s, so 1 hour, 2 minutes, 5 seconds and "1:02.05".
      lDiff /= 1000;
      lSeconds = lDiff % 60;
      lMinutes = (lDiff / 60) % 60;
      lHours = lDiff / 3600;
  
      sElapsedTime = java.lang.Long.toString(lHours) + ":";
      if (lMinutes < 10)
      {
        sElapsedTime = sElapsedTime + "0";
      }
      sElapsedTime = sElapsedTime + java.lang.Long.toString(lMinutes);
      sElapsedTime = sElapsedTime + ".";
      if (lSeconds < 10)
      {
        sElapsedTime = sElapsedTime + "0";
      }
      sElapsedTime = sElapsedTime + java.lang.Long.toString(lSeconds);
    }
    return sElapsedTime;
  }
  
  /**
   * time
   */
  public static String time(Calendar oTime)
  {
    long lTick = 0;
    long lMinutes = 0;
    long lHours = 0;
    String sTime = null;
    
    try
    {
      // Builds hour and minute of the day, e.g. "9:05" or "9 05": the separator is ':' when the
      // millisecond field is 500 or more and a space otherwise, so a display refreshed several
      // times a second sees it alternate. Hours are not padded; a null Calendar gives null.
      lTick = oTime.get(Calendar.MILLISECOND);
      lMinutes = oTime.get(Calendar.MINUTE);
      lHours = oTime.get(Calendar.HOUR_OF_DAY);
  
      sTime = Long.toString(lHours);
      if (lTick % 1000 >= 500)
        sTime = sTime + ":";
      else
        sTime = sTime + " ";

      if (lMinutes < 10)
      {
        sTime = sTime + "0";
      }
      sTime = sTime + Long.toString(lMinutes);
    }
    catch(Exception eTimeToElapsedTime)
    {
      sTime = null;
    }
    return sTime;
  }
  
  /**
   * getBarcodeTokenValue
   */
  public static String getBarcodeTokenValue( String sText, String sToken )
  {
    int iStart = 0;
    int iEnd = 0;
    String sValue = null;

    try
    {
      // Case-insensitive by uppercasing both strings, so the returned value is uppercase too.
      // Unlike getProperty, the first occurrence is taken without checking the character before
      // it.
      sText = sText.toUpperCase();
      sToken = sToken.toUpperCase();
      if( !sToken.endsWith("=") )
        sToken += "=";

      iStart = sText.indexOf(sToken);
      if( iStart >= 0 )
      {
        iStart += sToken.length();
        // The value ends at the next comma or at the end of the text: "id=ab12,qty=3" with "qty"
        // finds "QTY=" at 8 and returns "3". Null is returned when the token is missing or either
        // argument is null.
        iEnd = sText.indexOf(",", iStart);
        if( iEnd >= 0 )
          sValue = sText.substring(iStart, iEnd);
        else
          sValue = sText.substring(iStart);
      }
    }
    catch( Exception eGetBarcodeTokenValue )
    {
    }

    return sValue;
  }
}
