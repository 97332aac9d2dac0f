/*
 * A journey attribute with a code, a from/to range stored as strings, and up to three text
 * variants. The getters parse the range and fall back between the texts.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import java.io.Serializable;

public class JourneyAttribute implements Serializable
{
	public static final int NOT_APPLICABLE = -1;
	private static final long serialVersionUID = -2727203378004742702L;
	private final String mFrom, mTo;

	private final String mCode;

	private String mNormal, mLong, mShort;

	public JourneyAttribute(final String from, final String to, final String code)
	{
		mFrom = from;
		mTo = to;
		mCode = code;
	}

	public String getCode()
	{
		return mCode;
	}

	public int getFrom()
	{
		// mFrom is parsed on every call; null or non-numeric text such as "ab" gives
		// NOT_APPLICABLE (-1).
		int from = NOT_APPLICABLE;
		try
		{
			from = Integer.parseInt(mFrom);
		}
		catch (NumberFormatException e)
		{

		}
		return from;
	}

	public int getTo()
	{
		int to = NOT_APPLICABLE;
		try
		{
			to = Integer.parseInt(mTo);
		}
		catch (NumberFormatException e)
		{

		}
		return to;
	}

	public String getNormal()
	{
		// Falls back from normal to short to long and finally to "", so it never returns null.
		if (mNormal != null)
		{
			return mNormal;
		}
		else if (mShort != null)
		{
			return mShort;
		}
		else if (mLong != null)
		{
			return mLong;
		}
		else
		{
			return "";
		}
	}

	public String getShort()
	{
		// Falls back only to the normal text, so the result is null when neither short nor normal
		// is set.
		if (mShort != null)
		{
			return mShort;
		}
		else
		{
			return mNormal;
		}
	}

	public void setLong(final String l)
	{
		mLong = l;
	}

	public void setNormal(final String n)
	{
		mNormal = n;
	}

	public void setShort(final String s)
	{
		mShort = s;
	}
}
