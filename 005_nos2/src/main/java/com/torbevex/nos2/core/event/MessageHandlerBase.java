/*
 * Base class that gives event handlers JDBC lookups of machines, users and roles, plus an insert
 * for alarms. Each public method borrows a connection from the shared DatabaseManager and fetches
 * its SQL text by key from CoreQueryProperties. It binds parameters by position, then releases the
 * statement, the result set and the connection in its own finally block. Exceptions raised inside
 * the try blocks are logged, not propagated, and each lookup returns a fallback value instead. The
 * three fields set in the constructor are the only state shared between calls.
 */
package com.torbevex.nos2.core.event;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;

/**
 * Fields are protected so subclasses can run their own queries with the same logger, connection
 * source and SQL catalogue.
 */
public class MessageHandlerBase
{
   /**
    * Every catch block checks this for null and falls back to printStackTrace, so a subclass that
    * clears it still gets error output.
    */
   protected Logger               m_oLogger;
   protected DatabaseManager      m_oDatabaseManager;
   protected CoreQueryProperties  m_oSqlProperties;

   public MessageHandlerBase( String sHandlerName, DatabaseManager databaseManager, Logger logger )
   {
      // Wraps the caller's logger in a new Logger tagged with the handler name, so this handler's
      // messages can be told apart from others.
      m_oLogger = new Logger( sHandlerName, logger );
      m_oDatabaseManager = databaseManager;
      // Only the holder object is kept here; the SQL text itself is looked up by key on each call.
      m_oSqlProperties = CoreQueryProperties.getInstance();
   }

   /**
    * Writes one alarm row using the "insert_alarm" query, whose six placeholders must be in bound
    * order: timestamp, date, time, description, machine id, user id. The method is void, so a
    * failed insert is only visible in the log.
    */
   public void saveAlarm( String sDescrition, long lTimestamp, Date oEventDate, Time oEventTime, String sMachineId,
         String sUserId )
   {
      PreparedStatement oPreparedStatement = null;
      Connection oConnection = null;

      String sSqlQuery = null;

      // When the manager yields no connection the method returns at once: no insert is attempted
      // and nothing is logged.
      if( (oConnection = m_oDatabaseManager.getConnection()) != null )
      {
         try
         {
            sSqlQuery = m_oSqlProperties.getProperty( "insert_alarm" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setLong( 1, lTimestamp );
            oPreparedStatement.setDate( 2, oEventDate );
            oPreparedStatement.setTime( 3, oEventTime );
            oPreparedStatement.setString( 4, sDescrition );
            oPreparedStatement.setString( 5, sMachineId );
            oPreparedStatement.setString( 6, sUserId );
            oPreparedStatement.execute();
         } catch( Exception e )
         {
            if( m_oLogger != null )
               m_oLogger.LogThrown( "ERROR in saveAlarm ", e );
            else
               e.printStackTrace();
         } finally
         {
            // Each close step has its own try, so a failure closing the statement does not stop
            // the connection from being handed back.
            try
            {
               if( oPreparedStatement != null )
                  oPreparedStatement.close();
               oPreparedStatement = null;
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
               else
                  e.printStackTrace();
            }

            try
            {
               // The connection goes back through the manager rather than being closed directly,
               // matching how it was obtained.
               m_oDatabaseManager.closeConnection( oConnection );
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
               else
                  e.printStackTrace();
            }
         }
      }
   }

   /**
    * Returns "description|automatic" as one string. A row with description "Press 4" and automatic
    * 1 gives "Press 4|1". No connection, a skipped id, no matching row or an error all give
    * "null|0", because the null description is concatenated as the text "null" and the flag stays
    * 0.
    */
   public String getMachine( String sMachineId )
   {
      String sMachineDescription = null;
      int iAutomatic = 0;
      String sSqlQuery = null;
      Connection oConnection = null;
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;

      if( (oConnection = m_oDatabaseManager.getConnection()) != null )
      {
         try
         {
            // Only the literal text "null" is skipped, compared case-insensitively, so "NULL" also
            // bypasses the query. A Java null id throws inside the try, is logged, and yields
            // "null|0".
            if( !sMachineId.equalsIgnoreCase( "null" ) )
            {
               sSqlQuery = m_oSqlProperties.getProperty( "select_machine" );
               oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
               oPreparedStatement.setString( 1, sMachineId );
               oResultSet = oPreparedStatement.executeQuery();

               // With several matching rows, the values from the last row read are the ones
               // returned.
               while( oResultSet.next() )
               {
                  sMachineDescription = oResultSet.getString( "description" );
                  iAutomatic = oResultSet.getInt( "automatic" );
               }

               // The warning fires when no row matched, and also when a matching row has a null
               // description.
               if( sMachineDescription == null && m_oLogger != null )
                  m_oLogger.LogWarning( "UNKNOWN WORKSTATION: " + sMachineId );
            }
         } catch( Exception e )
         {
            if( m_oLogger != null )
               m_oLogger.LogThrown( "ERROR in getMachine ", e );
            else
               e.printStackTrace();
         } finally
         {
            try
            {
               if( oPreparedStatement != null )
                  oPreparedStatement.close();
               oPreparedStatement = null;
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
               else
                  e.printStackTrace();
            }

            try
            {
               if( oResultSet != null )
                  oResultSet.close();
               oResultSet = null;
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oResultSet.close ", e );
               else
                  e.printStackTrace();
            }

            try
            {
               m_oDatabaseManager.closeConnection( oConnection );
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
               else
                  e.printStackTrace();
            }
         }
      }

      // Result format: "<description>|<automatic>"
      return sMachineDescription + "|" + iAutomatic;
   }

   /**
    * Looks up a user by name-like key and user type with "select_user", returning {id, name}. When
    * no row matches or the query fails, the result is {"unknown", ""}. When no connection is
    * available the array is returned untouched, so both entries are null.
    */
   public String[] getUser( String sUser, String sUserType )
   {
      String[] sUserArray = new String[ 2 ];
      String sUserId = null;
      String sUserName = "";
      String sSqlQuery = null;
      Connection oConnection = null;

      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;

      if( (oConnection = m_oDatabaseManager.getConnection()) != null )
      {
         try
         {
            sSqlQuery = m_oSqlProperties.getProperty( "select_user" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sUser );
            oPreparedStatement.setString( 2, sUserType );
            oResultSet = oPreparedStatement.executeQuery();
            // Every row read is logged at debug level, but only the last row's id and name survive
            // the loop.
            while( oResultSet.next() )
            {
               sUserId = oResultSet.getString( "id" );
               sUserName = oResultSet.getString( "name" );
               if( m_oLogger != null )
                  m_oLogger.LogDebug( "LOGGED USER: " + sUserName );
            }

            // Absence is detected through the id column, so a matched row whose id is null is also
            // treated as an unknown user.
            if( sUserId == null )
            {
               if( m_oLogger != null )
                  m_oLogger.LogWarning( "UNKNOWN USER: " + sUser + " USER_TYPE: " + sUserType );
               sUserId = "unknown";
               sUserName = "";
            }

            // The array is filled only after the query succeeds, so an exception before this point
            // leaves it holding nulls until the catch below.
            sUserArray[ 0 ] = sUserId;
            sUserArray[ 1 ] = sUserName;

         } catch( Exception e )
         {
            if( m_oLogger != null )
               m_oLogger.LogThrown( "ERROR in getUser ", e );
            else
               e.printStackTrace();

            // Overwrites any null entries so callers get the same fallback for a query error as
            // for an unknown user.
            sUserArray[ 0 ] = "unknown";
            sUserArray[ 1 ] = "";

         } finally
         {
            try
            {
               if( oPreparedStatement != null )
                  oPreparedStatement.close();
               oPreparedStatement = null;
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
               else
                  e.printStackTrace();
            }

            try
            {
               if( oResultSet != null )
                  oResultSet.close();
               oResultSet = null;
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oResultSet.close ", e );
               else
                  e.printStackTrace();
            }

            try
            {
               m_oDatabaseManager.closeConnection( oConnection );
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
               else
                  e.printStackTrace();
            }
         }
      }

      return sUserArray;
   }

   /**
    * Looks up a user's name by id with "select_user_by_id". Slot 0 echoes the id passed in rather
    * than a value read from the database. Fallbacks match the other overload: {"unknown", ""} on a
    * miss or error, and two nulls when no connection is obtained.
    */
   public String[] getUser( String sUserId )
   {
      String[] sUserArray = new String[ 2 ];
      String sUserName = "";
      String sSqlQuery = null;
      Connection oConnection = null;

      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;

      if( (oConnection = m_oDatabaseManager.getConnection()) != null )
      {
         try
         {
            sSqlQuery = m_oSqlProperties.getProperty( "select_user_by_id" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sUserId );
            oResultSet = oPreparedStatement.executeQuery();
            // A flag is needed because this query reads no id column that could be tested for null
            // afterwards.
            boolean isUserFound = false;
            while( oResultSet.next() )
            {
               isUserFound = true;
               // If the name column is null in a matched row, the returned name is null rather
               // than "".
               sUserName = oResultSet.getString( "name" );
               if( m_oLogger != null )
                  m_oLogger.LogDebug( "LOGGED USER: " + sUserName );
            }

            // A null id is bound as-is and still queried. Whether rows come back or not, it is
            // reported as unknown here.
            if( sUserId == null || isUserFound == false )
            {
               if( m_oLogger != null )
                  m_oLogger.LogWarning( "UNKNOWN USER: " + sUserId );
               sUserId = "unknown";
               sUserName = "";
            }

            sUserArray[ 0 ] = sUserId;
            sUserArray[ 1 ] = sUserName;

         } catch( Exception e )
         {
            if( m_oLogger != null )
               m_oLogger.LogThrown( "ERROR in getUser ", e );
            else
               e.printStackTrace();

            // Replaces the nulls left in the array when the failure happened before it was filled.
            sUserArray[ 0 ] = "unknown";
            sUserArray[ 1 ] = "";

         } finally
         {
            try
            {
               if( oPreparedStatement != null )
                  oPreparedStatement.close();
               oPreparedStatement = null;
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
               else
                  e.printStackTrace();
            }

            try
            {
               if( oResultSet != null )
                  oResultSet.close();
               oResultSet = null;
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oResultSet.close ", e );
               else
                  e.printStackTrace();
            }

            try
            {
               m_oDatabaseManager.closeConnection( oConnection );
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
               else
                  e.printStackTrace();
            }
         }
      }

      return sUserArray;
   }

   /**
    * Returns true when the "get_role" query, bound with user id then role id, yields at least one
    * row. It returns false when there is no connection, no matching row, or an error.
    */
   public boolean hasRole( String user_id, String role_id )
   {
      boolean has_role = false;
      Connection oConnection = null;
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;

      if( (oConnection = m_oDatabaseManager.getConnection()) != null )
      {
         try
         {
            String sSqlQuery = m_oSqlProperties.getProperty( "get_role" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, user_id );
            oPreparedStatement.setString( 2, role_id );
            oResultSet = oPreparedStatement.executeQuery();

            // All rows are consumed, but any single row is enough to make the result true.
            // Additional rows change nothing.
            while( oResultSet.next() )
            {
               has_role = true;
            }
         } catch( Exception e )
         {
            if( m_oLogger != null )
               m_oLogger.LogThrown( "Error in closing user activity", e );
            else
               e.printStackTrace();
         } finally
         {
            try
            {
               if( oPreparedStatement != null )
                  oPreparedStatement.close();
               oPreparedStatement = null;
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
               else
                  e.printStackTrace();
            }

            try
            {
               if( oResultSet != null )
                  oResultSet.close();
               oResultSet = null;
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during oResultSet.close ", e );
               else
                  e.printStackTrace();
            }

            try
            {
               m_oDatabaseManager.closeConnection( oConnection );
            } catch( Exception e )
            {
               if( m_oLogger != null )
                  m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
               else
                  e.printStackTrace();
            }
         }
      }

      // has_role keeps its initial false on every path that does not reach a result row.
      return has_role;
   }
}
