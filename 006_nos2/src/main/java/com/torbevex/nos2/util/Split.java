package com.torbevex.nos2.util;

import java.util.Vector;

/**
 * Split utility. It is called with a string to be split and the separator string. The return is a vector
 * with the substrings found between the separators, or null if the string or the separator is null.
 */
public class Split {
    /**
     * "a,,b" split on "," gives ["a","","b"]. A leading separator gives a first "", but a trailing
     * one adds nothing, so "a," gives ["a"]. An empty value gives an empty vector.
     */
    public static Vector split(String sValue, String sCharacters, Logger oLogger){
        int iStartPos = 0;
        int iStopPos = 0;
        int iFoundPos = 0;
        int iFoundLen = 0;
        Vector oResultVector = null;
        
        try{
            if((sValue != null) && (sCharacters != null)){
                oResultVector = new Vector();
                iFoundLen = sCharacters.length ();
                iStartPos = 0;
                iStopPos = sValue.length ();
                
                // A zero-length separator skips the loop, so the whole string becomes one element.
                for (iStartPos = 0; (iFoundLen > 0) && (iStartPos < iStopPos); iStartPos = iFoundPos + iFoundLen){
                    iFoundPos = sValue.indexOf(sCharacters, iStartPos);
                    if (iFoundPos < 0)
                        break;
                    else if (iFoundPos > iStartPos)
                        oResultVector.addElement (sValue.substring(iStartPos, iFoundPos));
                    else
                        oResultVector.addElement ("");
                }
                if (iStartPos < iStopPos)
                    oResultVector.addElement(sValue.substring(iStartPos));
            }
        }
        catch (Exception e){
            if (oLogger != null)
                oLogger.LogThrown ("Error during split ", e);
            else
                e.printStackTrace ();
        }
        return oResultVector ;
    }

}
