package com.ralnoro.tkts.sql;

import com.ralnoro.tkts.util.SafeStore;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class FSConnectionPoolDataSource extends BaseDataSource implements ConnectionPoolDataSource
{
        private transient FSPooledConnection pooledConnection;
        /**
         * These fields hide the base class's private fields of the same names. setLoginTimeout
         * here changes only this copy, and getPassword reads the base class's store.
         */
        private transient int loginTimeout;
        private transient SafeStore safeP;


        /**
        * Build an object that represents a connection to your data source, using the
        * user name and password set on this data source.
        * The returned connection is an instance of FSPooledConnection.
        * @note This is an implementation of the ConnectionPoolDataSource interface and is defined by
	* JTS. Connection pooling relies on this method.
        */
        @Override
        public PooledConnection getPooledConnection() throws SQLException
        {
                return getPooledConnection(getUserName(), getPassword());
        }
        /**
        * Build an object that represents a connection to your data source. That is,
        * instantiate an FSPooledConnection object that represents a connection.
        * @note This is an implementation of the ConnectionPoolDataSource interface and is defined by
	* JTS. Connection pooling relies on this method.
        */
        @Override
        public PooledConnection getPooledConnection(String userName,String password) throws SQLException
        {
                Properties properties=populateProperties(userName,password);

		if(serverURL==null ||serverURL.length()==0)
		{
			serverURL = "jdbc:sastkts://" + serverName + ":" + portNumber;
		}
		// Each call replaces the pooledConnection field, and the new connection is what is
		// returned.
		pooledConnection=new FSPooledConnection(serverURL,properties);
		// Clearing empties the same object the constructor received, so FSPooledConnection must
		// take what it needs from it during construction. It also removes the password entry from
		// this map.
		properties.clear();
		properties=null;
                return pooledConnection;
        }
        /**
         * This method returns the login timeout of the data source.
        */
        @Override
        public int getLoginTimeout() throws SQLException
        {
                return loginTimeout;
        }   
        /**
         * This method sets the login timeout.
         * @param sec the login timeout in seconds.
        */
        @Override
        public void setLoginTimeout(int sec) throws SQLException
        {
                loginTimeout=sec;
        }
	@Override
	public Logger getParentLogger()throws SQLFeatureNotSupportedException
	{
		String[] errorArgs = {"getParentLogger"};
		// Always throws, since this data source offers no parent java.util.logging Logger.
		String lMsg=LocalizedErrorHandler.getLocalizedError("General.methodNotImplemented.fmt",errorArgs);
		throw new SQLFeatureNotSupportedException(lMsg);
	}
}
