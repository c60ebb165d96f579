package com.ralnoro.tkts.logging;

import com.ralnoro.tkts.stats.StatisticItem;

import java.util.ResourceBundle;

import org.apache.log4j.Level;

/**
 * Holds process-wide logging settings in static fields shared by every subclass. The static
 * setters change them for all loggers at once, and reads are plain field reads with no
 * synchronization.
 */
public abstract class AbstractLogger
{	
	/** 
        * The TRACE configuration value that enables all of the system trace logging.
        */
	public static final String TRACE = "TRACE";
        /** 
        * The DEBUG configuration value that enables just the debug logging for Statistics.
        */
        public static final String DEBUG = "DEBUG";
       /** 
        * The INFO configuration value that enables the logging of information, warning, error and fatal messages.
        */
	public static final String INFO = "INFO";
	/** 
        * The WARN configuration value that enables the logging of warning messages.
        */
        public static final String WARN = "WARN";
        /** 
        * The ERROR configuration value that enables the logging of error messages.
        */
        public static final String ERROR = "ERROR";
        /** 
        * The FATAL configuration value that enables the logging of fatal messages.
        */
        public static final String FATAL = "FATAL";
        /** 
        * The ALL configuration value that enables the logging of all of the messages.
        */
        public static final String ALL = "ALL";
        /** 
        * The OFF configuration value that disables the logging of all of the messages.
        */
	public static final String OFF = "OFF";
        /** 
        * The Trace To null option.
        */	
	public static final String TRACE_TO_NULL = "null";
        /** 
        * The Immediate Flush option.
        */	
	public static final String IMMEDIATE_FLUSH_STR = "IMMEDIATE_FLUSH";
        /** 
        * The Buffered Flush option.
        */	
	public static final String BUFFERED_IO_STR = "BUFFERED_IO";		
	/** 
         * The default temporary directory for the os.
         */
	public static String jvmTempDirectory=System.getProperty("java.io.tmpdir");
	/**
         * The file separator for the os.
         */
	public static String jvmFileSeparator=System.getProperty("file.separator");
	/**
         * The name of the default logfile.
         */
        public static String JDBC_LOG="dfs_jdbc.log";
	/**
         * The name of the stats logfile.
         */
	public static String JDBC_STATS_LOG="dfs_jdbc_stats.log";
	/**
         * The name of the error logfile.
         */
	public static String JDBC_ERROR_LOG="dfs_jdbc_error.log";
	/**
	* The flush option, flush after everything.
	*/	
	public static final int IMMEDIATE_FLUSH=1;
	/**
	* The flush option for buffered io.
	*/	
	public static final int BUFFERED_IO=2;
	/**
	* The flag to set each and every stats.
	*/	
	public static final int DEBUG_ALL=3;
	/**
	* The flag to set only overall stats.
	*/	
	public static final int DEBUG_OVERALL_STATS=4;
	/**
        * The default unit of time is in seconds.
        */
	protected static final int DEFAULT_MEASUREMENT=2;
	/** 
        * The trace option
        */  
	public static boolean isTrace=false;
	/** 
        * The debug option
        */  
	public static boolean isDebug=false;
	/** 
        * The info option
        */  
	public static boolean isInfo=false;
	/** 
        * The warn option
        */  
	public static boolean isWarn=false;
	/** 
        * The error option 
        */  
	public static boolean isError=false;
	/** 
        * The fatal option
        */  
	public static boolean isFatal=false;
	/** 
        * The all option
        */  
	public static boolean isAll=false;
	/** 
        * The off option
        */  
	public static boolean isOff=true;
	/** 
        * The trace to null option, which is to trace to none.
        */
	public static boolean isTraceToNull=false;
	/** 
        * The default level, to disable all options.
        */
	public static Level DEFAULT_LEVEL=Level.OFF;
	/** 
        * The flush number the meaning of the number is defined by which
	* option is set.
        */
	public static int flush;
	/** 
        * The level of debugging, how much is being debugged. This refers to each statistic or the
	* over all statistics.
        */
	public static int debug;
	/** 
        * The unit of measure which is used while timing statistics.
        */
	public static int debugUnit;
	/**
	 * Runs once at class load, after the field initializers above, because Java runs static
	 * initializers in textual order. This is why the file-name fields already hold their bare
	 * names when the directory is prepended. Moving this block above them would let the
	 * initializers overwrite the prefixed paths.
	 */
	static
	{
		//If the temp directory is too short, use a fixed fallback directory.
		if (jvmTempDirectory.length()<3)
		{
			jvmTempDirectory="/home/centos/linux_java/";
		}
		// The names are appended to the directory, so it is given a trailing separator where it has
		// none: "/tmp" gives "/tmp/dfs_jdbc.log".
		if (!jvmTempDirectory.endsWith(jvmFileSeparator))
		{
			jvmTempDirectory=jvmTempDirectory+jvmFileSeparator;
		}
		JDBC_LOG=jvmTempDirectory+JDBC_LOG;
		JDBC_STATS_LOG=jvmTempDirectory+JDBC_STATS_LOG;
		JDBC_ERROR_LOG=jvmTempDirectory+JDBC_ERROR_LOG;
		//Print the log file paths.
		System.out.println(JDBC_LOG);
		System.out.println(JDBC_STATS_LOG);
		System.out.println(JDBC_ERROR_LOG);
	}
	public AbstractLogger()
	{
	}
	/**
         * Log the statistics(debugging message) for a particular statistics message
         * using timestamp.
         * @param component the name of the component(Connection, statement, etc.).
         * @param mStats the statistic message that includes the name of timemark, count, max value,mean value,
         * min value, the total value and the overall error count since the creation of the statistics object.
        */
        public abstract void logStatistics(String component,StatisticItem mStats);
        /**
         * Log the statistics(debugging message) for a particular statistics message.
         * using timestamp.
         * @param mStats the statistic message that includes the name of timemark, count, max value,mean value,
         * min value, the total value and the overall error count since the creation of the statistics object.
        */
	public abstract void logStatistics(StatisticItem mStats);
        /**
         * Log the overall statistics for a particular driver connection.
         * @param mStats the statistic message that includes the name of timemark(which is overall), count, max 
	 * value,mean value, min value, the total value and the overall error count since the creation of the statistics 
	 * object.
        */
	public abstract void logOverallStatistics(StatisticItem mStats);
	/**
         * Log the Overall statistics for a particular driver connection.
         * @param component The name of the component (typically it will be connection).
         * @param count The total count of objects on which the statistics have been taken(number of connections
         * created).
         * @param mean The mean value for all of the objects which have been timed.
         * @param min The minimum value for all of the objects which have all been timed.
         * @param max The maximum value for all of the objects which have been timed.
         * @param total The total value for all objects added together(basically the total time spent).
         * @param errors The total number of errors(like unhandled exceptions) since the creation of the 
         * statistics object.
        */
	public abstract void logOverallStatisticsTotals(String component,long count,double mean,double min,
		double max,long total,
		long errors);
	/**
         * Prints debugging information.
         * @param msg The debugging information to write.
        */
	public abstract void debug(String msg);
	/**
         * Logs an error message.
         * @param msg The error message to log.
        */
	public abstract void error(Object msg);
	  /**
         * Logs an error and the stack trace associated with the specified <code>Throwable<code>.
         * @param errorMessage The error message to log.
         * @param realException The exception to log.
        */
	public abstract void error(Object errorMessage,Throwable realException);
	/**
         * Logs a fatal error.
         * @param msg The fatal error message to log.
        */
	public abstract void fatal(Object msg);
	/**
         * Logs a fatal error and the stack trace associated with the specified <code>Throwable<code>.
         * @param fatalErrorMessage The fatal error message to log.
         * @param realException The exception to log.
        */
	public abstract void fatal(Object fatalErrorMessage,Throwable realException);
	/**
         * Logs information.
         * @param msg The information to write.
        */
	public abstract void info(Object msg);
	/**
         * Logs information and the stack trace associated with the specified <code>Throwable<code>.
         * @param infoMessage The informational message to log.
         * @param realException The exception to log.
        */
	public abstract void info(Object infoMessage,Throwable realException);
	/**
         * Prints a trace message.
         * @param msg The debugging message to write.
         * @param parameterObject The object to include in the trace message.
        */
	public abstract void trace(String msg,Object parameterObject);
	/**
         * Prints a trace message.
         * @param msg The debugging message to write.
        */
	public abstract void trace(Object msg);
	/**
         * Logs a trace error and the stack trace associated with the specified <code>Throwable</code>.
         * @param traceErrorMessage The trace error message to log.
         * @param realException The exception to log.
        */
	public abstract void trace(Object traceErrorMessage,Throwable realException);
	/**
         * Logs a warning.
         * @param msg The warning message to log.
        */
	public abstract void warn(Object msg);
	/**
         * Logs a warning message.
         * @param msg The warning message to write.
         * @param parameterObject The object to include in the warning message.
        */
	public abstract void warn(String msg,Object parameterObject);
	/**
         * Logs an information message.
         * @param msg The information message to write.
         * @param parameterObject The object to include in the information message.
        */
	public abstract void info(String msg,Object parameterObject);
	/**
         * Logs an entry message.
         * @param msg the entry message
        */
        public abstract void entry(String msg);
	/**
         * Logs an entry message.
         * @param msg the entry message
         * @param parameterObject, the object that is included in the entry message.
        */
        public abstract void entry(String msg,Object parameterObject);
        /**
         * Logs an exit message.
         * @param msg the exit message
        */
        public abstract void exit(String msg);
        /**
        * Logs an exit message.
        * @param msg the exit message.
        * @param param the object that is included in the exit message.
        */
        public abstract void exit(String msg,Object param);
	/**
         * Gets the <code>ResourceBundle</code> for this logger.
         * @return The <code>ResourceBundle</code> for this logger.
        */			
	public abstract Object getResourceBundle();
	/**
         * Sets the <code>ResourceBundle</code> for this logger.
         * @param rb The <code>ResourceBundle</code> for this logger. 
        */
	public abstract void setResourceBundle(ResourceBundle rb);
	/**
         * Sets the level of debugging desired in the properties file. 
        */
	public static void setLevel(String level)
	{
		// Null only sets isOff. Flags turned on by an earlier call stay on.
		if (level==null)
		{
			isOff=true;

		}
		else
		{
			// Every branch only turns flags on, apart from isOff, so repeated calls accumulate.
			// For example, setLevel("ERROR") then setLevel("INFO") leaves isInfo, isWarn, isError
			// and isFatal all true. Matching ignores case.
			if (level.equalsIgnoreCase(TRACE_TO_NULL))
			{
				// This is the only level that also sets isDebug and forces per-statistic
				// debugging. A later setDebugAll call can still overwrite debug.
				isTraceToNull=true;
				isTrace=true;
				isInfo=true;
				isWarn=true;
				isError=true;
				isFatal=true;
				isDebug=true;
				debug=DEBUG_ALL;
				isOff=false;
			}	
			else if(level.equalsIgnoreCase(TRACE))
			{
				isTrace=true;
				isInfo=true;
				isWarn=true;
				isError=true;
				isFatal=true;
				isOff=false;
			}
			else if (level.equalsIgnoreCase(DEBUG))
			{
				// DEBUG enables statistics debugging alone. It does not turn on info, warn, error
				// or fatal.
				isDebug=true;
				isOff=false;
			}
			else if (level.equalsIgnoreCase(INFO))
			{
				isInfo=true;
				isWarn=true;
				isError=true;
				isFatal=true;
				isOff=false;
			}
			else if (level.equalsIgnoreCase(WARN))
			{
				isWarn=true;
				isError=true;
				isFatal=true;
				isOff=false;
			}
			else if(level.equalsIgnoreCase(ERROR))
			{
				isError=true;
				isFatal=true;
				isOff=false;
			}
			else if (level.equalsIgnoreCase(FATAL))
			{
				isFatal=true;
				isOff=false;
			}
			else if (level.equalsIgnoreCase(ALL))
			{
				// ALL sets the same message flags as TRACE, plus isAll, but not isDebug.
				isAll=true;
				isTrace=true;
				isInfo=true;
				isWarn=true;
				isError=true;
				isFatal=true;
				isOff=false;
			}
			else if(level.equalsIgnoreCase(OFF))
			{
				isOff=true;
			}
			else
			{
				// An unrecognized level is handled like OFF. Setting isOff does not clear the
				// other flags.
				isOff=true;
			}
		}
	}
	/**
         * Sets the flush option desired.
         * @param option The flushing option using buffered appender
        */
	public static void setFlush(String option)
	{
		// Null and anything other than Y, YES, N or NO (any case) fall back to immediate flush.
		// Only N or NO selects buffered IO.
		if (option==null)
		{
			flush=IMMEDIATE_FLUSH;	
		}
		else if (option.equalsIgnoreCase("Y") || option.equalsIgnoreCase("YES"))
		{
			flush=IMMEDIATE_FLUSH;
		}
		else if(option.equalsIgnoreCase("N") || option.equalsIgnoreCase("NO"))
		{
			flush=BUFFERED_IO;
		}
		else
		{
			flush=IMMEDIATE_FLUSH;
		}
	}
       /**
         * Sets the debugAll option desired for statistics 
         * 
        */	
	public static void setDebugAll(String option)
	{
		// Null and unrecognized values select per-statistic debugging. Only N or NO limits it to
		// overall statistics.
		if (option==null)
		{
			debug=DEBUG_ALL;
		}
		else if (option.equalsIgnoreCase("Y") || option.equalsIgnoreCase("YES"))
		{
			debug=DEBUG_ALL;
		}
		else if (option.equalsIgnoreCase("N") || option.equalsIgnoreCase("NO"))
		{
			debug=DEBUG_OVERALL_STATS;	
		}
		else
		{
			debug=DEBUG_ALL;
		}
	}
	/**
         * Sets the measurement unit for the statistics 
         * 
        */
	public static void setMeasurementUnit(String option)
	{
		// These codes must stay in step with getDebugUnit: 0 ns, 1 ms, 2 s, 3 min. Null, "s" and
		// any other value map to DEFAULT_MEASUREMENT, which is 2 (seconds).
		if (option==null)
		{
			debugUnit=DEFAULT_MEASUREMENT;
		}
		else if (option.equalsIgnoreCase("ns") )
		{
			debugUnit=0;
		}
		else if (option.equalsIgnoreCase("ms") )
		{
			debugUnit=1;
		}
		else if (option.equalsIgnoreCase("min") )
		{
			debugUnit=3;
		}
		else
		{
			debugUnit=DEFAULT_MEASUREMENT;
		}
	}
	/**
         * Gets the flush option  
         * @return The number of the flush option (immediate flush or buffered)
        */
	public static int getFlush()
	{
		// Returns 0, which matches neither option constant, until setFlush has been called.
		return flush;
	}
	/**
         * Gets the flush type option as a String
         * @return The flush option 
        */
	 public static String getFlushType()
	 {	
		String flushType="";
                // Anything other than IMMEDIATE_FLUSH reports BUFFERED_IO, including the initial 0
                // before setFlush runs.
                if(flush==IMMEDIATE_FLUSH)
                {
                        flushType=IMMEDIATE_FLUSH_STR;
                }
                else
                {
                        flushType=BUFFERED_IO_STR;
                }
		return flushType;
	 }
	 /**
         * Returns the values of debugAll
         * @return The value of debugAll
         */
	 public static boolean isDebugAll()
	 {
		// debug starts at 0, so this is false until setDebugAll or setLevel("null") has run.
		return debug==DEBUG_ALL;
	 }
	 /**
         * Returns the values of debugUnit
         * @return The value of debugUnit
        */
	 public static int getMeasurementUnit()
	 {
		return debugUnit;
	 }
	 /**
         * Returns the measurement unit of the statistics as a string.
	 * @return The debug unit in string.
        */
	 public static String getDebugUnit()
	 {	
		// This is the inverse of setMeasurementUnit. debugUnit starts at 0, so before
		// setMeasurementUnit runs this reports "ns", not the seconds default. Codes outside 0 to 3
		// report "s".
		switch (debugUnit)
		{
			case 0: return "ns";
			case 1:return "ms";
			case 2:return "s";
			case 3:return "min";
			default: return "s";
		}
	 }	
}
