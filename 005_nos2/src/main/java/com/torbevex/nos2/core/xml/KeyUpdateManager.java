/*
 * Wraps calls to a key-manager object in a challenge-response check and answers key-code requests
 * with small XML documents. Each exchange draws five random bytes as data and computes sig from
 * them with a 200-round 40-bit substitution-and-shift function keyed by keyGen. It hands data and
 * sig to the key manager, and keeps the answer only if the same function keyed by keyCheck,
 * applied to data, yields exactly the check array afterwards. checkCode validates a submitted code
 * this way. A valid code starts a Swing Timer whose listener repeats the update exchange and
 * writes an OK or KO response once a status is settled; an invalid code makes genCode attach a
 * fresh CODE and SN pair, and the response is written at once.
 */
package com.torbevex.nos2.core.xml;

import Key.Ki;

import com.torbevex.nos2.util.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.SecureRandom;

import javax.swing.Timer;

import org.jdom.Document;
import org.jdom.Element;

public class KeyUpdateManager
{
  /**
   * Holds the two fixed keys, the lookup tables and a random source. gensig makes a challenge and
   * its signature, and checksig tests a returned array. Callers pass the same data array to both,
   * so the check covers the challenge that was sent.
   */
  private class UserAgreement
  {
    /**
     * The key register steps after round 2 and then every third round, so 200 rounds step it 67
     * times: rounds 2, 5, 8 and so on up to 200.
     */
    private static final int ROUNDS = 200;
    
    /**
     * Key bytes used by gensig and checksig. digsig40Bit masks them to 0..255 in place on each
     * call and needs at least five entries.
     */
    private final short[] keyGen =  { 0, 0, 0, 0, 0 };
    private final short[] keyCheck = { 0, 0, 0, 0, 0 };
    
    /**
     * tableA to tableD have 32 entries because they are indexed by five-bit values, each built
     * from one bit of five state and key bytes. Only zero versus non-zero matters to the lookups.
     */
    private final byte[] tableA = 
    {
      1,0,1,0,0,0,1,1,0,0,1,1,0,1,0,1,
      1,0,1,0,1,1,0,0,0,1,0,1,1,1,0,0
    };
    
    private final byte[] tableB = 
    { 
      0,1,1,1,0,1,0,0,0,0,1,0,1,1,1,0,
      1,0,1,0,1,1,0,0,0,0,1,1,0,1,0,1
    };
    
    private final byte[] tableC = 
    { 
      1,0,0,0,1,0,1,1,1,1,0,1,0,0,0,1,
      1,0,1,1,1,0,0,0,0,0,0,1,1,1,0,1
    };
    
    private final byte[] tableD = 
    {
      0,1,0,1,1,0,1,0,1,1,0,0,1,1,0,0,
      0,0,1,1,0,0,1,1,0,1,0,1,1,0,1,0
    };
    
    /**
     * tableE has 16 entries and serves s12 and s14, which take only four bits. tableF maps each
     * four-bit t value to one bit, and tableG turns the four-bit t4 into a value 0..3.
     */
    private final byte[] tableE = {1,1,1,0,0,0,1,0,0,1,0,0,0,1,1,1};
    private final byte[] tableF = {0,1,0,0,1,1,1,0,0,1,1,1,0,0,1,0};
    private final byte[] tableG = {0,1,3,3,2,1,2,0,0,2,1,2,3,3,1,0};
    
    /**
     * Stays null if the SHA1PRNG instance cannot be obtained. gensig then throws on nextBytes,
     * catches the error and reports failure.
     */
    private SecureRandom m_oSecureRandom;
    
    public UserAgreement()
    {
      try
      {
        m_oSecureRandom = SecureRandom.getInstance("SHA1PRNG");
      }
      catch (Exception eCreateSecureRandom) {}
    }
    
    /**
     * Turns five data bytes and five key bytes into five output bytes over ROUNDS rounds, and
     * returns true on success. out is zeroed before the length check, so with fewer than five
     * entries it returns false with out all zero. Null arguments and any thrown error also give
     * false. Only the first five entries are read or written.
     */
    private boolean digsig40Bit(short[] data, short[] key, short[] out)
    {
      short in4;
      short in3;
      short in2;
      short in1;
      short in0;
      short round;
      short round_down;
      short subkey4;
      short subkey3;
      short subkey2;
      short subkey1;
      short subkey0;
      short temp;
      short i;
      short substitution;
      short bit_carry;
      boolean bEncoded;
      
      bEncoded = false;
      
      try
      {
        if ((data != null) && (key != null) && (out != null))
        {
          // Masking is done in place, so the caller's data and the key fields are changed. It
          // keeps every value in 0..255, so the right shifts below never bring in sign bits.
          for (i = 0; i < data.length; i++)
          {
            data[i] = (short)(0xFF & data[i]);
          }
          for (i = 0; i < key.length; i++)
          {
            key[i] = (short)(0xFF & key[i]);
          }
          for (i = 0; i < out.length; i++)
          {
            out[i] = 0;
          }
          if ((data.length >= 5) && (key.length >= 5) && (out.length >= 5))
          {
          
            // in0..in4 form a 40-bit state register with in0 as the lowest byte, and
            // subkey0..subkey4 form a 40-bit key register. Both are local copies, so data and key
            // keep only their masked values.
            in0 = data[0];
            in1 = data[1];
            in2 = data[2];
            in3 = data[3];
            in4 = data[4];
          
            subkey0 = key[0];
            subkey1 = key[1];
            subkey2 = key[2];
            subkey3 = key[3];
            subkey4 = key[4];
          
            // Starting at 2 makes the first key step come after round 2.
            round_down = 2;
          
            for (round = 1; round <= ROUNDS; round++)
            {
              short s0 = 0;
              short s1 = 0;
              short s2 = 0;
              short s3 = 0;
              
              short s4 = 0;
              short s5 = 0;
              short s6 = 0;
              short s7 = 0;
                
              short s8 = 0;
              short s9 = 0;
              short s10 = 0;
              short s11 = 0;
                
              short s12 = 0;
              short s13 = 0;
              short s14 = 0;
              short s15 = 0;
              
              // Bit 0 of each byte feeds s15 and s14. s15 takes in4, subkey4, in3, subkey3 and in2
              // from high to low, so bits 1,0,1,1,0 give 0x10|0x04|0x02 = 22. s14 gets only four
              // bits, which keeps it within tableE's 16 entries.
              if ((in4 & 0x01) == 0x01)
              {
                s15 |= 0x10;
              }
              if ((subkey4 & 0x01) == 0x01)
              {
                s15 |= 0x08;
              }
              if ((in3 & 0x01) == 0x01)
              {
                s15 |= 0x04;
              }
              if ((subkey3 & 0x01) == 0x01)
              {
                s15 |= 0x02;
              }
              if ((in2 & 0x01) == 0x01)
              {
                s15 |= 0x01;
              }
              if ((subkey2 & 0x01) == 0x01)
              {
                s14 |= 0x08;
              }
              if ((in1 & 0x01) == 0x01)
              {
                s14 |= 0x04;
              }
              if ((subkey1 & 0x01) == 0x01)
              {
                s14 |= 0x02;
              }
              if ((subkey0 & 0x01) == 0x01)
              {
                s14 |= 0x01;
              }
                
              // The same pattern repeats for every bit position: bit b of the bytes yields the odd
              // index s(15-2b) and the even index s(14-2b).
              if ((in4 & 0x02) == 0x02)
              {
                s13 |= 0x10;
              }
              if ((subkey4 & 0x02) == 0x02)
              {
                s13 |= 0x08;
              }
              if ((in3 & 0x02) == 0x02)
              {
                s13 |= 0x04;
              }
              if ((subkey3 & 0x02) == 0x02)
              {
                s13 |= 0x02;
              }
              if ((in2 & 0x02) == 0x02)
              {
                s13 |= 0x01;
              }
              if ((subkey2 & 0x02) == 0x02)
              {
                s12 |= 0x08;
              }
              if ((in1 & 0x02) == 0x02)
              {
                s12 |= 0x04;
              }
              if ((subkey1 & 0x02) == 0x02)
              {
                s12 |= 0x02;
              }
              if ((subkey0 & 0x02) == 0x02)
              {
                s12 |= 0x01;
              }
                
              if ((in4 & 0x04) == 0x04)
              {
                s11 |= 0x10;
              }
              if ((subkey4 & 0x04) == 0x04)
              {
                s11 |= 0x08;
              }
              if ((in3 & 0x04) == 0x04)
              {
                s11 |= 0x04;
              }
              if ((subkey3 & 0x04) == 0x04)
              {
                s11 |= 0x02;
              }
              if ((in2 & 0x04) == 0x04)
              {
                s11 |= 0x01;
              }
              // From bit 2 upward the even index uses five bits: subkey2 moves up to 0x10 and in0
              // is added at 0x02. So s10, s8 and down to s0 range over 0..31, like the odd ones.
              if ((subkey2 & 0x04) == 0x04)
              {
                s10 |= 0x10;
              }
              if ((in1 & 0x04) == 0x04)
              {
                s10 |= 0x08;
              }
              if ((subkey1 & 0x04) == 0x04)
              {
                s10 |= 0x04;
              }
              if ((in0 & 0x04) == 0x04)
              {
                s10 |= 0x02;
              }
              if ((subkey0 & 0x04) == 0x04)
              {
                s10 |= 0x01;
              }
                
              if ((in4 & 0x08) == 0x08)
              {
                s9 |= 0x10;
              }
              if ((subkey4 & 0x08) == 0x08)
              {
                s9 |= 0x08;
              }
              if ((in3 & 0x08) == 0x08)
              {
                s9 |= 0x04;
              }
              if ((subkey3 & 0x08) == 0x08)
              {
                s9 |= 0x02;
              }
                if ((in2 & 0x08) == 0x08)
              {
                s9 |= 0x01;
              }
              if ((subkey2 & 0x08) == 0x08)
              {
                s8 |= 0x10;
              }
              if ((in1 & 0x08) == 0x08)
              {
                s8 |= 0x08;
              }
              if ((subkey1 & 0x08) == 0x08)
              {
                s8 |= 0x04;
              }
              if ((in0 & 0x08) == 0x08)
              {
                s8 |= 0x02;
              }
              if ((subkey0 & 0x08) == 0x08)
              {
                s8 |= 0x01;
              }
                
              if ((in4 & 0x10) == 0x10)
              {
               s7 |= 0x10;
              }
              if ((subkey4 & 0x10) == 0x10)
              {
                s7 |= 0x08;
              }
              if ((in3 & 0x10) == 0x10)
              {
                s7 |= 0x04;
              }
              if ((subkey3 & 0x10) == 0x10)
              {
                s7 |= 0x02;
              }
              if ((in2 & 0x10) == 0x10)
              {
                s7 |= 0x01;
              }
              if ((subkey2 & 0x10) == 0x10)
              {
                s6 |= 0x10;
              }
              if ((in1 & 0x10) == 0x10)
              {
                s6 |= 0x08;
              }
              if ((subkey1 & 0x10) == 0x10)
              {
                s6 |= 0x04;
              }
              if ((in0 & 0x10) == 0x10)
              {
                s6 |= 0x02;
              }
              if ((subkey0 & 0x10) == 0x10)
              {
                s6 |= 0x01;
              }
                
              if ((in4 & 0x20) == 0x20)
              {
                s5 |= 0x10;
              }
              if ((subkey4 & 0x20) == 0x20)
              {
                s5 |= 0x08;
              }
              if ((in3 & 0x20) == 0x20)
              {
                s5 |= 0x04;
              }
              if ((subkey3 & 0x20) == 0x20)
              {
                s5 |= 0x02;
              }
              if ((in2 & 0x20) == 0x20)
              {
                s5 |= 0x01;
              }
              if ((subkey2 & 0x20) == 0x20)
              {
                s4 |= 0x10;
              }
              if ((in1 & 0x20) == 0x20)
              {
                s4 |= 0x08;
              }
              if ((subkey1 & 0x20) == 0x20)
              {
                s4 |= 0x04;
              }
              if ((in0 & 0x20) == 0x20)
              {
                s4 |= 0x02;
              }
              if ((subkey0 & 0x20) == 0x20)
              {
                s4 |= 0x01;
              }
                
              if ((in4 & 0x40) == 0x40)
              {
                s3 |= 0x10;
              }
              if ((subkey4 & 0x40) == 0x40)
              {
                s3 |= 0x08;
              }
              if ((in3 & 0x40) == 0x40)
              {
                s3 |= 0x04;
              }
              if ((subkey3 & 0x40) == 0x40)
              {
                s3 |= 0x02;
              }
              if ((in2 & 0x40) == 0x40)
              {
                s3 |= 0x01;
              }
              if ((subkey2 & 0x40) == 0x40)
              {
                s2 |= 0x10;
              }
              if ((in1 & 0x40) == 0x40)
              {
               s2 |= 0x08;
              }
              if ((subkey1 & 0x40) == 0x40)
              {
                s2 |= 0x04;
              }
              if ((in0 & 0x40) == 0x40)
              {
                s2 |= 0x02;
              }
              if ((subkey0 & 0x40) == 0x40)
              {
                s2 |= 0x01;
              }
                
              if ((in4 & 0x80) == 0x80)
              {
                s1 |= 0x10;
              }
              if ((subkey4 & 0x80) == 0x80)
              {
                s1 |= 0x08;
              }
              if ((in3 & 0x80) == 0x80)
              {
                s1 |= 0x04;
              }
              if ((subkey3 & 0x80) == 0x80)
              {
                s1 |= 0x02;
              }
              if ((in2 & 0x80) == 0x80)
              {
                s1 |= 0x01;
              }
              if ((subkey2 & 0x80) == 0x80)
              {
                s0 |= 0x10;
              }
              if ((in1 & 0x80) == 0x80)
              {
                s0 |= 0x08;
              }
              if ((subkey1 & 0x80) == 0x80)
              {
                s0 |= 0x04;
              }
              if ((in0 & 0x80) == 0x80)
              {
                s0 |= 0x02;
              }
              if ((subkey0 & 0x80) == 0x80)
              {
                s0 |= 0x01;
              }
                
              // Each group of four indices reduces to a four-bit t value through tableA to tableD,
              // with the first lookup setting 0x08. t3 uses tableE for its two four-bit indices,
              // s12 and s14.
              short t0 = 0;
              short t1 = 0;
              short t2 = 0;
              short t3 = 0;
              
              short t4 = 0;
              
              if (tableA[s0] != 0)
              {
                t0 |= 0x08;
              }
              if (tableB[s1] != 0)
              {
                t0 |= 0x04;
              }
              if (tableC[s2] != 0)
              {
                t0 |= 0x02;
              }
              if (tableD[s3] != 0)
              {
                t0 |= 0x01;
              }
              
              if (tableA[s4] != 0)
              {
                t1 |= 0x08;
              }
              if (tableB[s5] != 0)
              {
                t1 |= 0x04;
              }
              if (tableC[s6] != 0)
              {
                t1 |= 0x02;
              }
              if (tableD[s7] != 0)
              {
                t1 |= 0x01;
              }
              
              if (tableA[s8] != 0)
              {
                t2 |= 0x08;
              }
              if (tableB[s9] != 0)
              {
                t2 |= 0x04;
              }
              if (tableC[s10] != 0)
              {
                t2 |= 0x02;
              }
              if (tableD[s11] != 0)
              {
                t2 |= 0x01;
              }
              
              if (tableE[s12] != 0)
              {
                t3 |= 0x08;
              }
              if (tableB[s13] != 0)
              {
                t3 |= 0x04;
              }
              if (tableE[s14] != 0)
              {
                t3 |= 0x02;
              }
              if (tableD[s15] != 0)
              {
                t3 |= 0x01;
              }
              
              // t4 is built low bit first: tableF of t0 gives bit 0 and tableF of t3 gives bit 3.
              if (tableF[t0] != 0)
              {
                t4 |= 0x01;
              }
              if (tableF[t1] != 0)
              {
                t4 |= 0x02;
              }
              if (tableF[t2] != 0)
              {
                t4 |= 0x04;
              }
              if (tableF[t3] != 0)
              {
                t4 |= 0x08;
              }
              
              // The two-bit result is XORed with the two lowest state bits. The shift below pushes
              // those bits out, so the new top bits depend on the bits they replace.
              substitution = tableG[t4];
              substitution ^= (in0 & 0x03);
              
              // shifts the 40-bit state right by two bits, feeding in the substitution bits
              for (temp = 0; temp < 2; temp++)
              {            
                // Each pass moves every byte right one bit and carries the low bit of the next
                // byte into bit 7. With substitution 2 (binary 10), the first pass puts 0 into bit
                // 7 of in4 and the second pass puts 1 there, leaving bits 7 and 6 of in4 as 1 and
                // 0.
                in0 >>= 1;
                if ((in1 & 0x01) == 0x01)
                {
                  in0 |= 0x80;
                }
                
                in1 >>= 1;
                if ((in2 & 0x01) == 0x01)
                {
                  in1 |= 0x80;
                }
                
                in2 >>= 1;
                if ((in3 & 0x01) == 0x01)
                {
                  in2 |= 0x80;
                }
                
                in3 >>= 1;
                if ((in4 & 0x01) == 0x01)
                {
                  in3 |= 0x80;
                }
                
                in4 >>= 1;
                if ((substitution & 0x01) == 0x01)
                {
                  in4 |= 0x80;
                }
                
                substitution >>= 1;
              }
              
              // the key register rotates every third round
              round_down--;
              if (round_down <= 0)
              {
                round_down = 3;
                // The feedback bit is the XOR of bits 0, 2, 19 and 21 of the 40-bit key register,
                // read before the shift. It enters at bit 39.
                bit_carry = 0;
                
                if ((subkey0 & 0x01) != 0)  
                {
                  bit_carry ^= 1;
                }
             
                if ((subkey0 & 0x04) != 0)
                {
                  bit_carry ^= 1;
                }
              
                if ((subkey2 & 0x08) != 0)
                {
                  bit_carry ^= 1;
                }
              
                if ((subkey2 & 0x20) != 0)
                {
                  bit_carry ^= 1;
                }
              
                subkey0 >>= 1;
                if ((subkey1 & 0x01) == 0x01)
                {
                  subkey0 |= 0x80;
                }
                
                subkey1 >>= 1;
                if ((subkey2 & 0x01) == 0x01)
                {
                  subkey1 |= 0x80;
                }
                
                subkey2 >>= 1;
                if ((subkey3 & 0x01) == 0x01)
                {
                  subkey2 |= 0x80;
                }
                
                subkey3 >>= 1;
                if ((subkey4 & 0x01) == 0x01)
                {
                  subkey3 |= 0x80;
                }
                
                subkey4 >>= 1;
                if (bit_carry != 0)
                {
                  subkey4 |= 0x80;
                }              
              }
            }
          
            // Only the state register is returned. The stepped key is discarded, so each call
            // starts again from the key array.
            out[0] = in0;
            out[1] = in1;
            out[2] = in2;
            out[3] = in3;
            out[4] = in4;
            
            bEncoded = true;          
          }
        }
      }
      catch (Throwable eDigSig40Bit)
      {
        bEncoded = false;
      }
      
      return(bEncoded);
    }
    
    /**
     * Fills data[0..4] with fresh random bytes masked to 0..255 and writes their signature under
     * keyGen into out. Returns false if data or out is null, if data has fewer than five entries,
     * or if signing fails. data is overwritten even when signing then fails.
     */
    private boolean gensig(short[] data, short[] out)
    {
      boolean bEncoded;
      byte[] s;
      
      bEncoded = false;
      
      try
      {
        if ((data != null) && (out != null))
        {
          s = new byte[5];
          m_oSecureRandom.nextBytes(s);
          data[0] = (short)(0x0ff & s[0]);
          data[1] = (short)(0x0ff & s[1]);
          data[2] = (short)(0x0ff & s[2]);
          data[3] = (short)(0x0ff & s[3]);
          data[4] = (short)(0x0ff & s[4]);
          if (digsig40Bit(data,keyGen,out))
          {
            bEncoded = true;
          }
        }
      }
      catch (Throwable eGenSig)
      {
        bEncoded = false;
      }
      
      return(bEncoded);
    }
    
    /**
     * Recomputes the function on data under keyCheck into the local z and returns true only if all
     * five values equal out[0..4]. The loop stops at the first mismatch, so j reaches 5 only on a
     * full match. An out shorter than five throws inside the loop and gives false. digsig40Bit
     * also masks data in place.
     */
    private boolean checksig(short[] data, short[] out)
    {
      boolean bEncoded;
      short[] z;
      int j;
      
      bEncoded = false;
      z = null;
      
      try
      {
        if ((data != null) && (out != null))
        {
          z = new short[5];
          if (digsig40Bit(data,keyCheck,z))
          {
            for (j = 0; (j < z.length) && (out[j] == z[j]); j++) {}
            if (j >= z.length)
            {
              bEncoded = true;
            }
          }
        }
      }
      catch (Throwable eCheckSig)
      {
        z = null;
        bEncoded = false;
      }
      finally
      {
        z = null;
      }
      
      return(bEncoded);
    }
  }
  
  /**
   * Timer listener that runs the key-update exchange after checkCode accepts a code. Each tick
   * runs one exchange while iStatus is 0. Once the status is positive or negative a response is
   * written, and later ticks do nothing until reset sets the status back to 0.
   */
  class KeyCodeControllerTask implements ActionListener
  {
    /**
     * 0 means pending, the value from the key manager otherwise, and -1 when that answer fails
     * checksig.
     */
    int iStatus;
    /**
     * Challenge, signature and check buffers reused across ticks; gensig refills data and sig on
     * each exchange.
     */
    short[] data;
    short[] sig;
    short[] check;
    KeyUpdateManager.UserAgreement agreement;
    String m_sFilename;
    XMLUtilities m_oUtil;
    String m_sOutFolderName;
    
    public KeyCodeControllerTask()
    {
      super();
      
      try
      {
        iStatus = 0;
        data = new short[5];
        sig = new short[5];
        check = new short[5];
        agreement = new KeyUpdateManager.UserAgreement();
      }
      catch (Exception eKeyCodeControllerTask) {}
    }
    
    /**
     * Called by checkCode just before the timer starts. It stores where the response is written
     * and clears the status, so the next tick runs a new exchange.
     */
    public void reset (XMLUtilities oUtil, String sFilename, String sOutFolderName)
    {
      iStatus = 0;
      
      m_oUtil = oUtil;
      m_sFilename = sFilename;
      m_sOutFolderName = sOutFolderName;
    }
    
    public void actionPerformed(ActionEvent oActionEvent)
    {
      Element oRootElement;
      Element oResultElement;
      Document oOutputDocument;
      
      oOutputDocument = null;
      oRootElement = null;
      oResultElement = null;
      
      try
      {
        if (iStatus == 0)
        {
          // If gensig fails, the status stays 0 and the exchange is tried again on the next tick.
          if (agreement.gensig(data,sig))
          {
            // m_oKeyManager is the enclosing KeyUpdateManager's field. The status it returns is
            // kept only if checksig then accepts check against the same data.
            iStatus = m_oKeyManager.f(data, sig, check);  
            
            if (! agreement.checksig(data, check))
            {
              iStatus = -1;
            }
          }
          
          // A status of 0 writes nothing and leaves the task pending for the next tick.
          if (iStatus > 0)
          { 
            oRootElement = new Element("NOS2_WEB_RESPONSE");
            oResultElement = new Element("RESULT");
            oResultElement.setText("KEY_CODE_UPDATE_OK");
            oRootElement.setContent(oResultElement);
            oOutputDocument = new Document(oRootElement);
          }
          else if (iStatus < 0)
          {
            oRootElement = new Element("NOS2_WEB_RESPONSE");
            oResultElement = new Element("RESULT");
            oResultElement.setText("KEY_CODE_UPDATE_KO");
            oRootElement.setContent(oResultElement);
            oOutputDocument = new Document(oRootElement);
          }
          
          if (oOutputDocument != null)
          {
            m_oUtil.makeResponse(oOutputDocument,m_sFilename,m_sOutFolderName);
          }
        }
      }
      catch (Throwable eActionPerformed) {}
    }
  }
  
  /**
   * Key manager used for every exchange, including those run by the inner task.
   */
  private Ki m_oKeyManager;
  
  private Timer m_oKeyCodeControllerTimer;
  private KeyCodeControllerTask m_oKeyCodeControllerTask;
  
  private Logger m_oLogger;
  
  public KeyUpdateManager(Ki oKeyManager, Logger oLogger)
  {
    m_oKeyManager = oKeyManager;
    
    m_oLogger = new Logger("KeyUpdateManager",oLogger);
    
    m_oKeyCodeControllerTask = new KeyUpdateManager.KeyCodeControllerTask();
    // The timer is created stopped with a 2000 ms delay and is started only by checkCode on a
    // valid code. Swing timers fire on the event dispatch thread and repeat by default.
    m_oKeyCodeControllerTimer = new Timer(2000,m_oKeyCodeControllerTask);
  }

  /**
   * Runs two separate exchanges: the first obtains license info, and the second gets a code built
   * from sLicenseInfo[1] and sLicenseInfo[0]. Each answer is dropped if checksig fails. CODE and
   * SN children are added to oResultElement only when both succeed. Otherwise, or on a swallowed
   * exception such as license info with fewer than two entries, nothing is added.
   */
  public void genCode(Element oResultElement)
  {
    String sCode;
    String[] sLicenseInfo;
    short[] data;
    short[] sig;
    short[] check;
    UserAgreement oUserAgreement;
    
    sLicenseInfo = null;
    sCode = null;

    data = null;
    sig = null;
    check = null;
    oUserAgreement = null;
    
    try
    {
      data = new short[5];
      sig = new short[5];
      check = new short[5];
      oUserAgreement = new UserAgreement();
  
      if (oUserAgreement.gensig(data, sig))
      {
        sLicenseInfo = m_oKeyManager.b(data, sig, check);
        if (! oUserAgreement.checksig(data,check))
        {
          sLicenseInfo = null;
        }
      }
      
      // genera il codice
      if (sLicenseInfo != null)
      {          // sLicenseInfo[0] = Seriale
        // Fresh random data and signature for the second exchange, so its check is tested against
        // this challenge rather than the first one.
        if (oUserAgreement.gensig(data, sig))
        {
          sCode = m_oKeyManager.d(sLicenseInfo[1],sLicenseInfo[0], data,sig,check);         
          if (! oUserAgreement.checksig(data,check))
          {
            sCode = null;
          }
        }
      }
      
      if ((sLicenseInfo != null) && (sCode != null))
      {
        Element oCodeElement;
        Element oSNElement;
        
        oCodeElement = new Element("CODE");
        oCodeElement.setText(sCode);
        oSNElement = new Element("SN");
        oSNElement.setText(sLicenseInfo[0]);
        oResultElement.addContent(oCodeElement);
        oResultElement.addContent(oSNElement);
      }
    }
    catch (Throwable eGenCode)
    {
      sLicenseInfo = null;
      sCode = null;
    }
    finally
    {
      data = null;
      sig = null;
      check = null;
      oUserAgreement = null;
      sLicenseInfo = null;
      sCode = null;
    }
  }
  
  //verifica il codice: se valido avvia l'aggiornamento dei codici, altrimenti ne genera uno nuovo
  public boolean checkCode(String sCode, Element oOutputRootElement, XMLUtilities oUtil, String sFilename, String sOutFolderName)
  {
    // Returns true only when sCode is null; then no response is written and the timer is
    // untouched. For any non-null code it returns false, whether or not the code was accepted.
    boolean isError; 
    short[] data;
    short[] sig;
    short[] check;
    UserAgreement agreement;
    boolean bCheck;
    
    isError = false;
    bCheck = false;
    
    data = null;
    sig = null;
    check = null;
    agreement = null;

    try
    {
      if (sCode != null)
      {
        //verifica il codice
        data = new short[5];
        sig = new short[5];
        check = new short[5];
        agreement = new KeyUpdateManager.UserAgreement();
  
        if (agreement.gensig(data, sig))
        {
          // The code is upper-cased before validation, so codes that differ only in letter case
          // lead to the same call. The result counts only if checksig confirms check against data.
          bCheck = m_oKeyManager.e(sCode.toUpperCase(),data, sig, check);
          if (! agreement.checksig(data,check))
          {
            bCheck = false;
          }
        }
      }
    }
    catch (Throwable eGenCode)
    {
      bCheck = false;
    }
    finally
    {
      // The outcome is handled in finally, so a validation that threw still takes the genCode path
      // with bCheck false. An accepted code leaves the response to the timer task; a rejected one
      // writes the regenerated CODE and SN at once.
      if (sCode != null)
      {
        // Exceptions here, including any from makeResponse, are swallowed and do not change the
        // return value.
        try
        {
          if (bCheck)
          {
            // reset comes before start, so the first tick sees status 0 and the new filename and
            // folder.
            m_oKeyCodeControllerTask.reset(oUtil,sFilename,sOutFolderName); 
            m_oKeyCodeControllerTimer.start(); 
          }
          else 
          {
            genCode(oOutputRootElement);
            Document oOutputDocument = new Document(oOutputRootElement);
            oUtil.makeResponse(oOutputDocument,sFilename,sOutFolderName);
          }
        }
        catch (Throwable eGenCodeFinally) {}
      }
      else
      {
        isError = true;
      }
      data = null;
      sig = null;
      check = null;
      agreement = null;
    }
    
    return(isError);
  }
}
