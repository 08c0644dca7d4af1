package com.torbevex.nos2.core.event;

import Key.Ki;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.jms.JMSDatagram;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Questa classe implementa un gestore delle richieste di accesso ai gate/ 
 * workstation.
 */
public class AccessRequestHandler extends RequestHandlerBase
{
  /** Flag utente. */
  private final int m_iCLOSING_PHASE = 0x0001;
  /**
   * Each flag is a separate bit, so several can be combined with OR into the flags part of the
   * USER reply field.
   */
  private final int m_iNC_TREATMENT  = 0x0002;
  private final int m_iCEBOSS        = 0x0004;
  private final int m_iGET_USER_INFO = 0x0008;

  /** Costanti per l'esito della richiesta di accesso */
  private final int m_iOK            = 0;
  /**
   * These codes are sent as the STATUS field of the reply: 0 granted, 1 user unknown, 2 denied.
   */
  private final int m_iUSER_UNKNOWN  = 1;
  private final int m_iACCESS_DENIED = 2;

  /** Costanti per il tipo di dispositivo */
  private final int m_iNONE              = 0;
  private final int m_iWORKSTATION       = 1;
  private final int m_iSELECTION_DEVICE  = 2;
  private final int m_iGATE              = 3;

  public AccessRequestHandler( DatabaseManager oDatabaseManager, 
                               JMSDatagram     oJMSDatagram,
                               String          sRequest, 
                               Ki              oKeyManager, 
                               Logger          oLogger )                         
  {
    super( "AccessHandler", oDatabaseManager, oJMSDatagram, sRequest, oKeyManager, oLogger );
  }

  /**
   * Gestisce le richieste di accesso.
   */
  @Override
  public void handleRequest()
  {
    // Reads the tokens MACHINE_ID, USER or IBUTTON, USER_TYPE, MESSAGEID and TIME, where TIME is
    // milliseconds since the epoch. The reply echoes MESSAGEID and carries STATUS 0, 1 or 2.
    String sReply = null;
    String sSqlQuery = "";

    Connection      oConnection        = null;
    PreparedStatement oPreparedStatement = null;
    ResultSet         oResultSet         = null;

    try
    {
      int iFlagsValue = 0;
      String sUserId   = null;
      String sUserName = null;
      String sUserLang = null;
      String sExtra = "";
      boolean getUserInfo = false;

      // id del workstation/gate
      String sMachineId = (String) m_oMsgTokensProperties.get( "MACHINE_ID" );
      // codice a barre
      String sUser = (String) m_oMsgTokensProperties.get( "USER" );
      // ibutton
      String sIbutton = (String) m_oMsgTokensProperties.get( "IBUTTON" );
      // tipo di codice
      String sUserType =  (String) m_oMsgTokensProperties.get( "USER_TYPE" );
      // id del messaggio di richiesta
      String sMessageId =  (String) m_oMsgTokensProperties.get( "MESSAGEID" );
      // campo di tipo statico richiesta: se IN il messaggio è in entrata, se OUT il messaggio è in uscita
      String sType =  m_oMsgTokensProperties.getProperty( "TYPE", "IN" );
      // campo datagram:data ed ora del messaggio prodotto dalla workstationin formato long
      Long lTime =  new Long( (String) m_oMsgTokensProperties.get( "TIME" ) );

      // determinazione del tipo di codice utilizzato per l'accesso
      // se non viene passato il codice di tipo "USER" e viene passato il codice di tipo "IBUTTON"
      // allora viene forzato il codice di tipo "IBUTTON" ad essere quello di tipo "USER"
      if ( sUser == null && sIbutton != null )
      {
        // When only an IBUTTON code arrives, it is looked up as the user code with type IBUTTON.
        // If both codes arrive, USER is used and IBUTTON is ignored.
        sUser = sIbutton;
        sUserType = "IBUTTON";
      }
      
      // data dell'evento passato
      Date oEventDate    = new Date( lTime.longValue() );

      // ora dell'evento passato
      SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat( "HH:mm:ss" );
      // Formatting to HH:mm:ss and parsing back drops the date and the milliseconds, leaving only
      // the time of day on the epoch day in the default time zone. The working-time checks compare
      // times of day only. An event at 14:30:05.250 on any date becomes 14:30:05 on 1970-01-01.
      String oTimeFormat = oSimpleDateFormat.format( oEventDate );
      Time oEventTime = new Time( oSimpleDateFormat.parse( oTimeFormat ).getTime() );

      // variabili di lavoro
      String sGateDescription  = null; 
      int iMachineType  = m_iNONE;
      int iAccessStatus = m_iOK;

      // gestione di day_of_week
      GregorianCalendar oGregorianCalendar = new GregorianCalendar();
      oGregorianCalendar.setTimeInMillis( lTime.longValue() );
      int iDayOfWeek = oGregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1;
      if( iDayOfWeek == 0 ) 
        iDayOfWeek = 7;

      // recupero delle informazioni sulla workstation/gate
      String[] sDeviceInfo = getDeviceInfo( sMachineId );
      
      // A machine that getDeviceInfo reports as "none" is denied before any user lookup, so
      // sUserId stays null. Only a gate sets iMachineType, which later decides whether the event
      // is written to the gate log.
      if ( sDeviceInfo[0].equalsIgnoreCase( "none" ) )
      {
    	// la macchina destinataria non è riconosciuta dal sistema
        iAccessStatus = m_iACCESS_DENIED;
      }
      else if ( sDeviceInfo[0].equalsIgnoreCase( "gate" ) )
      {
        iMachineType = m_iGATE;
        // viene recuperata la descrizione del gate da utilizzare nel logging dell'eventi
        sGateDescription = sDeviceInfo[1];
      }
      
      // se l'accesso è consentito prosegue con il controllo dei permessi dell'utente
      if ( iAccessStatus == m_iOK )
      {
       	// ricerca l'utente con il dato codice di accesso
      	String[] sUserArray = getUser( sUser, sUserType );

      	if ( sUserArray!=null && sUserArray.length > 1 )
        {
          sUserId = sUserArray[0];
          sUserName = sUserArray[1];
          sUserLang = sUserArray[2];
        }
      	
        // An id of "unknown" from getUser gives status 1, kept apart from the plain denial 2.
        if ( sUserId.equalsIgnoreCase( "unknown" ) )
        {
          if ( m_oLogger != null )
          {
    	    m_oLogger.LogWarning( "Access denied for unknown user" );
          }
          iAccessStatus = m_iUSER_UNKNOWN;
        }
        
        // se l'utente è stato correttamente riconosciuto il controllo prosegue 
        // con la verifica dei permessi
        if ( iAccessStatus == m_iOK )
        {
          // Gates and workstations use their access-control configuration. The tpm, f360 and m360
          // selection devices use only the user's device group. Any other recognised device type
          // leaves the status at OK.
          if ( sDeviceInfo[0].equalsIgnoreCase( "gate" ) || 
        	   sDeviceInfo[0].equalsIgnoreCase( "workstation" ) )
          {
            // se la macchina è un gate oppure una workstation viene verificato il permesso ad accedere 
            iAccessStatus = checkAccess( sDeviceInfo[0], sUserId, sMachineId );
          }
          else if ( sDeviceInfo[0].equalsIgnoreCase( "tpm" ) || 
        	    	sDeviceInfo[0].equalsIgnoreCase( "f360" )||
        	    	sDeviceInfo[0].equalsIgnoreCase( "m360" )
        	  )
          {
            // per le macchine di selezione il permesso viene determinato
            // in base al gruppo di appartenenza dell'utente
            iAccessStatus = checkUserDeviceGroup( "device", sUserId, sMachineId );
          }// fine if sDeviceInfo[0].equalsIgnoreCase( "TPM" ||  "F360" || "M360"  )
        }  
      }
      // se l'utente è autorizzato (accesso consentito e utente riconosciuto)
      // si recuperano i flag dell'utente da utilizzare nel messaggio di risposta
      if( iAccessStatus == m_iOK )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogInfo( "Access granted to user: "+sUserName );
        }

        // forzatura a 1 del campo flags se l'utente ha il ruolo
        if( hasRole( sUserId, "closing_phase" ) )
        {
          iFlagsValue = iFlagsValue | m_iCLOSING_PHASE;
        }

        // forzatura a 1 del campo flags se l'utente ha il ruolo
        if( hasRole( sUserId, "nc_treatment" ) )
        {
          iFlagsValue = iFlagsValue | m_iNC_TREATMENT;
        }

        // forzatura a 1 del campo flags se l'utente ha il ruolo
        if( hasRole( sUserId, "ceboss" ) )
        {
          iFlagsValue = iFlagsValue | m_iCEBOSS;
        }

        if( getUserInfo )
        {
          iFlagsValue = iFlagsValue | m_iGET_USER_INFO;
        }
        else
        {
          //Check Campi Addizionali
          //get the database connection
          oConnection = m_oDatabaseManager.getConnection();
          if( oConnection != null )
          {
            try 
            {
              sSqlQuery = m_oSqlProperties.getProperty( "select_user_additional_fields" );

              // Ricerca dei campi addizionali
              oPreparedStatement =   oConnection.prepareStatement( sSqlQuery );
              oResultSet = oPreparedStatement.executeQuery();

              // Each row of select_user_additional_fields names a column of users. The first
              // column that is null or empty for this user sets GET_USER_INFO and ends the scan. A
              // user row that is not found adds nothing.
              while( oResultSet.next() )
              {
                //Check campi addizionali
                String sAdditionalFieldId = oResultSet.getString( "id" );
                oPreparedStatement =   oConnection.prepareStatement( "select " + sAdditionalFieldId + " from users where lower( id ) = lower( ? )");
                oPreparedStatement.setString( 1, sUserId );
                ResultSet oResultSet1 = oPreparedStatement.executeQuery();

                if ( oResultSet1.next() )
                {
                  String sFieldValue = oResultSet1.getString( 1 );

                  // un campo addizionale vuoto richiede l'inserimento delle informazioni utente
                  if( sFieldValue == null || sFieldValue.equalsIgnoreCase( "" ) )
                  {
                    iFlagsValue = iFlagsValue | m_iGET_USER_INFO;
                    break;
                  }
                }
                oResultSet1.close();
              }
              oPreparedStatement.close();
            }
            catch( Exception oException )
            {
              if ( m_oLogger != null )
              {
                // Errors while reading the additional fields are only logged. The reply still goes
                // out, with the flags gathered so far.
                m_oLogger.LogThrown( "Error in saving message ", oException );
              }
              else
              {
                oException.printStackTrace();
              }
            } 
            finally 
            {
              try
              {
                if ( oPreparedStatement != null )
                  oPreparedStatement.close();
              
                oPreparedStatement = null;
              }
              catch ( Exception oException )
              {
                if ( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
                else
                  oException.printStackTrace();
              }
              
              try
              {
                if ( oResultSet != null )
                  oResultSet.close();

                oResultSet = null;
              }
              catch ( Exception oException )
              {
                if ( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
                else
                  oException.printStackTrace();
              }

              try 
              {
                m_oDatabaseManager.closeConnection( oConnection );
              }
              catch ( Exception oException )
              {
                if ( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
                else
                  oException.printStackTrace();
              }
            }//END try close del connection !!!!!!!!!!!!!
          }
        }
      }
      // viene generato il messaggio di risposta (REPLY)
      Properties oReplyProperties = new Properties();
      if ( sUserId != null )
      {
        // The USER field is id|name|lang|flags, with the flags in lowercase hex and no leading
        // zeros. A user with closing_phase and ceboss gets 0x1 | 0x4 = 5, sent as "5", and all
        // four flags give "f". The field is also sent for an unknown or denied user, with flags 0.
        // An unrecognised machine skips the lookup and has no USER field.
        oReplyProperties.setProperty( "USER", sUserId+"|"+sUserName+"|"+sUserLang+"|"+Integer.toHexString( iFlagsValue ) );
      }
      if ( !sExtra.equals( "" ) )
      {
        oReplyProperties.setProperty( "EXTRA", sExtra );
      }
      oReplyProperties.setProperty( "STATUS", String.valueOf( iAccessStatus ) );
      oReplyProperties.setProperty( "COMMAND", "REPLY" );
      oReplyProperties.setProperty( "MESSAGEID", sMessageId );
      // Properties.toString yields the "{KEY=value, ...}" form of a Hashtable, so the order of the
      // fields follows the hash table, not the order of insertion.
      sReply = oReplyProperties.toString();
      if ( m_oLogger != null ) 
      {
        m_oLogger.LogInfo( "Reply message: "+sReply );
      }
      
      // se la workstation/gate in oggetto è un gate e se la connessione al database è disponibile
      // allora viene effettuato il log dell'evento di accesso sul gate (GateEvent)  
      if ( iMachineType == m_iGATE )
      {
        //get the database connection
        oConnection = m_oDatabaseManager.getConnection();
        
        // Without a connection the gate event is not written and nothing is logged. The reply is
        // unaffected.
        if( oConnection != null )
        {
          try 
          {
            sSqlQuery = m_oSqlProperties.getProperty( "insert_user_gate_events" );

            oPreparedStatement =   oConnection.prepareStatement( sSqlQuery );

            //set the data in the PreparedStatement
            oPreparedStatement.setLong( 1, lTime.longValue() );
            oPreparedStatement.setDate( 2, oEventDate );
            oPreparedStatement.setTime( 3, oEventTime ); 
            // Both outcomes are saved. Any status other than OK, the unknown-user status included,
            // is stored as ACCESS_DENIED.
            oPreparedStatement.setString( 4, ( iAccessStatus == m_iOK ) ? "ACCESS_GRANTED" : "ACCESS_DENIED" );
            oPreparedStatement.setString( 5, sUserId );
            oPreparedStatement.setString( 6, sUserName );
            oPreparedStatement.setString( 7, sMachineId );
            oPreparedStatement.setString( 8, sGateDescription );
            
            //the query
            oPreparedStatement.execute();

            if ( m_oLogger != null )
            {
              m_oLogger.LogInfo( "Access event to gate: "+ sGateDescription+  " saved successfully");
            }      
          }
          catch( Exception oException )
          {
            if ( m_oLogger != null )
            {
              m_oLogger.LogThrown( "Error in saving message ", oException );
            }
            else
            {
              oException.printStackTrace();
            }
          } 
          finally 
          {
            try
            {
              if ( oPreparedStatement != null )
                oPreparedStatement.close();
              
              oPreparedStatement = null;
            }
            catch ( Exception oException )
            {
              if ( m_oLogger != null )
                m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
              else
                oException.printStackTrace();
            }
            
            try
            {
              if ( oResultSet != null )
                oResultSet.close();

              oResultSet = null;
            }
            catch ( Exception oException )
            {
              if ( m_oLogger != null )
                m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
              else
                oException.printStackTrace();
            }

            try 
            {
              m_oDatabaseManager.closeConnection( oConnection );
            }
            catch ( Exception oException )
            {
              if ( m_oLogger != null )
                m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
              else
                oException.printStackTrace();
            }
          }//END try close del connection !!!!!!!!!!!!!
        }
      }
    }
    catch( Exception oException )
    {
      // Any failure before the reply is built, such as a missing or non-numeric TIME, leaves
      // sReply null, so no reply is sent. Failures while saving the gate event are caught inside
      // and do not stop the reply.
      if ( m_oLogger != null )
      {
        m_oLogger.LogThrown( "Error in saving message ", oException );
      }
      else
      {
        oException.printStackTrace();
      }
          
    }

    // A reply that was built is sent even if saving the gate event failed.
    if( sReply != null && m_oJMSDatagram != null )
    {
      //Ritorno il messaggio al sistema...
      m_oJMSDatagram.send( sReply, 1000L );
    }
  }
  
  /**
   * Gestisce la concessione dell'accesso ai gate/workstation.
   * 
   * @param sDeviceType - Tipo del dispositivo associato al gate/workstation
   * @param sUserId - Id dell'utente
   * @param sMachineId - Id della workstation/gate/selection device
   * @return il codice che indica il tipo di errore in caso di accesso rifiutato.
   */
  private int checkAccess( String sDeviceType, String sUserId, String sMachineId )
  {
    // variabili di lavoro 
    boolean isAccessControlConf = false; // indica se per il device ricevuto in input è stato definito un controllo di accessi
    boolean isALLControlConf    = false; // indica se per il device ricevuto in input si usa l'access_type di default
    int     iAccessStatus = m_iOK;       // stato dell'operazione di controllo di accessi 

    // dichiarazioni per i DB
    String sSqlQuery = "";
    Connection oConnection = null;
    PreparedStatement oPreparedStatement = null;
    ResultSet         oResultSet = null;

    // connection al DB
    oConnection = m_oDatabaseManager.getConnection();
    if( oConnection != null )
    {
      try
      {
        sSqlQuery = m_oSqlProperties.getProperty( "is_access_control_configured" );
        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

        // si ricerca se la macchina ha un controllo di accessi definito
        oPreparedStatement.setString( 1, sMachineId );
        oResultSet = oPreparedStatement.executeQuery();
        // Any row for the machine counts as a machine-specific configuration. The content of the
        // row is not read.
        if ( oResultSet.next() )
        {
          // è stato definito un controllo di accessi specifico per la macchina
          isAccessControlConf = true;
          isALLControlConf = false;
        }

        if ( !isAccessControlConf )
        {
          // per il device ricevuto in input non esistono controlli di accessi definiti specificatamente
          // allora si procede con la determinazione del'access_type di default in base al device in input:
          // - se il device è un dispositivo WORKSTATION allora l'access type di default si recupera con la 
          //   query select_workstation_default_access_type
          // - se il device è un dispositivo GATE   allora l'access type di default si recupera con la 
          //   query select_gate_default_access_type

          // query per i workstation 
          if ( sDeviceType.equalsIgnoreCase( "workstation" ) ) 
          {
            sSqlQuery = m_oSqlProperties.getProperty( "select_workstation_default_access_type" );
          }
          // query per i gate
          else if ( sDeviceType.equalsIgnoreCase( "gate" ) ) 
          {
            sSqlQuery = m_oSqlProperties.getProperty( "select_gate_default_access_type" );
          }

          // esegue la query per selezionare l'access_type di defaul del gate/workstation
          oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          oPreparedStatement.setString( 1, sMachineId );
          oResultSet = oPreparedStatement.executeQuery();

          // con access_type > 1 il controllo viene fatto sull'access_type di default della macchina
          if ( oResultSet.next() ) 
          {
            // A default access_type above 1 sends the check to checkAccessControl using that
            // default. A default of 0 or 1, or no default row, falls back to the group check in
            // checkUserDeviceGroup.
            if ( oResultSet.getInt("access_type") > 1 )
            {
              isALLControlConf = true;
              isAccessControlConf = true;
            }
          }
        }

      }
      catch ( Exception oException )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogThrown( "Error in gateAccess ", oException );
        }
        else
        {
          oException.printStackTrace();
        }

        // A failure while reading the configuration denies access, and neither of the checks below
        // is run.
        iAccessStatus = m_iACCESS_DENIED;
      }
      finally
      {
        try
        {
          if ( oPreparedStatement != null )
            oPreparedStatement.close();
          
          oPreparedStatement = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
          else
            oException.printStackTrace();
        }
        
        try
        {
          if ( oResultSet != null )
            oResultSet.close();

          oResultSet = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
          else
            oException.printStackTrace();
        }

        try 
        {
          m_oDatabaseManager.closeConnection( oConnection );
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
          else
            oException.printStackTrace();
        }
      }//END try/finally

      // dopo aver stabilito se per l'accesso al device in input è definito un controllo di accessi oppure no 
      // si prosegue con il controllo di accessi del'utente
      if ( iAccessStatus != m_iOK )
      {
        // la configurazione del controllo di accessi non è stata letta: l'accesso resta negato
      }
      else if ( isAccessControlConf )
      {
        //il controllo di accessi è in base alla definizione dei gruppi del gate/workstation
        iAccessStatus = checkAccessControl( sDeviceType, isALLControlConf, sUserId, sMachineId );
      }
      else
      {
        //il controllo di accessi è in base alla definizione dei gruppi del device (vecchia gestione)
        iAccessStatus = checkUserDeviceGroup( sDeviceType, sUserId, sMachineId );
      }
    }//END if( oConnection != null )
    else
    {
      // connessione al DB non disponibile: l'accesso è negato
      if ( m_oLogger != null )
      {
        m_oLogger.LogError( "ERROR: database connection not available" );
      }
      iAccessStatus = m_iACCESS_DENIED;
    }

    // viene restituito lo stato di autorizzazione all'accesso
    return iAccessStatus;
  }
  
    /**
   * Valida il codice a barre e restituisce una stringa di token
   *
   * @param sCode - Codice a barre
   * @return lista in caso di codice valido, null in caso di codice errato
   */
  private ArrayList validateAndParseCode( String sCode )
  {
    ArrayList oResultList = new ArrayList();

   
    // Returns capture group 3 of each successive match of the regex_pattern property, in order. A
    // code with no match gives an empty list. A pattern that fails to compile, or has fewer than
    // three groups, gives null.
    try
    {
      // Definisco il pattern che distigue i token del barcode
       String sRegex = m_oSqlProperties.getProperty("regex_pattern");
       
        Pattern regexPattern = Pattern.compile( sRegex );
        
        Matcher regexMatcher = regexPattern.matcher ( sCode );
        

       
        while( regexMatcher.find() )
        {
           
             m_oLogger.LogInfo("....." +regexMatcher.group(3));
           oResultList.add( regexMatcher.group(3) );
         
        }
    
    }
    catch( Exception e )
    {
      m_oLogger.LogError( "Errore in validateAndParseCode " + e.getMessage() ); 
      
      oResultList = null;
    }
    
    return oResultList;
  }

  
  /**
   * Gestisce il controllo di accessi del'utente in base alla definizione 
   * di controllo di accessi del gate/workstation.
   * 
   * @param sDeviceType - Tipo del dispositivo associato al gate/workstation
   * @param sUserId - Id dell'utente di cui controllare i permessi di accesso
   * @param sMachineId - Id della workstation/gate/selection device
   * @return il codice che indica il tipo di errore in caso di accesso rifiutato.
   */
  private int checkAccessControl( String sDeviceType, boolean isALLControlConf, String sUserId, String sMachineId )
  {
    // variabili di lavoro
    int     iAccessRule   = 0;       //tipo di permesso definito per il gruppo/macchina
    boolean isRuleFound   = false;   // indica se per la macchina e il gruppo dell'utente in ingresso è presente il controllo di accessi 
    int     iAccessStatus = m_iOK;   // stato dell'operazione di controllo di accessi 
    
    // gestione giorno di settimana
    long lTime = 0;
    int  iDayOfWeek = 0;
    Date oEventDate = null;
    Time oEventTime = null;
    Date oSqlDate   = null;        
    // recupero ed elaborazione delle informazioni riguardanti il giorno di settimana dell'evento
    try
    {
      // data ed ora dell'evento in formato long
      lTime =  new Long( (String) m_oMsgTokensProperties.get( "TIME" ) );

      // data dell'evento passato
      oEventDate    = new Date( lTime );
      oSqlDate      = new Date( oEventDate.getTime() );

      // ora dell'evento passato
      SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat( "HH:mm:ss" );
      // Same reduction to a time of day as in handleRequest. oEventTime is what the working-time
      // rules compare against.
      String oTimeFormat = oSimpleDateFormat.format( oEventDate );
      oEventTime = new Time( oSimpleDateFormat.parse( oTimeFormat ).getTime() );

      // gestione di day_of_week
      GregorianCalendar oGregorianCalendar = new GregorianCalendar();
      oGregorianCalendar.setTimeInMillis( lTime );
      iDayOfWeek = oGregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1;
      if( iDayOfWeek == 0 ) 
        iDayOfWeek = 7;
    }
    catch ( Exception oException )
    {
      if ( m_oLogger != null )
      {
        m_oLogger.LogThrown( "Error in checkAccessControl ", oException );
      }
      else
      {
        oException.printStackTrace();
      }
    }

    // dichiarazioni per i DB
    String sSqlQuery = "";
    Connection oConnection = null;
    PreparedStatement oPreparedStatement = null;
    ResultSet         oResultSet = null;

    // connection al DB
    oConnection = m_oDatabaseManager.getConnection();
    if( oConnection != null )
    {
      try
      {
        // With isALLControlConf the rule is the machine's default access_type, read with the same
        // query checkAccess just used, and the user's groups are not consulted. Otherwise the rule
        // comes from the groups of the user on this machine.
        if ( isALLControlConf )
        {
          // si utilizza l'access_type di default della macchina

          // query per i workstation/gate 
          if ( sDeviceType.equalsIgnoreCase( "workstation" ) ) 
          {
            sSqlQuery = m_oSqlProperties.getProperty( "select_workstation_default_access_type" );
          }
          else if ( sDeviceType.equalsIgnoreCase( "gate" ) ) 
          {
            sSqlQuery = m_oSqlProperties.getProperty( "select_gate_default_access_type" );
          }

          // esegue la query per selezionare l'access_type di defaul della macchina
          oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          oPreparedStatement.setString( 1, sMachineId );
        }
        else
        {
          // ricerca dell'access_type definito per i gruppi dell'utente sulla macchina
          sSqlQuery = m_oSqlProperties.getProperty( "select_users_x_groups2" );
          oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          oPreparedStatement.setString( 1, sUserId  );
          oPreparedStatement.setString( 2, sMachineId  );
        }

        // eseguo la query che determinare l'access_type in base ai params specificati 
        oResultSet = oPreparedStatement.executeQuery();
        while ( oResultSet.next() ) 
        {
          // se sono presenti più righe viene considerato l'access_type dell'ultima
          iAccessRule  = oResultSet.getInt( "access_type" );
          isRuleFound = true;
        }
        oPreparedStatement.close();

        // Rule values: 1 grants, 2 needs the machine working time, 3 needs the working time and a
        // working day, 4 needs a working day only, 5 needs the user's working time. Any other
        // value, 0 included, denies. No rule row at all also denies.
        if ( isRuleFound )
        {
          // access_type 1: l'accesso è consentito
          if ( iAccessRule == 1 )
          {
            iAccessStatus = m_iOK;
          }
          // access_type 2: l'evento deve rientrare nel working_time della workstation/gate
          // access_type 3: come 2 e inoltre il giorno dell'evento deve essere lavorativo
          else if ( iAccessRule == 2 || iAccessRule == 3 )
          {
            String sWorkingTimeId = null; // working_time associata con l'access_control corrente
            Time oTimeStart = null;
            Time oTimeEnd   = null;
            Time oTimeBreakStart       = null;
            Time oTimeBreakDuration    = null;
            Time oTimeBreakEnd         = null;

            // query per i workstation
            if ( sDeviceType.equalsIgnoreCase( "workstation" ) ) 
            {
              sSqlQuery = m_oSqlProperties.getProperty( "select_workstations_x_working_times_2" );
            }

            // query per i gate
            else if ( sDeviceType.equalsIgnoreCase( "gate" ) ) 
            {
              sSqlQuery = m_oSqlProperties.getProperty( "select_gates_x_working_times_2" );
            }

            // esegue la query per recuperare i working_time del workstation/gate validi nel giorno dell'evento
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sMachineId );
            // The event date is bound to all three date parameters of the query, so only working
            // times valid on that day come back.
            oPreparedStatement.setDate( 2, oSqlDate  );
            oPreparedStatement.setDate( 3, oSqlDate  );
            oPreparedStatement.setDate( 4, oSqlDate  );

            // eseguo la query che determinare controllo di accessi in oggetto
            oResultSet = oPreparedStatement.executeQuery();

            while ( oResultSet.next() ) 
            {
              sWorkingTimeId = oResultSet.getString( "id"  );
              // Each working time of the day starts again from OK, so the event is granted if it
              // fits any one of them. A working time that does not fit leaves DENIED until the
              // next row resets it.
              iAccessStatus = m_iOK; // the event may fall in any of the working times of the day

              oTimeStart = null;// inizio lavoro
              oTimeEnd   = null;// fine lavoro

              oTimeBreakStart    = null;// inizio pausa per pasto
              oTimeBreakDuration = null;// durata della pausa
              oTimeBreakEnd      = null;// fine della pausa

              // query per il recupero del working_time
              sSqlQuery = m_oSqlProperties.getProperty( "select_working_time" );

              // esegue la query per recuperare il working_time 
              PreparedStatement oPreparedStatement1 = oConnection.prepareStatement( sSqlQuery );
              oPreparedStatement1.setString( 1, sWorkingTimeId );
              ResultSet oResultSet1 = oPreparedStatement1.executeQuery();
              while( oResultSet1.next() ) 
              {
                oTimeStart = oResultSet1.getTime( "start_time" );
                oTimeEnd   = oResultSet1.getTime( "end_time"   );
                oTimeBreakStart = oResultSet1.getTime( "lunch_break_start_time" );
                oTimeBreakDuration = oResultSet1.getTime( "lunch_break_duration" );
                if( oTimeBreakDuration != null && oTimeBreakStart != null)
                  oTimeBreakEnd = new Time( oTimeBreakStart.getTime() + ( ((oTimeBreakDuration.getHours()*60)*60)*1000 + ((oTimeBreakDuration.getMinutes()*60)*1000) ) );
                if( oTimeBreakStart != null ) 
                {       
                  // The break end is the break start plus the hours and minutes of the duration in
                  // milliseconds. The seconds of the duration are ignored. A break at 12:30
                  // lasting 01:15 adds 3,600,000 + 900,000 = 4,500,000 ms and so ends at 13:45.
                  oTimeBreakEnd = new Time( oTimeBreakStart.getTime() + ((((oTimeBreakDuration.getHours()*60)*60)*1000) + ((oTimeBreakDuration.getMinutes()*60)*1000) ) );
                  // The event passes only when it lies between start_time and end_time and not
                  // strictly inside the lunch break. All bounds are inclusive. With 08:00-17:00
                  // and a break 12:30-13:45, 13:00 is denied, while 12:30, 13:45 and 17:00 pass.
                  if ( !((oEventTime.getTime() >= oTimeStart.getTime()) && 
                      ((oEventTime.getTime() <= oTimeBreakStart.getTime()) || (oEventTime.getTime() >= oTimeBreakEnd.getTime())) && 
                      (oEventTime.getTime() <= oTimeEnd.getTime()) ) )
                  {
                    if ( m_oLogger != null )
                    {
                      m_oLogger.LogInfo( "Access denied : outside the working-time of the workstation/gate" );
                    }
                    iAccessStatus = m_iACCESS_DENIED;
                  }
                  // When a lunch break is set, the plain start/end test below is skipped for this
                  // row, because the test above already covers both bounds.
                  continue;
                }
              
                if ( !((oEventTime.getTime() >= oTimeStart.getTime()) && (oEventTime.getTime() <= oTimeEnd.getTime()) ) )
                {
                  if ( m_oLogger != null )
                  {
                    m_oLogger.LogInfo( "Access denied  : outside the working-time of the workstation/gate" );
                  }
                  iAccessStatus = m_iACCESS_DENIED;
                }
              } // END WHILE( oResultSet1.next() )
              oResultSet1.close();
              oPreparedStatement1.close();
              // Stop at the first working time that grants the event. Without this, a later
              // working time that does not fit would turn the grant back into a denial.
              if ( iAccessStatus == m_iOK )
                break;

            }  // END WHILE( oResultSet.next() )

            // se sWorkingTimeId == null allora significa che non è stato definito il working time della macchina in oggetto
            if( sWorkingTimeId == null ) 
            {
              if ( m_oLogger != null ) 
              {
                m_oLogger.LogError( "ERROR: working-time for the workstation/gate is not defined" );
              }
              iAccessStatus = m_iACCESS_DENIED;
            } 
            // con access_type 3 si verifica inoltre che il giorno dell'evento sia lavorativo
            else if ( iAccessRule == 3 && iAccessStatus == m_iOK )
            {
              String sDayType = null;
              int iWorkingDay = 1;

              // query per la ricerca del calendar_day associato al giorno in-ingresso
              sSqlQuery = m_oSqlProperties.getProperty( "select_calendar_day" );

              // esegue la query per determinare il calendar_day associato al giorno in oggeto
              oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
              oPreparedStatement.setDate( 1, oEventDate );

              // eseguo la query che determinare controllo di accessi in oggetto
              oResultSet = oPreparedStatement.executeQuery();

              // With several calendar rows the last one decides. A day counts as working only if
              // its type is not "fes" and working_day is 1. A NULL working_day reads as 0 through
              // getInt, so it denies.
              while ( oResultSet.next() ) 
              {
                sDayType = oResultSet.getString( "day_type" );
                iWorkingDay = oResultSet.getInt( "working_day" );
              }  // END WHILE( oResultSet.next() )

              if ( sDayType != null )
              {
                // verifica che il tipo di giorno sia lavorativo/festivo
                if ( sDayType.equalsIgnoreCase( "fes" ) || iWorkingDay != 1 )
                {
                  // il giorno corrente è di tipo festivo
                  if ( m_oLogger != null )
                  {
                    m_oLogger.LogInfo( "Access denied in this calendar day" );
                  }
                  iAccessStatus = m_iACCESS_DENIED;
                }
              } // END if ( sDayType != null )
              else
              {
                // se non è stato possibile reperire il calendar_day del giorno dell'evento
                // si termina negando l'accesso 
                if ( m_oLogger != null )
                {
                  m_oLogger.LogError( "ERROR: calendar day not set" );
                }
                iAccessStatus = m_iACCESS_DENIED;
              } // END if ( sDayType != null ) else
            }
          } //iAccessRule 2/3
          // access_type 4: il giorno dell'evento deve essere lavorativo
          else if ( iAccessRule == 4 )
          {
            String sDayType = null;
            int iWorkingDay = 1;

            // query per la ricerca del calendar_day associato al giorno in-ingresso
            sSqlQuery = m_oSqlProperties.getProperty( "select_calendar_day" );

            // esegue la query per determinare il calendar_day associato al giorno in oggeto
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setDate( 1, oEventDate );

            // eseguo la query che determinare controllo di accessi in oggetto
            oResultSet = oPreparedStatement.executeQuery();

            while ( oResultSet.next() ) 
            {
              sDayType = oResultSet.getString( "day_type" );
              iWorkingDay = oResultSet.getInt("working_day");
            }  // END WHILE( oResultSet.next() )
            oPreparedStatement.close();

            if( sDayType != null )
            {
              // verifica che il tipo di giorno sia lavorativo/festivo
              if ( sDayType.equalsIgnoreCase( "fes" ) || iWorkingDay != 1 )
              {
                if ( m_oLogger != null )
                {
                  m_oLogger.LogInfo( "Access denied in this calendar day" );
                }
                iAccessStatus = m_iACCESS_DENIED;
              }
            }
            else
            {
              // il calendar_day non è stato trovato per il giorno dell'evento
              if ( m_oLogger != null )
              {
                m_oLogger.LogError( "ERROR: calendar day not set" );
              }
              iAccessStatus = m_iACCESS_DENIED;
            }
          }
          // access_type 5: l'ora dell'evento deve essere compresa nel working time
          // dell'utente valido per la data dell'evento
          else if ( iAccessRule == 5 )
          {
            // query per la ricerca del working time relativo all'utente in ingresso
            sSqlQuery = m_oSqlProperties.getProperty( "select_user_working_time" );

            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sUserId );
            oPreparedStatement.setDate( 2, oEventDate );
            oPreparedStatement.setDate( 3, oEventDate );
            oPreparedStatement.setDate( 4, oEventDate );

            // eseguo la query che determinare controllo di accessi in oggetto
            oResultSet = oPreparedStatement.executeQuery();

            // Only the first working-time row of the user is used. Both bounds are inclusive, so
            // 08:00 and 17:00 both pass an 08:00-17:00 shift.
            if ( oResultSet.next() ) 
            {
              Time oStartTime = oResultSet.getTime( "start_time" );
              Time oEndTime   = oResultSet.getTime( "end_time"   );

              // verifico se il time di event è compreso fra start_time e end_time
              if( oEventTime.getTime() < oStartTime.getTime() || oEventTime.getTime() > oEndTime.getTime() )
              {
                // altrimenti l'utente è negato
                if ( m_oLogger != null )
                {
                  m_oLogger.LogInfo( "Access denied  : outside the working-time of the user" );
                }
                iAccessStatus = m_iACCESS_DENIED;
              } 
            }
            else
            {
              // non sono stati definiti i working times per l'utente in questo giorno:
              // si nega l'accesso.

              if ( m_oLogger != null )
              {
                m_oLogger.LogError( "ERROR: working-time for the user is not defined for this day" );
              }

              iAccessStatus = m_iACCESS_DENIED;
            }
          }
          else
          {
            // in tutti gli altri casi (qualunque sia il permesso) per il gruppo/macchina
            // considerato il programma nega l'accesso
            if ( m_oLogger != null )
            {
              m_oLogger.LogInfo( "Access denied for the user" );
            }
            iAccessStatus = m_iACCESS_DENIED;             
          } // END if ( iAccessRule == 1 )
        }
        // se non è stato trovato alcun controllo di accessi
        // allora per la macchina l'utente non è autorizzato
        else
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogInfo( "Access denied: no group is defined for user: "+sUserId );
          }
          iAccessStatus = m_iACCESS_DENIED;
        } // END IF ( isRuleFound )
      }
      catch ( Exception oException )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogThrown( "Error in gateAccess ", oException );
        }
        else
        {
          oException.printStackTrace();
        }

        // Any database failure while evaluating the rule denies access.
        iAccessStatus = m_iACCESS_DENIED;
      }
      finally
      {
        try
        {
          if ( oPreparedStatement != null )
            oPreparedStatement.close();
          
          oPreparedStatement = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
          else
            oException.printStackTrace();
        }
        
        try
        {
          if ( oResultSet != null )
            oResultSet.close();

          oResultSet = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
          else
            oException.printStackTrace();
        }

        try 
        {
          m_oDatabaseManager.closeConnection( oConnection );
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
          else
            oException.printStackTrace();
        }
      }//END try/finally
    } // END IF ( oConnection != null )
    
    // restituisce al chiamante lo stato dell'autorizzazione all'accesso
    return iAccessStatus;
  }
}
