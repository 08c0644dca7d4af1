/*
 * Byte-level scrambling helpers, with encrypt and decrypt used by JMSDatalink1. encrypt XORs each
 * byte with the key and then rotates its 8 bits left by 3; decrypt rotates right by 3 and XORs
 * again, so it undoes encrypt for the same key, which genKey derives from a port number. The array
 * methods do nothing unless both arrays hold iLength bytes past their offsets, and they swallow
 * exceptions. crypt() XORs bytes with a value built by three shift registers.
 */
package com.torbevex.nos2.jms;

//=========================================================================
//-- Class TorbevexCrypt
//=========================================================================
public class TorbevexCrypt
{
    /**
     * Feedback and rotate masks used only by the registers in the private crypt(byte).
     */
    private static final long m_Mask_A   = 0X80000062;
    private static final long m_Mask_B   = 0X40000020;
    private static final long m_Mask_C   = 0X10000002;
    
    private static final long m_Rot0_A   = 0X7FFFFFFF;
    private static final long m_Rot0_B   = 0X3FFFFFFF;
    private static final long m_Rot0_C   = 0XFFFFFFF;
    
    private static final long m_Rot1_A   = 0X80000000;
    private static final long m_Rot1_B   = 0XC0000000;
    private static final long m_Rot1_C   = 0XF0000000;  
       
    
    //=====================================================================
    public TorbevexCrypt()
    {
    }
    

    //=====================================================================
    public static void encrypt(byte[] pSrc, int iSrcOffset, byte[] pDst, int iDstOffset, int iLength, int iKey)
    {
    	try
    	{
		   	if(pSrc != null && pDst != null)
		    	if( (pSrc.length - iSrcOffset) >= iLength && (pDst.length - iDstOffset) >= iLength )
		    		for(int iPosition=0; iPosition < iLength; iPosition++)
		    		{
		    		    // Example with key 0x10: 0x41 ^ 0x10 = 0x51, and a shift left by 3 gives
		    		    // 0x288; the low byte 0x88 ORed with bits 8-10 moved down (0x02) gives
		    		    // 0x8A, a 3-bit left rotation of 0x51.
		    		    int iVal = (pSrc[iPosition + iSrcOffset] ^ iKey);
		    		    iVal <<= 3;
		    		    pDst[iPosition + iDstOffset] = (byte)((iVal & 0XFF) | ((iVal & 0X700) >> 8));
		    		}
    	}
    	catch(Exception e) {}
    }
    

    //=====================================================================
    public static void decrypt(byte[] pSrc, int iSrcOffset, byte[] pDst, int iDstOffset, int iLength, int iKey)
    {
    	try
    	{
		   	if(pSrc != null && pDst != null)
		    	if( (pSrc.length - iSrcOffset) >= iLength && (pDst.length - iDstOffset) >= iLength )
		    		for(int iPosition=0; iPosition < iLength; iPosition++)
		    		{
		    		    int iVal = pSrc[iPosition + iSrcOffset];
		    		    // Rotates the byte right by 3, undoing encrypt's rotation: 0x8A gives
		    		    // 0x51, and XOR with 0x10 restores 0x41; the masks also drop the sign
		    		    // extension of negative bytes.
		    		    iVal = ((iVal & 0X7) << 5) | ((iVal & 0XF8) >> 3);
		    		    pDst[iPosition + iDstOffset] = (byte)(iVal ^ iKey);
		    		}
    	}
    	catch(Exception e) {}
    }    
    
    
    //=====================================================================
    public static String decrypt(byte[] pSrc, int iSrcOffset, int iLength, int iKey)
    {
		try
		{
			// Decodes the result as UTF-8; null comes back only if an exception escapes, and if
			// decrypt's length check fails the zero-filled array is decoded instead.
			byte[] pDst = new byte[iLength];
			decrypt(pSrc, iSrcOffset, pDst, 0, iLength, iKey);
			return new String(pDst, "UTF-8");
		}
		catch(Exception e) {};

		return null;
    }

    
    //=====================================================================
    public static int genKey(int port)
    {
    	// Uses the low byte of the port unless it is 0 or 0xFF, and otherwise the next byte: 5000
    	// (0x1388) gives 0x88, 0x12FF gives 0x12, and 256 gives 1.
    	int  key0 = (port & 0XFF);
    	int  key1 = (port & 0XFF00) >> 8;
    	    	
    	if(key0 != 0XFF && key0 != 0)
    		return key0;
    	else
    		return key1;
    }
    
    	
    //=====================================================================
    private static byte crypt(byte cMessage)
    {
       	// The three registers restart from the same seeds on each call, so the 8-bit value built
       	// in the loop is the same for every byte; at each step register A's low bit decides
       	// whether B or C advances, and the output bit is the XOR of their latest outputs.
       	int 	iCounter  =  0;
       	long 	lReturn   =  0;
       	long 	lCrypto = 0, 
       	        lLFSR_A = 0X13579BDF, lLFSR_B = 0X2468ACE0, lLFSR_C = 0XFDB97531;

       	long 	lOut_B = (lLFSR_B & 0X01);
       	long 	lOut_C = (lLFSR_C & 0X01);               
		for(iCounter = 0; iCounter < 8; iCounter++)
		{	
		  	if((lLFSR_A & 0X01) > 0)
		  	{
		  		lLFSR_A = ((lLFSR_A ^ (m_Mask_A >> 1)) | m_Rot1_A);
			  	if((lLFSR_B & 0X01) > 0)
			  	{
			     	lLFSR_B = ((lLFSR_B ^ (m_Mask_B >> 1)) | m_Rot1_B);	
			      	lOut_B  = 0X01;     	
			  	}
			  	else
				{
			     	lLFSR_B = ((lLFSR_B >> 1) & m_Rot0_B);	
			     	lOut_B  = 0X0;
				}
		  	}
		  	else
		  	{  		
		   		lLFSR_A = ((lLFSR_A >> 1) & m_Rot0_A);		
			  	if((lLFSR_C & 0X01) > 0)
			  	{
			     	lLFSR_C = ((lLFSR_C ^ (m_Mask_C >> 1)) | m_Rot1_C);	
			     	lOut_C  = 0X1;
			  	}
			  	else
			  	{
			     	lLFSR_C = ((lLFSR_C >> 1) & m_Rot0_C);	
			     	lOut_C  = 0X0;  	
		  		}				
		  	}
		  	lCrypto = (( lCrypto << 1) | (lOut_B ^ lOut_C));		
		 }
		 lCrypto = (cMessage ^ lCrypto);
		 return (byte)lCrypto;
	}
	
//=====================================================================
    public static void crypt(byte[] pSrc, int iSrcOffset, byte[] pDst, int iDstOffset, int iLength)
    {
    	try
    	{
		   	if(pSrc != null && pDst != null)
		    	if( (pSrc.length - iSrcOffset) >= iLength && (pDst.length - iDstOffset) >= iLength )
		    		for(int iPosition=0; iPosition < iLength; iPosition++)
		    		{
		    		    // Bytes are processed one by one, each read before it is written, so
		    		    // source and destination may be the same array at the same offset.
		    		    pDst[iPosition + iDstOffset] = crypt(pSrc[iPosition + iSrcOffset]);
		    		}
    	}
    	catch(Exception e) {}
    }
    
    
    //=====================================================================
    
}
//-- EOF
