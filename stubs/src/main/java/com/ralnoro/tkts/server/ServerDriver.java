// Stand-in for the federation server behind jdbc:sastkts URLs: answers them with an in-memory H2 database.
package com.ralnoro.tkts.server;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Answers jdbc:sastkts://HOST:PORT with a connection to an in-memory H2 database named after host
 * and port that lives as long as the JVM, logging in with the userName and password properties.
 */
public class ServerDriver implements Driver
{
    /**
     * The start of the URLs this driver accepts.
     */
    private static final String URL_PREFIX = "jdbc:sastkts:";

    static
    {
        // DriverManager's service loading creates the driver; a driver registers itself.
        try
        {
            DriverManager.registerDriver(new ServerDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Connects to the database that stands for the server.
     * @param url jdbc:sastkts://HOST:PORT.
     * @param info the userName and password to log in with.
     * @return the connection, or null for a URL of another driver.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        String name = url.substring(URL_PREFIX.length()).replaceAll("[^A-Za-z0-9]", "_");
        return DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1",
                info.getProperty("userName"), info.getProperty("password"));
    }

    /**
     * Tells whether a URL is one of the server's.
     * @param url the URL.
     * @return true for URLs starting with jdbc:sastkts:.
     */
    @Override
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(URL_PREFIX);
    }

    /**
     * @return no properties beyond userName and password are asked for.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    /**
     * @return 1.
     */
    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    /**
     * @return 0.
     */
    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    /**
     * @return false: this is a stand-in.
     */
    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    /**
     * @throws SQLFeatureNotSupportedException always.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
