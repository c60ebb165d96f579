package com.ralnoro.tkts.sql;

import com.ralnoro.tkts.util.SafeStore;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Bean-style holder for connection settings that subclasses build connections from. Setters store
 * values as given, without validation.
 */
public class BaseDataSource
{
	/**
        * The URL for connecting to the server for this particular <code>Connection</code>.
        */
        protected transient String serverURL;
	/**
        * The server name to use for this particular <code>Connection</code>.
        */
        protected transient String serverName;
	/**
        * The port number used to connect to this particular <code>Connection</code>.
        */
        protected transient int portNumber;
	/**
        * The user name (uid) to use for logging into the SAS server for this particular 
	* <code>Connection</code>.
        */
        private transient String userName="";
        /**
        * The data source name (DSN) for this particular <code>Connection</code>.
        */
        private transient String dataSourceName;
        /**
        * The password (pwd) to use for logging into the SAS server for this particular 
	* <code>Connection</code>.
        */
        private transient SafeStore safeP = new SafeStore("");
	/**
         * A description of this data source.
        */
        private transient String description;
   	/**
         * use Windows Authentication rather than user and password.
        */
        private transient boolean isTrusted;
  	/**
         * Use single signon service
        */
        private transient String usesspi = "none";
   	/**
         * Kerberos Service Principal Name for server
        */
        private transient String spn = "";
	/**
         * Cursor Type.
        */
	private transient String cursorType="TKTS_CUR_USE_IF_NEEDED";
  	/**
         * Connection String.
        */       
	private transient String connectionString="";
 	/**
         * size of the statement pool.
        */       
	private transient int statementPoolSize;
  	/**
         * default size for rows
        */       
	private transient int defaultFetchSize;
	/**
         * This sets the login timeout for the connection.
        */
        private int loginTimeout;	
	/**
         * The log writer for this data source.
        */
        private transient PrintWriter logWriter=null;
        /**
         * Sets the log writer for this <code>BaseDataSource</code> object.
         * <p>
         * The log writer is a character output stream to which logging
	 * and tracing messages for this data source object instance are printed.
         * When a <code>BaseDataSource</code> object is created the log writer is initially null.
         * @param out the print writer object to write the messages to.
        */
	public void setLogWriter(PrintWriter out)
	{
		logWriter=out;
	}
	/**
         * Gets the log writer queue for this <code>BaseDataSource</code> object.
         * <p>
         * The log writer queue is a character output stream to which all logging and tracing messages 
	 * for this data source object instance will be printed.
         * @return print writer object to write the messages too.
         */
	public PrintWriter getLogWriter()
	{
		return logWriter;	
	}
	/**
         * Sets the URL to use when connecting to the server for this <code>BaseDataSource</code> 
	 * object. \param URL The URL for connecting to the server. The URL should NOT pass the username
	 * and password via the URL string (i.e. NEVER do this http://path?username=uid&password=pwd
	 * as it is very insecure. An example for a proper URL is http://path).
        */
	public void setServerURL(String URL)
	{
		serverURL=URL;		
	}
	/**
         * Gets the URL used for the implementation of this <code>BaseDataSource</code> object.
         * @return server URL to connect too. 
        */
	public String getServerURL()
	{
		return serverURL;
	}
	/**
         * Sets the user name to use when logging into the data source to
	 * obtain a connection.
         * @param S, username or uid to use when creating the connection.
         */
	public void setUserName(String S)
	{
		userName=S;
	}
	/**
         * Gets the user name used for getting a connection from this <code>BaseDataSource</code> object.
         * @return the user name. 
        */
	public String getUserName()
	{
		return userName;
	}
        /**
         * Sets the password to use when logging into the data source to
         * obtain a connection.
         * @param sp the password or pwd to use when logging into the data source.
        */
	public void setPassword(String sp)
	{
		// Replaces the store rather than updating it. getPassword and populateProperties read
		// whichever store is current.
		safeP=new SafeStore(sp);
	}
	/**
         * Gets the password used for getting a connection from this <code>BaseDataSource</code> object.
         * @return the password. 
        */
	public String getPassword()
	{
		return safeP.getValue();
	}
	/**
	 * Sets the cursorType
	 * @param type the type of cursor
	*/
	public void setCursorType(String type)
	{
		cursorType=type;
	}
        /**
	 * Gets the cursorType
         * @return the cursorType
        */
	public String getCursorType()
	{
		return cursorType;
	}
	/**
         * Sets the data source name.
         * @param sn the data source name or DSN to use when connecting to the host.
        */
	public void setDataSourceName(String sn)
	{
		dataSourceName=sn;
	}
	/**
         * Gets the data source name in use by this <code>BaseDataSource</code> object.
         * @return The data source name corresponding to the data source in use.
        */
	public String getDataSourceName()
	{
		return dataSourceName;
	}
	/**
         * Sets the name of the server.
         * @param sn The name of the server.
        */
	public void setServerName(String sn)
	{
		serverName=sn;
	}
	/**
         * Gets the name of the server for this <code>BaseDataSource</code> object.
         * @return server name in use by this <code>BaseDataSource</code> object.
        */
	public String getServerName()
	{
		return serverName;
	}
	/**
         * Sets the port number used to connect to the server.
         * @param port The port number to use when connecting.
        */
	public void setPortNumber(int port)
	{
		portNumber=port;
	}
	/**
         * Gets the port number for this <code>BaseDataSource</code> object.
         * @return The port number used when connecting.
        */
	public int getPortNumber()
	{
		return portNumber;	
	}
	/**
         * Sets the user name to use when logging into the data source to
         * obtain a connection.
         * @param S, username or uid to use when creating the connection.
         */
        public void setUser(String S)
        {
   		// setUser and getUser are aliases for setUserName and getUserName and share the same
   		// field.
   		setUserName(S);
	}
        /**
         * Gets the user name used for getting a connection from this <code>BaseDataSource</code> object.
         * @return the user name.
        */
        public String getUser()
        {
                return getUserName();
        }


	/**
         * Sets the connection string attribute.
         * @param CS The connection string to use when connecting.
        */
        public void setConnectionString(String CS)
        {
                connectionString=CS;
        }
	 /**
         * Gets the connection string attribute.
         * @return The connection string.
        */
        public String getConnectionString()
        {
                return connectionString;
        }

	/**
         * Sets the statementPoolSize attribute.
         * @param SPS the size of the statement pool.
        */
        public void setStatementPoolSize(int SPS)
        {
                statementPoolSize=SPS;
        }
	 /**
         * Gets the statementPoolSize attribute.
         * @return The statementPoolSize in number.
        */
        public int getStatementPoolSize()
        {
                return statementPoolSize;
        }
	/**
         * Is trusted. 
         * @return True if trusted else False.
        */
        public boolean getTrusted()
        {
                return isTrusted;
        }
 
        /**
         * Sets whether the connection is trusted.
         * @param value Boolean value
        */
        public void setTrusted(boolean value)
        {
                isTrusted = value;
        }

	/**
         * Gets the defaultFetchSize attribute.
         * @return The defaultFetchSize in number.
        */
        public int getDefaultFetchSize()
        {
                return defaultFetchSize;
        }
	/**
         * Sets the defaultFetchSize attribute.
         * @param FS the size of the fetch size.
        */
        public void setDefaultFetchSize(int FS)
        {
                defaultFetchSize=FS;
        }
	/** 
         * get the description.
         * @return The description in String.
        */
        public String getDescription()
        {
                return description;
        }
        /** 
         * Sets the description.
         * @param value the value of description to set.
        */
        public void setDescription(String value)
        {
                description = value;
        }
	 /** 
         * Gets the SPN
         * @return The spn in String.
        */
        public String getSpn()
        {
            return spn;
        }
	/** 
         * Sets the spn.
         * @param value the value of spn to set.
        */
        public void setSpn(String value)
        {
            spn = value;
        }
	 /** 
         * Gets the SSPI.
         * @return The SSPI in String.
        */
        public String getUsesspi()
        {
            return usesspi;
        }
	/**
         * Sets the sspi.
         * @param value the value of sspi to set.
        */
	public void setUsesspi(String value)
	{
		usesspi = value;
	}
 	/**
         * Gets the login timeout for this <code>DataSource</code> object.
         * @return The login timeout, in seconds, for connecting to the server.
        */
	public int getLoginTimeout() throws SQLException
	{
		// A subclass may declare its own loginTimeout field. This getter reads only the field
		// declared in this class.
		return loginTimeout;
	}
	/**
         * Sets the login timeout for this <code>DataSource</code> object.
         * @param seconds The login timeout, in seconds, to use for connecting to the server.
        */
	public void setLoginTimeout(int seconds) throws SQLException
	{
		loginTimeout=seconds;
	}
	/**
	* Populate properties from the object into the properties object before spawning it off to the
	* native method.
	* @param user, the user-id to log in.
	* @param passwd, the password of the user.
	* @return the properties.
	*/
	protected Properties populateProperties(String user,String passwd)
        {
                // Explicit arguments take precedence over stored values. A null user or passwd
                // falls back to the stored value on its own, so a caller can pass one and inherit
                // the other.
                Properties properties=new Properties();
		String pUID=null;	
		String pPWD=null;	
		if(user!=null)
		{
			pUID=user;
		}
		else
		{
			pUID=userName;
		}
		if(passwd!=null)
		{
			pPWD=passwd;
		}
		else
		{
			pPWD=safeP.getValue();
		}
                // Credentials are added only as a pair. If either one resolves to null, neither
                // key is set.
                if(pUID!=null && pPWD!=null)
                {
                        properties.setProperty("userName",pUID);
                        properties.setProperty("password",pPWD);
                }
                // Properties rejects null values with NullPointerException, so cursorType and
                // connectionString must not have been set to null. Numbers and booleans are stored
                // as text: a fetch size of 100 becomes "100", and trusted becomes "true" or
                // "false". serverURL, spn, usesspi, statementPoolSize and loginTimeout are not
                // copied into the result.
                properties.setProperty("cursorType",cursorType);
                properties.setProperty("constring",connectionString);
		properties.setProperty("defaultFetchSize",Integer.toString(defaultFetchSize));
		properties.setProperty("trusted", Boolean.toString(isTrusted));
                return properties;
        }
}
