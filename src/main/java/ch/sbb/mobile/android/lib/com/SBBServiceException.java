/*
 * An exception that carries a localized, user-facing message and a code string. It extends
 * SAXException, so it can be thrown from XML parsing callbacks. Each constructor builds the
 * message from one source: an ERROR_CODE constant, an HTTP status number, a raw text, or the
 * "code" attribute of a parsed element. getMessage returns that built message, and getCode returns
 * the enum name, the decimal number, an empty string or the attribute value, depending on the
 * constructor used.
 */
package ch.sbb.mobile.android.lib.com;

import android.content.Context;

import ch.sbb.mobile.android.lib.R;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SBBServiceException extends SAXException {
	
	private static final long serialVersionUID = -682521412800170805L;
	
	public enum ERROR_CODE {
			FPL_0000_UNKNOWN_ERROR,
			FPL_0001_NO_ERRORMESSAGE_FOR_CODE,
			FPL_0002_NO_ERRORMESSAGE_IN_ANSWER,	
			FPL_1000_NO_CONNECTIONS,
			FPL_5000_REDIRECT_HTTP,
	}
	
	private String mErrorMessage;
	
	private String mCode;

	public SBBServiceException(ERROR_CODE code, Context ctx)
	{
		super();
		mErrorMessage = setMessage(code, ctx);
		mCode = code.name();
	}
	
	public SBBServiceException(int code, Context ctx)
	{
		super();
		// The number is stored as its decimal text, so callers of getCode see "404" rather than an
		// enum name.
		mErrorMessage = setMessage(code, ctx);
		mCode = String.valueOf(code);
	}
	
	public SBBServiceException(Context ctx)
	{
		super();
		mErrorMessage = setMessage(ERROR_CODE.FPL_0000_UNKNOWN_ERROR, ctx);
		mCode = ERROR_CODE.FPL_0000_UNKNOWN_ERROR.name();
	}
	
	/**
	 * The message is used exactly as given and the code is empty, so no Context or resource lookup
	 * is needed.
	 */
	public SBBServiceException(String message)
	{
		super();
		mErrorMessage = message;
		mCode = "";
	}
	
	public SBBServiceException(Attributes attributes, Context ctx)
	{
		super();
		// Both a missing attribute set and a missing "code" attribute give an empty code and the
		// "no error message in answer" text.
		if(attributes == null || attributes.getValue("code") == null)
		{
			mCode = "";
			mErrorMessage = setMessage(ERROR_CODE.FPL_0002_NO_ERRORMESSAGE_IN_ANSWER, ctx);
		}
		else
		{
			mCode = attributes.getValue("code");
			mErrorMessage = setMessage(mCode, ctx);
		}
	}

    private static String setMessage(int httpErrorCode, Context ctx) {
        // For example, 503 becomes "HTTP.503", which is then formatted into the general server
        // connection error string.
        String code = "HTTP." + httpErrorCode;
        return String.format(ctx.getString(R.string.errorServerConnectionGeneral), code);
    }

    private static String setMessage(ERROR_CODE code, Context ctx) {
		String errorMessage;
		// FPL_0000 and FPL_0001 have no case of their own, so they fall to the default
		// unknown-error text.
		switch(code)
		{
			case FPL_1000_NO_CONNECTIONS:
				errorMessage = ctx.getString(R.string.errorNoConnections)+" (FPL.1000)";
				break;
			case FPL_0002_NO_ERRORMESSAGE_IN_ANSWER:
				errorMessage = ctx.getString(R.string.errorNoConnections)+" (FPL.0002)";
				break;
			case FPL_5000_REDIRECT_HTTP:
				errorMessage = ctx.getString(R.string.errorServerConnectionGeneral)+" (FPL.9000)";
				break;
			default:
				errorMessage = ctx.getString(R.string.errorUnknown)+" (FPL.0000)";
				break;
		}
		return errorMessage;
	}
	
	private static String setMessage(String code, Context ctx) {
		String errorMessage;
		// getIdentifier returns 0 when no resource matches, so the id > 0 test picks the fallback.
		// For example, code " ABC" looks up "error_abc", while the suffix keeps the untrimmed "
		// ABC".
		int id = ctx.getResources().getIdentifier("error_"+code.toLowerCase().trim(), "string", ctx.getPackageName());
		if(id > 0)
		{
			errorMessage = ctx.getString(id)+" ("+code+")";
		}
		else
		{
			errorMessage = ctx.getString(R.string.errorUnknown)+" ("+code+")";
		}
		return errorMessage;
	}

	@Override
	public String getMessage() {
		return this.mErrorMessage;
	}
	
	public String getCode() {
		return mCode == null ? null : mCode;
	}
}
