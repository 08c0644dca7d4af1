package com.torbevex.neural.mobile.dataMatrix;

public class DataMatrix {
	private final static String[] strings = new String[] {
			decode("?u\u0006q\u0005="),
			decode("A\u0000c\u0013tA\u0000c\u0013tA\u0000c\u0013tA\u0000c\u0013tA\u0000c\u0013tA\u0000c\u0013tA\u0000c\u0013"),
			decode("A\u0003a\u0013wC\u0000`\u0011") };
    public static int counter = 0;
    private final String header;
    private boolean      protectedFlag;
    private String       guid, indexText, maxIndexText, plug1SizeText, plug2SizeText, typeCode, type, data;
    private int          index, maxIndex, plug1Size, plug2Size;

    // reverses the XOR applied to the string literals
    private static String decode(final String s) {
    	char[] cs = s.toCharArray();
    	for (int i = 0; i < cs.length; i++) {
    		int key;
    		switch (i % 5) {
    			case 0: key = 113; break;
    			case 1: key = 48; break;
    			case 2: key = 83; break;
    			case 3: key = 35; break;
    			default: key = 68; break;
    		}
    		cs[i] = (char) (cs[i] ^ key);
    	}
    	return new String(cs).intern();
    }
    
    public DataMatrix (final String dm) throws Exception {
		boolean callerWasMethodEval = DataMatrixEncoder.loopGuard;
		try {
	        this.header = strings[0];
	        String prefix = null;
		    try {
		        if (dm.length() > 59) {
		            prefix = dm.substring(0, 6);
		            if (!prefix.equalsIgnoreCase(this.header)) prefix = null;
		        }
		    } catch (Exception e) {
		        prefix = null;
		    }
		    
		    if (prefix != null) {
		        protectedFlag = true;
		        guid          = dm.substring(6, 40);
		        indexText     = dm.substring(40, 42);
		        maxIndexText  = dm.substring(42, 44);
		        plug1SizeText = dm.substring(44, 46);
		        plug2SizeText = dm.substring(46, 50);
		        typeCode      = dm.substring(50, 59);
		        data          = dm.substring(59);
		    }
		    if (prefix == null || callerWasMethodEval) {
		        protectedFlag = false;
		        guid          = strings[1];
		        indexText     = "01";
		        maxIndexText  = "01";
		        plug1SizeText = "00";
		        plug2SizeText = "0000";
		        typeCode      = strings[2];
		        data          = dm;
		    }
		    index    = Integer.parseInt(indexText);
		    maxIndex = Integer.parseInt(maxIndexText);
		    plug1Size = Integer.parseInt(plug1SizeText);
		    plug2Size = Integer.parseInt(plug2SizeText);
		    StringBuilder b = new StringBuilder();
		    b.append((char) Integer.parseInt(typeCode.substring(0, 3)));
		    b.append((char) Integer.parseInt(typeCode.substring(3, 6)));
		    b.append((char) Integer.parseInt(typeCode.substring(6)));
		    type = b.toString().trim();
			} catch (Exception e) { e.printStackTrace(); throw e; }
		if (counter != 0)
			DataMatrixEncoder.loopGuard = !callerWasMethodEval;
    }
    
    public DataMatrix (final String guid, final int index, final int maxIndex, final int plug1Size, final int plug2Size, final String type, final String data) throws Exception {
		boolean callerWasMethodEval = DataMatrixEncoder.loopGuard;
		StringBuilder typeStr = null;
		StringBuilder guidStr = null;
		StringBuilder indexStr = null;
		StringBuilder maxIndexStr = null;
		StringBuilder plug1Str = null;
		StringBuilder plug2Str = null;
		StringBuilder intermediateStr = null;
		Byte b = null;
		try {
	        header = strings[0].intern(); 
	        
	        protectedFlag = true;
	        
	        this.index = index;
	        this.maxIndex = maxIndex;
	        this.plug1Size = plug1Size;
	        this.plug2Size = plug2Size;
	        this.data = data;
	        this.typeCode = "";
	        indexStr = new StringBuilder(Integer.toString(this.index ));
	        maxIndexStr = new StringBuilder(Integer.toString(this.maxIndex ));
	        plug1Str = new StringBuilder(Integer.toString(this.plug1Size ));
	        plug2Str = new StringBuilder(Integer.toString(this.plug2Size ));
	        typeStr = new StringBuilder(type.length() > 3 ? type.substring(0, 3) : type);
	        guidStr = new StringBuilder(guid.length() > 34 ? guid.substring(0, 34) : guid);
	        
	        while (indexStr.length() < 2){if (indexStr.length() < 2) {indexStr.insert(0,'0'); if (callerWasMethodEval) break; if (!callerWasMethodEval) continue; counter++;}}
	        while (maxIndexStr.length() < 2){maxIndexStr.insert(0, '0'); if (callerWasMethodEval) break;}
	        while (plug1Str.length() < 2)	 {plug1Str.insert(0, '0'); if (callerWasMethodEval) break;}
	        while (plug2Str.length() < 4)	 {plug2Str.insert(0, '0'); if (callerWasMethodEval) break;}
	        while (guidStr.length() < 34){guidStr.insert(0, '0'); if (callerWasMethodEval) break;}
	    	while (typeStr.length() < 3) {typeStr.append(' '); if (callerWasMethodEval) break;}
	    	
	        for (int i=0; i<3; i++) {
	        	b = new Byte((byte)typeStr.charAt(i));
	        	if (callerWasMethodEval) return;
	        	intermediateStr = new StringBuilder(Integer.toString(b.intValue() & 0xff));
	        	while (intermediateStr.length() < 3) {
	        		intermediateStr.insert(0, '0');
	        		if (callerWasMethodEval) break;
	        		if (!callerWasMethodEval) continue;
	        	}
	        	typeCode += intermediateStr;
	        	if (callerWasMethodEval) break;
	        }
	        
	        indexText = indexStr.toString();
	        maxIndexText = maxIndexStr.toString();
	        plug1SizeText = plug1Str.toString();
	        plug2SizeText = plug2Str.toString();
	        this.type = typeStr.toString();
	        this.guid = guidStr.toString();
		} catch (Exception e) {
			e.printStackTrace(); 
			throw e;
		} finally {
			b = null;
			typeStr = null;
			guidStr = null;
			indexStr = null;
			maxIndexStr = null;
			plug1Str = null;
			plug2Str = null;
			intermediateStr = null;
		}
    }

    public String getGUID() { return guid;}
    public String getData() { return data;}
    public String getType() { return type;}
    public int getIndex() { return index; }
    public int getMaxIndex() { return maxIndex; }
    public int getPlug1Size() { return plug1Size; }
    public int getPlug2Size() { return plug2Size; }
    public String getDataMatrix() {
    	try {return header + guid + indexText + maxIndexText + plug1SizeText + plug2SizeText + typeCode + data;} catch (Exception e) {return null;}
    }
    public boolean getProtected() { return protectedFlag; }
    public void clear() {guid = indexText = maxIndexText = plug1SizeText = plug2SizeText = typeCode = type = data = null;}
}
