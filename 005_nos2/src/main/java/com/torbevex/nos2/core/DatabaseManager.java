/*
 * Wraps a commons-dbcp connection pool for a PostgreSQL database whose server, name, credentials
 * and pool limits come from NOS2Configuration. init() must run first: it builds the pool and
 * proves it works by borrowing and returning one connection through testConnection(). Callers then
 * take connections with getConnection() and hand them back with closeConnection(); editSN()
 * follows that pattern for a single update.
 */
package com.torbevex.nos2.core;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * This class manages the database connections. 
 *
 */
public class DatabaseManager
{
	private Logger                       m_oLogger;
	private PoolingDataSource            m_oDataSource;
	private GenericObjectPool            m_oConnectionPool;
	private ConnectionFactory            m_oConnectionFactory;
	private PoolableConnectionFactory    m_oPoolableConnectionFactory;
	private NOS2Configuration   m_oConfiguration;

	/**
	 * Creates a new DatabaseManager instance.
	 */
	public DatabaseManager( Logger oLogger )
	{
		m_oConfiguration  = NOS2Configuration.getInstance( );
		m_oLogger         = new Logger( "DatabaseManager", oLogger );
	}

	/**
	 * Prepares the connection pool with the database settings.
	 * @return    TRUE if the initialisation is successfully completed.
	 */
	public boolean init()
	{
		boolean isDone = false;

		try
		{
			if ( m_oLogger != null )
			{
				m_oLogger.LogInfo( "Initializing database manager..." );
				m_oLogger.LogInfo( "Creating db connection pool..." );
			}

			// Loading the driver class registers it with DriverManager, which the connection
			// factory below relies on to open jdbc:postgresql URLs.
			Class.forName( "org.postgresql.Driver" ).newInstance();

			// Created without an object factory; constructing the PoolableConnectionFactory below
			// installs that factory on this pool.
			m_oConnectionPool = new GenericObjectPool( null );
			m_oConnectionPool.setMaxActive               ( m_oConfiguration.getMaxActive() );
			// A negative value removes the limit on idle connections.
			m_oConnectionPool.setMaxIdle                 ( -1  );
			// When all maxActive connections are in use, a borrower waits up to maxWait
			// milliseconds; if none frees up, getConnection logs the failure and returns null.
			m_oConnectionPool.setWhenExhaustedAction     ( GenericObjectPool.WHEN_EXHAUSTED_BLOCK );
			m_oConnectionPool.setMaxWait                 ( m_oConfiguration.getMaxWait() );
			m_oConnectionPool.setTestOnBorrow            ( true  );
			m_oConnectionPool.setTestOnReturn            ( false );
			// The periodic evictor validates idle connections; because the minimum idle time is
			// negative, none are evicted just for being idle.
			m_oConnectionPool.setTestWhileIdle           ( true  );
			m_oConnectionPool.setTimeBetweenEvictionRunsMillis( m_oConfiguration.getTimeBetweenEvictionRunsMillis() );
			m_oConnectionPool.setMinEvictableIdleTimeMillis( -1  );

			m_oConnectionFactory = new DriverManagerConnectionFactory(  "jdbc:postgresql://" +
																		m_oConfiguration.getDBServer() + "/" +
																		m_oConfiguration.getDBName(  ), 
																		m_oConfiguration.getDBUser(  ), 
																		m_oConfiguration.getDBPassword() );
			// "select 1;" is the validation query run on borrow and while idle; the last two
			// arguments make connections read-write and auto-commit, and the null means no
			// statement pool is used.
			m_oPoolableConnectionFactory =
			new PoolableConnectionFactory( 	m_oConnectionFactory,
											m_oConnectionPool,
											null,
											"select 1;",
											false,
											true );

			m_oDataSource = new PoolingDataSource( m_oConnectionPool );

			// init() succeeds only if a connection can actually be borrowed and returned.
			isDone = testConnection();
		}
		catch ( Exception e )
		{
			if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during database manager initialization ", e );
			else e.printStackTrace();
		}

		return isDone;
	}

	/**
	 * Tests the connection pool.
	 * @return    TRUE if the connection pool is working.
	 */
	public synchronized boolean testConnection()
	{
		Connection oConnection;
		boolean    isDone;

		isDone    = false;

		if ( m_oLogger != null ) m_oLogger.LogInfo( "Testing database connection..." );

		if ( ( oConnection = getConnection() ) != null )
		{
			if ( m_oLogger != null ) m_oLogger.LogInfo( "Database connection successful" );
			// Closing a pooled connection returns it to the pool, so a true result means both the
			// borrow and the return worked.
			isDone = closeConnection( oConnection );
		}

		return isDone;
	}

	/**
	 * Returns a free connection instance or waits for one.
	 * @return    a connection instance.
	 */
	public Connection getConnection()
	{
		Connection oConnection;

		oConnection = null;

		try
		{
			oConnection = m_oDataSource.getConnection();
		}
		catch( Exception e )
		{
			if ( m_oLogger != null ) m_oLogger.LogThrown( "Unable to get database connection ", e );
			else e.printStackTrace();
			oConnection = null;
		}
		
		return oConnection;
	}


	/**
	 * Close the connection and return it to the connection pool.
	 * @param     oConnection is the connection to return.
	 * @return    TRUE if the operation has ended with success.
	 */
	public synchronized boolean closeConnection(Connection oConnection)
	{
		boolean isDone = false;

		try
		{
			// A null connection is skipped and still reported as success.
			if ( oConnection != null )
				oConnection.close();
			isDone = true;
		}
		catch ( Exception e )
		{
			if ( m_oLogger != null ) m_oLogger.LogThrown( "Unable to close database connection ", e );
			else e.printStackTrace();
		}

		return isDone;
	}

	/**
	 * Runs the update_nos2_sn query with sSN bound to its first parameter; errors are only logged,
	 * and nothing tells the caller whether the update happened.
	 */
	public void editSN( String sSN )
	{
		Connection           oConnection;
		PreparedStatement    oPreparedStatement;
		CoreQueryProperties oSqlProperties;

		oPreparedStatement  = null;
		oConnection         = null;
		oSqlProperties      = CoreQueryProperties.getInstance();

		// Get a connection
		if( ( oConnection = getConnection() ) != null )
		{
			try
			{
				// Update the serial number
				String sSqlQuery = oSqlProperties.getProperty( "update_nos2_sn" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sSN );
				oPreparedStatement.execute();
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in update_nos2_sn ", e );
				else e.printStackTrace();
			}
			finally
			{
				try
				{
					// The statement is closed before the connection goes back to the pool.
					if ( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else e.printStackTrace();
				}

				try
				{
					closeConnection( oConnection );
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else e.printStackTrace();
				}
			}
		}
	}
}
