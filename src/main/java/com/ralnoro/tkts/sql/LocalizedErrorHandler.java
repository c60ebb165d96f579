package com.ralnoro.tkts.sql;

import com.ralnoro.tkts.iom.StatementWrapper;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Builds the driver's error messages and exceptions from the LocalizedErrors resource bundle.
 */
public class LocalizedErrorHandler
{
	/**
	 * The base name of the bundle that holds the messages.
	 */
	private static final String BUNDLE_NAME = "com.ralnoro.tkts.sql.LocalizedErrors";

	/**
	 * Gets the localized text of a message, formatted with its arguments.
	 * @param key the message's key in the bundle.
	 * @param args the values for the message's {0}, {1}, ... placeholders.
	 * @return the formatted text.
	 */
	public static String getLocalizedError(String key, String[] args)
	{
		String pattern = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		return MessageFormat.format(pattern, (Object[]) args);
	}

	/**
	 * Creates the exception that reports a failure in a server call.
	 * @param function the name of the call that failed.
	 * @param ex what the call threw; the cause of the result.
	 * @param statementWrapper the statement the call was made on.
	 * @param detail further detail; unused.
	 * @return an SQLException whose localized message names the function and ex's message.
	 */
	public static SQLException createExceptionsInFunction(String function, Exception ex,
			StatementWrapper statementWrapper, Object detail)
	{
		String[] args = {function, ex.getMessage()};
		return new SQLException(getLocalizedError("General.exceptionInFunction.fmt", args), ex);
	}
}
