package com.torbevex.nos2.core.xml;

import Key.Ki;
import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.config.ActiveModules;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.updater.Updater;
import com.torbevex.nos2.util.Logger;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

// Builds XML response rows for update status and update requests, checks module permissions,
// and obtains license information through a signature exchange carried out by a nested helper class.
public class WebRequest
{

  private NOS2Configuration m_oNOS2Configuration = null;
  private Updater m_oUpdater = null;
  private ActiveModules m_oActiveModules = null;
  private Ki m_oKeyManager;
  private Logger m_oLogger = null;

  /**
   * Get update status as STATUS and STATUS_ID rows.
   * Possible status texts: UNABLE_TO_CONNECT, CONNECTION_REFUSED, CONNECTION_DROPPED,
   * UPDATE_NOT_ENABLED, UPDATE_NOT_AVAILABLE, UPDATE_NOT_DOWNLOADED, UPDATE_NOT_INSTALLED,
   * UPDATE_READY (all translated and upper-cased), or OK
   */
  private List getUpdatesStatus(String sLang)
  {
    ArrayList oRowlist = new ArrayList();
    Nos2Bundle oBundle = new Nos2Bundle(sLang, "neuralRB");

    try
      {
        File oUpdateDir = new File(m_oNOS2Configuration.getUpdatesFolder());
        if (oUpdateDir.exists())
          {//if the updates folder exists => update ready for install
            oRowlist.add(new Element("STATUS").setText(oBundle.get("UPDATE_READY")));
            oRowlist.add(new Element("STATUS_ID").setText(String.valueOf("UPDATE_READY")));
          }
        else
          {
            int iUpdateResult = m_oUpdater.checkUpdatesStatus();
            String sResult = "";
            switch (iUpdateResult)
            {
            case 33:
                sResult = oBundle.get("UPDATE_NOT_AVAILABLE");
                break;
            case 34:
                sResult = oBundle.get("UPDATE_NOT_DOWNLOADED");
                break;
            case 36:
                sResult = oBundle.get("UPDATE_READY");
                break;
            case 35:
                sResult = oBundle.get("UPDATE_NOT_INSTALLED");
                break;
            case 16:
                sResult = oBundle.get("UNABLE_TO_CONNECT");
                break;
            case 32:  //Update not enabled
                sResult = oBundle.get("UPDATE_NOT_ENABLED");
            break;
            case 17:
                sResult = oBundle.get("CONNECTION_REFUSED");
            break;
            case 18:
                sResult = oBundle.get("CONNECTION_DROPPED");
            break;
            default:
                sResult = "OK";
            break;
            }
            if (!sResult.equals(""))
              sResult = sResult.toUpperCase();
            oRowlist.add(new Element("STATUS").setText(sResult));
            oRowlist.add(new Element("STATUS_ID").setText(String.valueOf(iUpdateResult)));
          }
      }
    catch (Exception e)
      {
        if (m_oLogger != null)
          m_oLogger.LogThrown("Error in getUpdatesStatus ",e);
        else
          e.printStackTrace();
      }
    return oRowlist;
  }

  /**
   * Get update request
   * Return a REQUEST row with the updater's request, or FALSE on error
   */
  private List getUpdatesRequest()
  {
    ArrayList oRowlist = new ArrayList();
    try
      {
        String sUpdateResult = m_oUpdater.getUpdatesRequest();
        oRowlist.add(new Element("REQUEST").setText(sUpdateResult));
      }
    catch (Exception e)
      {
        if (m_oLogger != null)
          m_oLogger.LogThrown("Error in getUpdatesRequst ",e);
        else
          e.printStackTrace();
        oRowlist.add(new Element("REQUEST").setText("FALSE"));
      }
    return oRowlist;
  }

  /**
   * checked i permessi del modulo
   */
  private boolean checkPermission(String sModule)
  {
    boolean canExecute = false;
    try
      {
        canExecute = m_oActiveModules.checkIfModuleIsActive(sModule);
      }
    catch(Exception ex)
      {
        if (m_oLogger != null)
          m_oLogger.LogThrown("Error during checkPermission ",ex);
        else
          ex.printStackTrace();
      }
    return canExecute;
  }

  // Sends a random signed challenge to the key manager and accepts its answer only if the
  // returned signature verifies; null otherwise.
  private String[] getLicenseInfo()
  {
    String sLicenseInfo[] = null;
    short x[] = null;
    short yGen[] = null;
    short yCheck[] = null;
    UserAgreement oUserAgreement = null;
    
    try
    {
    
      x = new short[5];
      yGen = new short[5];
      yCheck = new short[5];
    
      oUserAgreement = new UserAgreement();
    
      if (oUserAgreement.gensig(x, yGen)) 
        {
          sLicenseInfo = m_oKeyManager.readLicenseInfo(x, yGen, yCheck);
          if (!oUserAgreement.checksig(x, yCheck))
            sLicenseInfo = null;
        }
    }
    catch (Throwable e) 
    {
      sLicenseInfo = null;
      x = null;
      yGen = null;
      yCheck = null;
      oUserAgreement = null;
    }
    finally
    {
      x = null;
      yGen = null;
      yCheck = null;
      oUserAgreement = null;
    }
    
    return sLicenseInfo;
  }
  
  private class UserAgreement
  {
    private final int ROUNDS = 200;

    private final short signKey1[] = { (short)0x00, (short)0x00, (short)0x00, (short)0x00, (short)0x00 };
    private final short signKey2[] = { (short)0x00, (short)0x00, (short)0x00, (short)0x00, (short)0x00 };

    private final byte boxA[] = {
      1, 0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1,
      1, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1, 1, 0, 0
    }; 
    private final byte boxB[] = {
      0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 0, 1, 1, 1, 0,
      1, 0, 1, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 1
    };
    private final byte boxC[] = {
      1, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1,
      1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1
    };
    private final byte boxD[] = {
      0, 1, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0,
      0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 0, 1, 0
    };

    private final byte boxE[] = {
          1, 1, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 1, 1
    };
    private final byte boxF[] = {
          0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0
    };

    private final byte carryTable[] = { 
      0x0 , 0x1 , 0x3 , 0x3 , 
      0x2 , 0x1 , 0x2 , 0x0 , 
      0x0 , 0x2 , 0x1 , 0x2 , 
      0x3 , 0x3 , 0x1 , 0x0 
    };

    private SecureRandom m_oSecureRandom;

    public UserAgreement()
    {
      try
      {
          // explicitly request for SHA1PRNG
		m_oSecureRandom = SecureRandom.getInstance("SHA1PRNG"); 
      }
      catch (Exception e)
      {
        if (m_oLogger != null)
          m_oLogger.LogThrown("Error: ",e);
        else
          e.printStackTrace();
      }
    }

    private boolean digsig40Bit(short x[], short k[], short y[])
    {
      boolean bEncoded = false;
      short x0, x1, x2, x3, x4;
      short k0, k1, k2, k3, k4;
      short d15, d14, d13, d12, d11, d10, d9, d8;
      short d7, d6, d5, d4, d3, d2, d1, d0;
      short a3, a2, a1, a0, b;
      short carry;
      short i, j;
      short count;

      try
      {
        if ((x != null) && (k != null) && (y != null))
        {
          for (i=0; i<x.length; i++)
            x[i] &= (short)0xff;
          for (i=0; i<k.length; i++)
            k[i] &= (short)0xff;
          for (i=0; i<y.length; i++)
            y[i] = 0;

          if ((x.length>=5) && (k.length>=5) && (y.length>=5))
          {
            x0 = x[0];
            x1 = x[1];
            x2 = x[2];
            x3 = x[3];
            x4 = x[4];

            k0 = k[0];
            k1 = k[1];
            k2 = k[2];
            k3 = k[3];
            k4 = k[4];

            count = 2;

            for (i=1; i<=ROUNDS; i++)
            {
              b = a0 = a1 = a2 = a3 = d15 = d14 = d13 = d12 = 
                  d11 = d10 = d9 = d8 = d7 = d6 = d5 = d4 = d3 = 
                  d2 = d1 = d0 = 0;

              //=============== Calculate fi: round function

              if ((x4 & 0x1) == 1) d15 |= 0x10;
              if ((k4 & 0x1) == 1) d15 |= 0x08;
              if ((x3 & 0x1) == 1) d15 |= 0x04;
              if ((k3 & 0x1) == 1) d15 |= 0x02;
              if ((x2 & 0x1) == 1) d15 |= 0x01;

              if ((k2 & 0x1) == 1) d14 |= 0x08;
              if ((x1 & 0x1) == 1) d14 |= 0x04;
              if ((k1 & 0x1) == 1) d14 |= 0x02;
              if ((k0 & 0x1) == 1) d14 |= 0x01;

              if ((x4 & 0x2) == 0x2) d13 |= 0x10;
              if ((k4 & 0x2) == 0x2) d13 |= 0x08;
              if ((x3 & 0x2) == 0x2) d13 |= 0x04;
              if ((k3 & 0x2) == 0x2) d13 |= 0x02;
              if ((x2 & 0x2) == 0x2) d13 |= 0x01;

              if ((k2 & 0x2) == 0x2) d12 |= 0x08;
              if ((x1 & 0x2) == 0x2) d12 |= 0x04;
              if ((k1 & 0x2) == 0x2) d12 |= 0x02;
              if ((k0 & 0x2) == 0x2) d12 |= 0x01;

              if ((x4 & 0x4) == 0x4) d11 |= 0x10;
              if ((k4 & 0x4) == 0x4) d11 |= 0x08;
              if ((x3 & 0x4) == 0x4) d11 |= 0x04;
              if ((k3 & 0x4) == 0x4) d11 |= 0x02;
              if ((x2 & 0x4) == 0x4) d11 |= 0x01;

              if ((k2 & 0x4) == 0x4) d10 |= 0x10;
              if ((x1 & 0x4) == 0x4) d10 |= 0x08;
              if ((k1 & 0x4) == 0x4) d10 |= 0x04;
              if ((x0 & 0x4) == 0x4) d10 |= 0x02;
              if ((k0 & 0x4) == 0x4) d10 |= 0x01;

              if ((x4 & 0x8) == 0x8) d9 |= 0x10;
              if ((k4 & 0x8) == 0x8) d9 |= 0x08;
              if ((x3 & 0x8) == 0x8) d9 |= 0x04;
              if ((k3 & 0x8) == 0x8) d9 |= 0x02;
              if ((x2 & 0x8) == 0x8) d9 |= 0x01;

              if ((k2 & 0x8) == 0x8) d8 |= 0x10;
              if ((x1 & 0x8) == 0x8) d8 |= 0x08;
              if ((k1 & 0x8) == 0x8) d8 |= 0x04;
              if ((x0 & 0x8) == 0x8) d8 |= 0x02;
              if ((k0 & 0x8) == 0x8) d8 |= 0x01;

              if ((x4 & 0x10) == 0x10) d7 |= 0x10;
              if ((k4 & 0x10) == 0x10) d7 |= 0x08;
              if ((x3 & 0x10) == 0x10) d7 |= 0x04;
              if ((k3 & 0x10) == 0x10) d7 |= 0x02;
              if ((x2 & 0x10) == 0x10) d7 |= 0x01;

              if ((k2 & 0x10) == 0x10) d6 |= 0x10;
              if ((x1 & 0x10) == 0x10) d6 |= 0x08;
              if ((k1 & 0x10) == 0x10) d6 |= 0x04;
              if ((x0 & 0x10) == 0x10) d6 |= 0x02;
              if ((k0 & 0x10) == 0x10) d6 |= 0x01;

              if ((x4 & 0x20) == 0x20) d5 |= 0x10;
              if ((k4 & 0x20) == 0x20) d5 |= 0x08;
              if ((x3 & 0x20) == 0x20) d5 |= 0x04;
              if ((k3 & 0x20) == 0x20) d5 |= 0x02;
              if ((x2 & 0x20) == 0x20) d5 |= 0x01;

              if ((k2 & 0x20) == 0x20) d4 |= 0x10;
              if ((x1 & 0x20) == 0x20) d4 |= 0x08;
              if ((k1 & 0x20) == 0x20) d4 |= 0x04;
              if ((x0 & 0x20) == 0x20) d4 |= 0x02;
              if ((k0 & 0x20) == 0x20) d4 |= 0x01;

              if ((x4 & 0x40) == 0x40) d3 |= 0x10;
              if ((k4 & 0x40) == 0x40) d3 |= 0x08;
              if ((x3 & 0x40) == 0x40) d3 |= 0x04;
              if ((k3 & 0x40) == 0x40) d3 |= 0x02;
              if ((x2 & 0x40) == 0x40) d3 |= 0x01;

              if ((k2 & 0x40) == 0x40) d2 |= 0x10;
              if ((x1 & 0x40) == 0x40) d2 |= 0x08;
              if ((k1 & 0x40) == 0x40) d2 |= 0x04;
              if ((x0 & 0x40) == 0x40) d2 |= 0x02;
              if ((k0 & 0x40) == 0x40) d2 |= 0x01;

              if ((x4 & 0x80) == 0x80) d1 |= 0x10;
              if ((k4 & 0x80) == 0x80) d1 |= 0x08;
              if ((x3 & 0x80) == 0x80) d1 |= 0x04;
              if ((k3 & 0x80) == 0x80) d1 |= 0x02;
              if ((x2 & 0x80) == 0x80) d1 |= 0x01;

              if ((k2 & 0x80) == 0x80) d0 |= 0x10;
              if ((x1 & 0x80) == 0x80) d0 |= 0x08;
              if ((k1 & 0x80) == 0x80) d0 |= 0x04;
              if ((x0 & 0x80) == 0x80) d0 |= 0x02;
              if ((k0 & 0x80) == 0x80) d0 |= 0x01;

              if (boxA[d0] != 0) a0 |= 0x08;
              if (boxB[d1] != 0) a0 |= 0x04;
              if (boxC[d2] != 0) a0 |= 0x02;
              if (boxD[d3] != 0) a0 |= 0x01;

              if (boxA[d4] != 0) a1 |= 0x08;
              if (boxB[d5] != 0) a1 |= 0x04;
              if (boxC[d6] != 0) a1 |= 0x02;
              if (boxD[d7] != 0) a1 |= 0x01;

              if (boxA[d8] != 0) a2 |= 0x08;
              if (boxB[d9] != 0) a2 |= 0x04;
              if (boxC[d10] != 0) a2 |= 0x02;
              if (boxD[d11] != 0) a2 |= 0x01;

              if (boxE[d12] != 0) a3 |= 0x08;
              if (boxB[d13] != 0) a3 |= 0x04;
              if (boxE[d14] != 0) a3 |= 0x02;
              if (boxD[d15] != 0) a3 |= 0x01;

              if (boxF[a0] != 0) b |= 0x01;
              if (boxF[a1] != 0) b |= 0x02;
              if (boxF[a2] != 0) b |= 0x04;
              if (boxF[a3] != 0) b |= 0x08;

              carry = carryTable[b];

              carry ^= x0 & (short)0x3;

              //==============  Update x' rotation

              for (j=0; j<2; j++)
              {
                x0 >>= 1; if ((x1 & 0x1) == 0x1) x0 |= 0x80;
                x1 >>= 1; if ((x2 & 0x1) == 0x1) x1 |= 0x80;
                x2 >>= 1; if ((x3 & 0x1) == 0x1) x2 |= 0x80;
                x3 >>= 1; if ((x4 & 0x1) == 0x1) x3 |= 0x80;
                x4 >>= 1; if ((carry & 0x1) == 0x1) x4 |= 0x80;
                carry >>= 1;
              }

              //==============  Update k' rotation

              count--;

              if (count <= 0)
              {
                carry = 0;
                carry ^= (k0 & 0x1)!=0 ? 1: 0;
                carry ^= (k0 & 0x4)!=0 ? 1: 0;
                carry ^= (k2 & 0x8)!=0 ? 1: 0;
                carry ^= (k2 & 0x20)!=0 ? 1: 0;

                k0 >>= 1; if ((k1 & 0x1) == 0x1) k0 |= 0x80;
                k1 >>= 1; if ((k2 & 0x1) == 0x1) k1 |= 0x80;
                k2 >>= 1; if ((k3 & 0x1) == 0x1) k2 |= 0x80;
                k3 >>= 1; if ((k4 & 0x1) == 0x1) k3 |= 0x80;
                k4 >>= 1; if (carry != 0) k4 |= 0x80;

                count = 3;  //==================  Prepare for update

              }

            }


            y[0] = x0;
            y[1] = x1;
            y[2] = x2;
            y[3] = x3;
            y[4] = x4;

            bEncoded = true;
          }
        }
      }

      catch (Throwable e)
      {
        bEncoded = false;
      }

      return bEncoded;
    }

    private boolean gensig(short x[], short y[])
    {
      boolean bEncoded = false;
      byte s[];

      try
      {
        if ((x != null) && (y != null))
        {
          s = new byte[5];
          m_oSecureRandom.nextBytes(s);
          x[0] = (short)(0xff & s[0]);
          x[1] = (short)(0xff & s[1]);
          x[2] = (short)(0xff & s[2]);
          x[3] = (short)(0xff & s[3]);
          x[4] = (short)(0xff & s[4]);
          if (digsig40Bit(x, signKey1, y))
            bEncoded = true;
        }
      }

      catch (Throwable e)
      {
        bEncoded = false;
      }

      return bEncoded;
    }

    private boolean checksig(short x[], short y[])
    {
      boolean bEncoded = false;
      short z[] = null;
      short i;

      try
      {
        if ((x != null) && (y != null))
        {
          z = new short[5];
          if (digsig40Bit(x, signKey2, z))
          {
            for (i=0; i<z.length; i++)
            {
              if (y[i] != z[i])
                break;
            }
            if (i >= z.length)
              bEncoded = true;
          }
        }
      }

      catch (Throwable e)
      {
        bEncoded = false;
      }

      finally
      {
        z = null;
      }

      return bEncoded;
    }


  }


}
