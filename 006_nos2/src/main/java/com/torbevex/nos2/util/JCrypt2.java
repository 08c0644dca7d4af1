package com.torbevex.nos2.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import java.util.Base64;

/**
 * JCrypt utility
 *
 */
public class JCrypt2 {
  
        private DESKeySpec keySpec; 
        private SecretKeyFactory keyFactory;
        private SecretKey key;

        /**
         * The encoder writes no line breaks. The MIME decoder skips line separators and other
         * non-base64 characters, so wrapped input also decodes.
         */
        Base64.Encoder base64encoder = Base64.getEncoder();
		Base64.Decoder base64decoder = Base64.getMimeDecoder();
		
     public JCrypt2() throws Exception{
       try{  
    	    	// DESKeySpec uses the first 8 bytes of the key material and throws
    	    	// InvalidKeyException if fewer are given.
    	    	keySpec = new DESKeySpec("PLACEHOLDER_KEY".getBytes("UTF8"));
    	        keyFactory = SecretKeyFactory.getInstance("DES");
    	        key = keyFactory.generateSecret(keySpec);
       }catch (Exception e){
               throw e;
        }
     }   
     
     /**
      * Decrypt a string
      * @param sEncryptedString String String to be decrypted
      * @return String String dectypted
      * @throws Exception
      */
     public String decrypt(String sEncryptedString) throws Exception
	{
		String sDecryptedString = "";
		byte[] encrypedPwdBytes = null;
		Cipher cipher = null;
	 
		try 
		{
		 encrypedPwdBytes = base64decoder.decode(sEncryptedString);
		 // Plain "DES" takes the provider's default mode and padding, so the encrypting and
		 // decrypting sides must use the same provider.
		 cipher = Cipher.getInstance("DES"); // cipher is not thread safe
		 cipher.init(Cipher.DECRYPT_MODE, key);
		 byte[] plainTextPwdBytes =  cipher.doFinal(encrypedPwdBytes);
		 // UTF-8 here matches the UTF8 bytes used in encrypt, so a round trip returns the original
		 // text.
		 sDecryptedString = new String(plainTextPwdBytes, "UTF-8");
		 
		}catch (Exception e){
				throw e;
		}
		return sDecryptedString;
	}	 
	
	/**
	 * Encrypt a string
	 * @param sStringToEncrypt String String to be encrypted
	 * @return String String encrypted
	 * @throws Exception
	 */
	public String encrypt(String sStringToEncrypt) throws Exception
	{
		String sEncrypedString = "";
		byte[] cleartext = null;
		Cipher cipher = null;

		try {
			 cleartext = sStringToEncrypt.getBytes("UTF8");
		     // A new Cipher per call keeps the key the only state shared between calls.
		     cipher = Cipher.getInstance("DES"); // cipher is not thread safe
		     cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
		     // With block padding, the ciphertext is a multiple of 8 bytes before base64 encoding.
		     sEncrypedString = base64encoder.encodeToString(cipher.doFinal(cleartext));
		} catch (Exception e) {
			throw e;
		}
		return sEncrypedString;
	}
}
