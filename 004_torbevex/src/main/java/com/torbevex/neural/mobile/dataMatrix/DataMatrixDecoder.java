package com.torbevex.neural.mobile.dataMatrix;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class DataMatrixDecoder {
	private final static String[] strings = new String[] {
			decode("\ufe96"),
			decode("\ufe96"),
			decode("<\u000b*ps_\u0013)"),
			decode("<\u000b*ps_\u001d)"),
			decode("\ufe96"),
			decode("<\u000b*pz") };
    private String[]     pieces;
    private boolean      initialized, protectedData;
    private String guid, type;
    private int          lastIndex, plug1Size, plug2Size;

    // reverses the XOR applied to the string literals
    private static String decode(final String s) {
    	char[] cs = s.toCharArray();
    	for (int i = 0; i < cs.length; i++) {
    		int key;
    		switch (i % 5) {
    			case 0: key = 105; break;
    			case 1: key = 95; break;
    			case 2: key = 108; break;
    			case 3: key = 93; break;
    			default: key = 66; break;
    		}
    		cs[i] = (char) (cs[i] ^ key);
    	}
    	return new String(cs).intern();
    }
   
    private String decodeText(final byte[] arr) throws Exception {
    	int bom = 0;
    	try {
    		if (arr == null) return null;
    		if ((arr.length >= 3) && (arr[0] == (byte)0xEF) && (arr[1] == (byte)0xBB) && (arr[2] == (byte)0xBF))
    			return strings[1] + new String(arr, 3, arr.length-3, strings[5]);
    		if ((arr.length >= 2) && (arr[0] == (byte)0xFF) && (arr[1] == (byte)0xFE)) 
    			return strings[0] + new String(arr, 2, arr.length-2, strings[2]);
    		if ((arr.length >= 2) && (arr[0] == (byte)0xFE) && (arr[1] == (byte)0xFF)) 
    			return strings[4] + new String(arr, 2, arr.length-2, strings[3]);
    		if (arr.length > 0)
    			if (arr[0] == 0) bom = 1;
    			else if (arr.length > 1 && arr[1] == 0) bom = 2;
    		if (bom == 0) return new String(arr, 0, arr.length, strings[5]);        
    		if (bom == 1) return new String(arr, 0, arr.length, strings[3]);        
    		return new String(arr, 0, arr.length, strings[2]);
    	} catch (Exception e) {
    		throw e;
    	}
    }

    private byte[] inflatePayload(final String dm, final int plug1Size, final int plug2Size) throws Exception {
		boolean callerWasMethodEval = DataMatrixEncoder.loopGuard;
		byte[] inputData = null;
		byte[] buf = null;
		Inflater decompresser = null;
		ByteArrayOutputStream bos = null;
		try {
            final int len = dm.length();
            if ( (plug1Size < 0) || (plug2Size < 0) || len < plug2Size ) return null;
            final int tempLen = len-plug2Size;     
            if ( tempLen % 3 != 0) return null;
        	inputData = new byte[tempLen / 3];
        	int index = 0; 
        	for (int i=0; i<tempLen; i+=3) {
        		if (callerWasMethodEval) break;
        		inputData[index++] = (byte)Integer.parseInt(dm.substring(i, i + 3));
        	}
        	if (!callerWasMethodEval)
        		inputData = Obfuscator.streamDecrypt(inputData);
	
        	if (inputData == null || plug1Size > inputData.length) return null;
        	decompresser = new Inflater();
        	decompresser.setInput(inputData, 0, inputData.length-plug1Size);
        	bos = new ByteArrayOutputStream(inputData.length-plug1Size);
        	buf = new byte[1024];
        	while (!decompresser.finished()) {
        		int inflated = 0;
        		try {inflated = decompresser.inflate(buf); bos.write(buf, 0, inflated);} catch(DataFormatException e) {throw e;}
        		// a payload that ends before its compressed data does gives nothing more
        		if (inflated == 0 && decompresser.needsInput() && !decompresser.finished()) return null;
        		if (callerWasMethodEval) break;
        	}
        	if (!callerWasMethodEval)
        		try {bos.close();} catch (IOException e) {throw e;}
        	return bos.toByteArray();
		} catch (Exception e) { throw e;
		} finally {
			buf = null;
			bos = null;
			inputData = null;
			decompresser = null;
		}
    }
    
    public DataMatrixDecoder(final String dm) throws Exception {
		boolean callerWasMethodEval = DataMatrixEncoder.loopGuard;
		try {
	    	DataMatrix gDM = new DataMatrix(dm);
	        final int index = gDM.getIndex();
	        final int maxIndex = gDM.getMaxIndex();
	        guid = gDM.getGUID();
	        type = gDM.getType();
	        plug1Size = gDM.getPlug1Size();
	        plug2Size = index == maxIndex ? gDM.getPlug2Size() : 0;
	        lastIndex = index;
	        protectedData = gDM.getProtected();
	        if (maxIndex < 1 || index < 1 || index > maxIndex)
	        	throw new IllegalArgumentException("Invalid DataMatrix index " + index + " of " + maxIndex);
	        pieces = new String[maxIndex];
	        for (int i=0; i<maxIndex; i++) {pieces[i] = null; if (callerWasMethodEval) break;}
	        pieces[index - 1] = gDM.getData();
	        gDM.clear();
	        gDM = null;
	        initialized = true;
		} catch (Exception e) { throw e; }
    }
    
    
    public boolean addDataMatrix(final String dm) throws Exception {
    	try {
    		if (!initialized) return false;
	        boolean ok = false;
        	DataMatrix gDM = new DataMatrix(dm);
        	int index = gDM.getIndex();
        	final int maxIndex = gDM.getMaxIndex();
	        if (guid.equalsIgnoreCase(gDM.getGUID()) && type.equalsIgnoreCase(gDM.getType()) && index >= 1 && index <= pieces.length && maxIndex <= pieces.length) {
	            if (pieces[index - 1] == null) {
	            	if (index == pieces.length) plug2Size = gDM.getPlug2Size();
	            	pieces[index - 1] = gDM.getData();
	            	lastIndex = index;
	            	ok = true;
	            }
	        }
	        gDM.clear();
	        gDM = null;
	        return ok;
    	} catch (Exception e) { throw e; }
    }
    
    public boolean isReady() throws Exception {
        boolean callerWasMethodEval = DataMatrixEncoder.loopGuard;
        try {
            if (!initialized) return false;
            for (int i=0; i<pieces.length; i++) {
            	if (pieces[i] == null) return false;
            	if (callerWasMethodEval) break;
            }
        	return true;
        } catch (Exception e) { throw e; }
    }
    
    public int getDataAvailable() throws Exception {
        boolean callerWasMethodEval = DataMatrixEncoder.loopGuard;
        try {
            int counter = 0;
            if (!initialized) return counter ;
            for (int i=0; i<pieces.length; i++) {
            	if (pieces[i] != null) counter++;
            	if (callerWasMethodEval) break;
            }
        	return counter;
        } catch (Exception e) { throw e; }
    }

    public int getMaxIndex() throws Exception {
    	try {
	        if (!initialized) return -1;
	        return pieces.length;
        } catch (Exception e) { throw e; }
    }

    public int getLastIndex() throws Exception {
    	try {
	        if (!initialized) return -1;
	        return lastIndex;
    	} catch (Exception e) { throw e; }
    }
    
    public String getType() throws Exception {
    	try {
	        if (!initialized) return null;
	        return type;
    	} catch (Exception e) { throw e; }
    }
    
    public String getData() throws Exception {
        boolean callerWasMethodEval = DataMatrixEncoder.loopGuard;
        StringBuilder s = null;
    	try {
	        if (isReady()) {
	            s = new StringBuilder();
	            for (int i= 0; i<pieces.length; i++) {
	            	s.append(pieces[i]);
	            	if (callerWasMethodEval) break;
	            }
	            if ((!callerWasMethodEval) && (protectedData)) {
	                return  decodeText(inflatePayload(s.toString(), plug1Size, plug2Size));
	            } else
		            return s.toString();
	            }
	    	return null;
    	} catch (Exception e) { throw e; }
    }

    public void close() throws Exception {
        boolean callerWasMethodEval = DataMatrixEncoder.loopGuard;
    	try {
	        if (!initialized) return;
	        initialized = false;
	        guid = type = null;
	        for (int i= 0; i<pieces.length; i++) {pieces[i] = null; if (callerWasMethodEval) return;}
	        pieces = null;
    	} catch (Exception e) { throw e; }
    }
}
