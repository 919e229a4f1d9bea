// Stand-in for the maker's torn.util library (not available): written from this project's callers only; see README.
package torn.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;

/** Text forms of the simple value classes used as attributes and keys. */
public class FormatHandlers
{
	public interface FormatHandler
	{
		String format(Object value);

		Object parse(String text) throws ParseException;
	}

	private static abstract class NumberHandler implements FormatHandler
	{
		public String format(Object value)
		{
			return value.toString();
		}

		public Object parse(String text) throws ParseException
		{
			try
			{
				return valueOf(text.trim());
			}
			catch (NumberFormatException e)
			{
				throw new ParseException("Not a number: " + text, 0);
			}
		}

		abstract Object valueOf(String text);
	}

	private static final FormatHandler STRING = new FormatHandler()
	{
		public String format(Object value)
		{
			return (String) value;
		}

		public Object parse(String text)
		{
			return text;
		}
	};

	private static final FormatHandler BOOLEAN = new FormatHandler()
	{
		public String format(Object value)
		{
			return value.toString();
		}

		public Object parse(String text) throws ParseException
		{
			if ("true".equalsIgnoreCase(text.trim()))
				return Boolean.TRUE;
			if ("false".equalsIgnoreCase(text.trim()))
				return Boolean.FALSE;
			throw new ParseException("Not a boolean: " + text, 0);
		}
	};

	public static FormatHandler formatHandlerForClass(Class<?> c)
	{
		if (c == String.class)
			return STRING;
		if (c == Boolean.class)
			return BOOLEAN;
		if (c == Long.class)
			return new NumberHandler()
			{
				Object valueOf(String text)
				{
					return Long.valueOf(text);
				}
			};
		if (c == Integer.class)
			return new NumberHandler()
			{
				Object valueOf(String text)
				{
					return Integer.valueOf(text);
				}
			};
		if (c == Double.class)
			return new NumberHandler()
			{
				Object valueOf(String text)
				{
					return Double.valueOf(text);
				}
			};
		if (c == BigInteger.class)
			return new NumberHandler()
			{
				Object valueOf(String text)
				{
					return new BigInteger(text);
				}
			};
		if (c == BigDecimal.class)
			return new NumberHandler()
			{
				Object valueOf(String text)
				{
					return new BigDecimal(text);
				}
			};
		throw new IllegalArgumentException("No format handler for " + c);
	}
}
