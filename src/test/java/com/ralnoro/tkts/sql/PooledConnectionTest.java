package com.ralnoro.tkts.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.tkts.util.SafeStore;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

/**
 * The data source's credentials and the pooled connections it gives to the server stand-in.
 */
class PooledConnectionTest
{
    /**
     * A data source for the stand-in server on the given port, logging in as sa with "secret".
     */
    private static FSConnectionPoolDataSource dataSource(int port)
    {
        FSConnectionPoolDataSource ds = new FSConnectionPoolDataSource();
        ds.setServerName("localhost");
        ds.setPortNumber(port);
        ds.setUser("sa");
        ds.setPassword("secret");
        return ds;
    }

    /**
     * A password set on a data source is kept sealed and read back.
     */
    @Test
    void passwordIsKeptAndReadBack()
    {
        FSConnectionPoolDataSource ds = dataSource(1);
        assertEquals("secret", ds.getPassword());
        assertEquals("secret", ds.populateProperties(null, null).getProperty("password"));
        assertNull(new SafeStore((String) null).getValue());
    }

    /**
     * A pool manager gets a connection on which a statement runs; closing the handle notifies the
     * listener, and a second handle still works.
     */
    @Test
    void pooledConnectionHandsOutHandles() throws SQLException
    {
        PooledConnection pooled = dataSource(2).getPooledConnection();
        List<ConnectionEvent> closed = new ArrayList<>();
        pooled.addConnectionEventListener(new ConnectionEventListener()
        {
            public void connectionClosed(ConnectionEvent event)
            {
                closed.add(event);
            }

            public void connectionErrorOccurred(ConnectionEvent event)
            {
            }
        });
        Connection handle = pooled.getConnection();
        try (Statement st = handle.createStatement(); ResultSet rs = st.executeQuery("SELECT 6 * 7"))
        {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
        handle.close();
        assertEquals(1, closed.size());
        assertSame(pooled, closed.get(0).getSource());
        try (Statement st = pooled.getConnection().createStatement())
        {
            assertTrue(st.execute("SELECT 1"));
        }
        pooled.close();
    }

    /**
     * Wrong credentials are refused at login; a password passed in wins over the stored one.
     */
    @Test
    void loginUsesTheCredentialsGiven() throws SQLException
    {
        FSConnectionPoolDataSource ds = dataSource(3);
        ds.getPooledConnection().getConnection().close();
        PooledConnection wrong = ds.getPooledConnection("other", "wrong");
        assertThrows(SQLException.class, wrong::getConnection);
        ds.setPassword("stale");
        PooledConnection given = ds.getPooledConnection("sa", "secret");
        assertTrue(given.getConnection().isValid(1));
        given.close();
    }

    /**
     * getParentLogger is refused with the localized text naming it.
     */
    @Test
    void parentLoggerIsNotImplemented()
    {
        SQLFeatureNotSupportedException e = assertThrows(SQLFeatureNotSupportedException.class,
                () -> new FSConnectionPoolDataSource().getParentLogger());
        assertEquals("The method getParentLogger is not implemented.", e.getMessage());
    }

    /**
     * A null user or password falls back to the stored one, credentials are set only as a pair,
     * numbers and booleans are stored as text.
     */
    @Test
    void populatePropertiesRules()
    {
        FSConnectionPoolDataSource ds = dataSource(4);
        ds.setDefaultFetchSize(100);
        ds.setTrusted(true);
        Properties p = ds.populateProperties(null, "given");
        assertEquals("sa", p.getProperty("userName"));
        assertEquals("given", p.getProperty("password"));
        assertEquals("100", p.getProperty("defaultFetchSize"));
        assertEquals("true", p.getProperty("trusted"));
        ds.setPassword(null);
        p = ds.populateProperties("u", null);
        assertNull(p.getProperty("userName"));
        assertNull(p.getProperty("password"));
    }
}
