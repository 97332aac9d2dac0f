/*
 * Builds the app's service URLs, store link, user agent and version strings from build-specific
 * resource values, so the resources of each build decide the hosts and flags. Most getters put a
 * plain or secure scheme constant in front of a resource string that holds the part after the
 * scheme, then append a fixed path or a path filled in with a language code. isB2B and isProd read
 * boolean resources; they choose between two store links, two version labels, and a fixed or
 * environment-prefixed account host. getRedirectHandler supplies an Apache HttpClient redirect
 * policy that follows redirect statuses only to hosts matched by the domain pattern, and the
 * version helpers combine the package version name with Build fields.
 */
package ch.sbb.mobile.android.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import ch.sbb.mobile.android.lib.MainActivity;
import ch.sbb.mobile.android.lib.R;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Reads the environment specific settings from the resources and builds the URLs from them.
 */
public class EnvironmentUtil {


	/** Start: Update functions */
	private static final String SORTUPDATE_URLSUFFIX = "/sortiment/sortimentUpdate_%1$s.xml";
	public static final String APPUPDATEINFO_URLSUFFIX = "/appupdateinfo/";
	public static final String UPDATECENTER_URLSUFFIX = "/updates/";
	public static final String PLAY_STORE_B2B = "market://details?id=ch.sbb.mobile.android.b2b";
	public static final String PLAY_STORE_B2C = "market://details?id=ch.sbb.mobile.android.b2c";


	/** Start: TimeTable functions */
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	public static final String FPL_XML = "/extxml.exe/";
	public static final String FPL_MEDIA = "/rssfeed.sbb.xml";
	public static final String MAINTENANCE_HTML = "maintenance.html";
	private static final String FPL_TRAFFIC = "/help.exe/%1$snl?tpl=rss_basic_feed";
	private static final String FPL_GROSSSTOERUNG = "/help.exe/%1$snl?tpl=rss_major_events_feed";

	/**
	 * Placeholders in order: base URL, channel, language, user id, then a suffix appended right
	 * after the user id with no separator.
	 */
	private static final String MEINKONTO_URLPART = "%1$s/ticketshop/%2$s/mobile/logon.do?sprache=%3$s&uid=%4$s%5$s";

	public static final String VERBUND_URLPART = "/content/dam/verbundplan/jpg/";
	
	public static final String ANDROID_URLSUFFIX = "/android";
	public static final String MOBILEFAQ_URLSUFFIX = "/mobile-faq";
	
	/**
	 * Accepts http or https, any number of subdomain labels of letters, digits or hyphens, one of
	 * three .ch domains, and an optional path starting with a slash, all case-insensitive; a port,
	 * or a query with no path, makes the match fail.
	 */
	public static final Pattern SBB_DOMAIN_PATTERN = Pattern.compile("^(http|https)://([a-z0-9-]+\\.)*(sbb|cff|ffs)\\.ch(/.*)?$", Pattern.CASE_INSENSITIVE);
	
	public static final boolean isB2B(final Context context) {
		return context.getResources().getBoolean(R.bool.is_b2b);
	}
	
	public static final boolean isProd(final Context context) {
		return context.getResources().getBoolean(R.bool.is_prod);
	}


	public static final String getSdCardFolderSuffix(final Context context) {
		return context.getString(R.string.sdcard_folder_suffix);
	}
	
	public static final String getEnvironmentName(final Context context) {
		return context.getString(R.string.environment_name);
	}
	
	public static final String getFahrplanXmlBaseUrl(final Context context) {
		return HTTP + context.getString(R.string.fpl_xmlurl) + FPL_XML;
	}

	public static final String getSparplanBaseUrl(final Context context) {
		return HTTP + context.getString(R.string.spar_url);
	}
	
	public static final String getSbbBaseUrl(final Context context) {
		return HTTP + context.getString(R.string.sbb_ch);
	}
	
	public static final String getSbbWcmsBaseUrl(final Context context) {
		return HTTP + context.getString(R.string.sbb_ch_cms);
	}
	
	public static final String getSbbUrlNoI18n(final Context context) {
		return HTTP + context.getString(R.string.sbb_ch_no_i18n);
	}
	
	public static final String getLostFoundUrl(final Context context) {
		return HTTP + context.getString(R.string.sbb_ch_cms) + context.getString(R.string.fundservice_url);
	}
	
	public static String getRailCityBaseUrl(final Context context) {
		return HTTP + context.getString(R.string.sbb_ch_mobile);
	}
	
	public static String getNewsTrafficUrl(final Context context) {
		// The short language resource fills %1$s, so a value such as de turns the path into
		// /help.exe/denl?tpl=rss_basic_feed.
		return HTTP + context.getString(R.string.fpl_url) + String.format(FPL_TRAFFIC, context.getString(R.string.lang_short));
	}
	
	public static String getNewsGrosstoerungUrl(final Context context) {
		return HTTP + context.getString(R.string.fpl_url) + String.format(FPL_GROSSSTOERUNG, context.getString(R.string.lang_short));
	}

	public static String getNewsMediaUrl(final Context context) {
		return HTTP + context.getString(R.string.sbb_ch)+ FPL_MEDIA;
	}
	
	public static Uri getStoreUri(final Context context) {
		return Uri.parse(isB2B(context) ? PLAY_STORE_B2B : PLAY_STORE_B2C);
	}

	/**
	 * Uses HTTPS, unlike most getters here; the full language resource fills the file name, e.g.
	 * de gives sortimentUpdate_de.xml.
	 */
	public static String getSortimentUpdateUrl(final Context context) {
		return HTTPS + context.getString(R.string.apps_url)
				+ String.format(SORTUPDATE_URLSUFFIX, context.getString(
				R.string.lang));
	}

	public static String getUpdateUrl(final Context context) {
		return HTTPS + context.getString(R.string.apps_url)
				+ UPDATECENTER_URLSUFFIX;
	}
	
	public static String getAppUpdateInfoUrl(final Context context) {
		return HTTPS + context.getString(R.string.apps_url)
				+ APPUPDATEINFO_URLSUFFIX;
	}
	
	public static String getGastronomieUrl(final Context context) {
		final String baseUrl = context.getString(R.string.sbb_ch_cms);
		return HTTP + baseUrl + context.getString(R.string.gastronomie_url);
	}
	
	public static String getOevNaviUrl(final Context context) {
		final String baseUrl = context.getString(R.string.sbb_ch_cms);
		return HTTP + baseUrl + context.getString(R.string.oevnavi_url);
	}
	
	public static String getMeinKontoUrl(final String channel, final String username, final String b2bsuffix, final Context context) {
		final boolean isProduction = isProd(context);
		final String baseUrl;
		// Production builds use a fixed host; other builds put the environment name and a hyphen
		// in front of it, so the account URL follows the configured environment.
		if(isProduction) {
			baseUrl = "https://www.sbb.ch";
		}
		else
		{
			final String env = getEnvironmentName(context);
			baseUrl = "https://" + env + "-www.sbb.ch";
		}
		// Arguments must stay in the order the format expects: base, channel, language, username,
		// suffix.
		return String.format(MEINKONTO_URLPART, baseUrl, channel, context.getString(R.string.lang), username,b2bsuffix);
	}
	/**
	 * Gibt die Base Urls fuer Fastrack zurück.
	 */
	public static final String[] getFastrackBaseUrl(final Context context) {
		// The entries come in the fixed order f2, f4, f5, f1, f3, and callers that iterate the
		// array see that order; a new array is built on every call.
		final String[] baseUrls = {
				context.getString(R.string.tkt_f2),
				context.getString(R.string.tkt_f4),
				context.getString(R.string.tkt_f5),
				context.getString(R.string.tkt_f1),
				context.getString(R.string.tkt_f3),
		};
		return baseUrls;
	}
	
	public static RedirectHandler getRedirectHandler() {
		return new RedirectHandler() {
			@Override
			public boolean isRedirectRequested(final HttpResponse response, final HttpContext context) {
				// Starts false, so any exception below, such as a response without a status line,
				// means the redirect is not followed.
				boolean recall = false;
				try {
					boolean internalRedirect = false;
					final int status = response.getStatusLine().getStatusCode();
					String newUrl = null;
					if (response.getFirstHeader("Location") != null) {
						newUrl = response.getFirstHeader("Location").getValue();
					}
					// Checks loggability under one tag but writes the message under a different
					// tag.
					if (Log.isLoggable("sbbmobile", Log.INFO)) {
						Log.i("Post", "REDIRECT TO " + newUrl + "(" + status + ")");
					}
					if (newUrl != null) {
						final Matcher s = SBB_DOMAIN_PATTERN.matcher(newUrl);
						// A target counts as internal only if the whole URL matches the domain
						// pattern and does not mention the maintenance page, so a redirect to that
						// page is never treated as internal.
						if (s.matches() && !newUrl.contains(MAINTENANCE_HTML)) {
							internalRedirect = true;
						}

					}

					// For the redirect statuses and 503, only internal targets are followed; for
					// any other status a Location header alone is enough. Example: 302 to an
					// outside host returns false, while 200 with a Location header returns true.
					if (status == 301 || status == 302 || status == 303 || status == 307
							|| status == 503) {
						if (internalRedirect) {
							recall = true;
						}
					} else if (newUrl != null) {
						recall = true;
					}
				} catch (final Exception e) {
				}
				return recall;
			}

			@Override
			public URI getLocationURI(final HttpResponse response, final HttpContext context) throws ProtocolException {
				URI resultURI = null;
				try {
					// Returns null if the Location header is missing or is not a valid URI,
					// because the exception is caught here.
					resultURI = new URI(response.getFirstHeader("Location").getValue());
				} catch (final Exception e) {
				}

				return resultURI;
			}
		};
	}

	/**
	 * Builds the user agent from the configured format, the app version and the OS version.
	 */
	public static String getUserAgent(final Context context) {		
		// The user-agent resource must take four arguments in this order: version name, OS
		// release, OS codename, and the SDK level as an integer.
		return String.format(context.getString(R.string.sbb_user_agent),
				getVersionName(context), Build.VERSION.RELEASE, Build.VERSION.CODENAME,Build.VERSION.SDK_INT);
	}

	/**
	 * It returns the version name of the package.
	 * 
	 * @param context
	 * @return versionName
	 */
	public static String getVersionName(final Context context) {
		// Fallback returned when the package lookup fails.
		String s="UNKOWN";
		try	{
			// A ComponentName built from a Context takes that context's package name, so this
			// reads the running app's own package info; flag 0 asks for no extra data.
			final ComponentName comp = new ComponentName(context, MainActivity.class);
			final PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);		
			s  = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e)	{
		}
		return s;
	}
	
	public static String getAndroidVersion(final Context context, boolean includeRoot)
	{
		// Device maker and model, OS release and SDK level, followed by the text from
		// RootUtil.getRootString().
		return Build.MANUFACTURER +" " + Build.MODEL +", Android OS: "+ Build.VERSION.RELEASE +" (SDK:" + Build.VERSION.SDK_INT+") " + RootUtil.getRootString();
	}
	
	public static String getVersionFull(final Context context,final boolean rootTest)
	{
		// The product label depends on isB2B, followed by the version name, a comma, and the
		// device summary.
		return (isB2B(context)?"SBBbusiness: ":"SBBmobile: ") + getVersionName(context) + ", " + getAndroidVersion(context, rootTest);
	}
}
