package com.ralnoro.tkts.logging;

import com.ralnoro.tkts.stats.StatisticItem;

import java.util.ResourceBundle;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.NullAppender;

/**
 * An AbstractLogger over a log4j Logger. Each method writes only when AbstractLogger's settings
 * let it. Messages go to JDBC_LOG, error and fatal messages also to JDBC_ERROR_LOG, statistics to
 * JDBC_STATS_LOG. log4j is set up when the first message is written, from the settings of that
 * moment.
 */
public class Log4jLogger extends AbstractLogger
{
	/**
	 * The log4j logger that the statistics are written to.
	 */
	private static final Logger statsLogger=Logger.getLogger(Log4jLogger.class.getName()+".stats");
	/**
	 * Whether log4j has been set up.
	 */
	private static boolean configured=false;
	/**
	 * The log4j logger that this logger writes to.
	 */
	private final Logger logger;
	/**
	 * Creates a logger over the log4j logger of a name.
	 * @param name the name of the logger.
	 */
	public Log4jLogger(String name)
	{
		logger=Logger.getLogger(name);
	}
	/**
	 * Sets log4j up once: the files, or NullAppenders with isTraceToNull.
	 */
	private static synchronized void configure()
	{
		if (configured)
		{
			return;
		}
		configured=true;
		Logger root=Logger.getRootLogger();
		root.setLevel(Level.ALL);
		statsLogger.setAdditivity(false);
		if (isTraceToNull)
		{
			root.addAppender(new NullAppender());
			statsLogger.addAppender(new NullAppender());
		}
		else
		{
			root.addAppender(createFileAppender(JDBC_LOG,null,"%d [%t] %-5p %c - %m%n"));
			root.addAppender(createFileAppender(JDBC_ERROR_LOG,Level.ERROR,"%d [%t] %-5p %c - %m%n"));
			statsLogger.addAppender(createFileAppender(JDBC_STATS_LOG,null,"%d %m%n"));
		}
	}
	/**
	 * Creates a file appender that flushes as getFlush says.
	 * @param fileName the file to append to.
	 * @param threshold the lowest level written, or null for all.
	 * @param pattern the layout of a line.
	 * @return the appender.
	 */
	private static Appender createFileAppender(String fileName,Level threshold,String pattern)
	{
		FileAppender appender=new FileAppender();
		appender.setFile(fileName);
		appender.setLayout(new PatternLayout(pattern));
		appender.setThreshold(threshold);
		appender.setBufferedIO(getFlush()==BUFFERED_IO);
		appender.setImmediateFlush(getFlush()!=BUFFERED_IO);
		appender.activateOptions();
		return appender;
	}
	/**
	 * Writes a message when logging is on and its flag is set.
	 * @param enabled the flag of the message's level.
	 * @param level the log4j level.
	 * @param msg the message.
	 * @param realException the exception whose stack trace is written, or null.
	 */
	private void write(boolean enabled,Level level,Object msg,Throwable realException)
	{
		if (isOff || !enabled)
		{
			return;
		}
		configure();
		logger.log(level,msg,realException);
	}
	/**
	 * Writes a statistics line when logging is on and isDebug is set.
	 * @param component the component, or null.
	 * @param mStats the statistic.
	 */
	private void writeStatistics(String component,StatisticItem mStats)
	{
		if (isOff || !isDebug)
		{
			return;
		}
		configure();
		statsLogger.debug((component==null?"":component+" ")+mStats+" unit="+getDebugUnit());
	}
	@Override
	public void logStatistics(String component,StatisticItem mStats)
	{
		writeStatistics(component,mStats);
	}
	@Override
	public void logStatistics(StatisticItem mStats)
	{
		writeStatistics(null,mStats);
	}
	@Override
	public void logOverallStatistics(StatisticItem mStats)
	{
		writeStatistics(null,mStats);
	}
	@Override
	public void logOverallStatisticsTotals(String component,long count,double mean,double min,
		double max,long total,long errors)
	{
		writeStatistics(component,new StatisticItem("overall",count,max,mean,min,total,errors));
	}
	@Override
	public void debug(String msg)
	{
		write(isDebug,Level.DEBUG,msg,null);
	}
	@Override
	public void error(Object msg)
	{
		write(isError,Level.ERROR,msg,null);
	}
	@Override
	public void error(Object errorMessage,Throwable realException)
	{
		write(isError,Level.ERROR,errorMessage,realException);
	}
	@Override
	public void fatal(Object msg)
	{
		write(isFatal,Level.FATAL,msg,null);
	}
	@Override
	public void fatal(Object fatalErrorMessage,Throwable realException)
	{
		write(isFatal,Level.FATAL,fatalErrorMessage,realException);
	}
	@Override
	public void info(Object msg)
	{
		write(isInfo,Level.INFO,msg,null);
	}
	@Override
	public void info(Object infoMessage,Throwable realException)
	{
		write(isInfo,Level.INFO,infoMessage,realException);
	}
	@Override
	public void trace(String msg,Object parameterObject)
	{
		write(isTrace,Level.TRACE,msg+" "+parameterObject,null);
	}
	@Override
	public void trace(Object msg)
	{
		write(isTrace,Level.TRACE,msg,null);
	}
	@Override
	public void trace(Object traceErrorMessage,Throwable realException)
	{
		write(isTrace,Level.TRACE,traceErrorMessage,realException);
	}
	@Override
	public void warn(Object msg)
	{
		write(isWarn,Level.WARN,msg,null);
	}
	@Override
	public void warn(String msg,Object parameterObject)
	{
		write(isWarn,Level.WARN,msg+" "+parameterObject,null);
	}
	@Override
	public void info(String msg,Object parameterObject)
	{
		write(isInfo,Level.INFO,msg+" "+parameterObject,null);
	}
	@Override
	public void entry(String msg)
	{
		write(isTrace,Level.TRACE,msg,null);
	}
	@Override
	public void entry(String msg,Object parameterObject)
	{
		write(isTrace,Level.TRACE,msg+" "+parameterObject,null);
	}
	@Override
	public void exit(String msg)
	{
		write(isTrace,Level.TRACE,msg,null);
	}
	@Override
	public void exit(String msg,Object param)
	{
		write(isTrace,Level.TRACE,msg+" "+param,null);
	}
	@Override
	public Object getResourceBundle()
	{
		return logger.getResourceBundle();
	}
	@Override
	public void setResourceBundle(ResourceBundle rb)
	{
		logger.setResourceBundle(rb);
	}
}
