package com.ralnoro.tkts.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A physical connection to the server that a pool manager holds. getConnection hands out handles
 * to it; closing a handle tells the listeners instead of closing the physical connection.
 */
public class FSPooledConnection implements PooledConnection
{
        /**
         * The URL of the server.
         */
        private transient String serverURL;
        /**
         * This object's own copy of the connection properties.
         */
        private transient Properties properties=new Properties();
        /**
         * The physical connection, opened by the first getConnection.
         */
        private transient Connection physicalConnection;
        /**
         * The listeners told when a handle is closed.
         */
        private transient List<ConnectionEventListener> listeners=new CopyOnWriteArrayList<>();

        /**
         * Creates a pooled connection. The properties are copied, since the caller clears them.
         * @param URL the URL of the server.
         * @param props the connection properties, the credentials among them.
         */
        public FSPooledConnection(String URL,Properties props)
        {
                serverURL=URL;
                properties.putAll(props);
        }
        /**
         * Gets a handle to the physical connection, which the first call opens.
         * @return a connection whose close tells the listeners connectionClosed.
         */
        @Override
        public synchronized Connection getConnection() throws SQLException
        {
                if(physicalConnection==null)
                {
                        physicalConnection=DriverManager.getConnection(serverURL,properties);
                }
                Connection physical=physicalConnection;
                return (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(),
                        new Class<?>[] {Connection.class},(proxy,method,args)->
                        {
                                if(method.getName().equals("close") && method.getParameterCount()==0)
                                {
                                        ConnectionEvent event=new ConnectionEvent(this);
                                        for(ConnectionEventListener listener : listeners)
                                        {
                                                listener.connectionClosed(event);
                                        }
                                        return null;
                                }
                                try
                                {
                                        return method.invoke(physical,args);
                                }
                                catch(InvocationTargetException ite)
                                {
                                        throw ite.getCause();
                                }
                        });
        }
        /**
         * Closes the physical connection.
         */
        @Override
        public synchronized void close() throws SQLException
        {
                if(physicalConnection!=null)
                {
                        physicalConnection.close();
                }
        }
        /**
         * Registers a listener for the closing of handles.
         * @param listener the listener.
         */
        @Override
        public void addConnectionEventListener(ConnectionEventListener listener)
        {
                listeners.add(listener);
        }
        /**
         * Removes a listener.
         * @param listener the listener.
         */
        @Override
        public void removeConnectionEventListener(ConnectionEventListener listener)
        {
                listeners.remove(listener);
        }
        /**
         * Does nothing: this code pools no statements.
         * @param listener the listener.
         */
        @Override
        public void addStatementEventListener(StatementEventListener listener)
        {
        }
        /**
         * Does nothing: this code pools no statements.
         * @param listener the listener.
         */
        @Override
        public void removeStatementEventListener(StatementEventListener listener)
        {
        }
}
