/*
 * Parses schema attribute text after trimming it. A boolean is true only for "true" or "1", and
 * null gives false. A non-negative integer maps null to 1, and any non-numeric or negative text
 * becomes QueryException err:FOAR0002.
 */
package com.dorlafen.xml;

class ValueParser
{
	public static boolean parseBoolean(String value) throws QueryException
	{
		if (value == null) return false;
		value = value.trim();
		return value.equals("true") || value.equals("1");
	}

	public static int parseNonNegative(String value) throws QueryException
	{
		if (value == null) return 1;
		value = value.trim();
		try
		{
			int result = Integer.parseInt(value);
			if (result < 0) throw new QueryException(2, "err:FOAR0002",
				"Need a NonNegativeInteger, but met " + value);
			return result;

		}
		catch (Exception e)
		{
			throw new QueryException(2, "err:FOAR0002", e.getMessage());
		}
	}
}
