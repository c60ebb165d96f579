package com.ralnoro.tkts.logging;

/**
 * Hands out the driver's loggers.
 */
public class LoggerFactory
{
	/**
	 * Gets a new logger for a name.
	 * @param name the name of the logger, typically a class name.
	 * @return the logger.
	 */
	public static AbstractLogger getLogger(String name)
	{
		return new Log4jLogger(name);
	}
}
