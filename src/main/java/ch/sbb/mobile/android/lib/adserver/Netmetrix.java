/*
 * Sends screen-view tracking hits. Each registered screen name becomes a counter URL that is
 * queued in a shared singleton, and one AsyncTask at a time drains the queue by fetching each URL
 * with Downloader.getBin and discarding the body. The URL host depends on whether EnvironmentUtil
 * reports a production build, and the path segment depends on whether it reports B2B.
 */
package ch.sbb.mobile.android.lib.adserver;

import android.content.Context;
import android.os.AsyncTask;

import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgScreen;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

public class Netmetrix {
	
	public static final String USERAGENT = "Mozilla/5.0 (Linux; U; Android-phone)";
	
	public static final String SERVICES = "services";
	public static final String ROUTEINFO = "routeinformation";
	public static final String TIMETABLE = "timetable-search";
	public static final String TIMETABLEOVERVIEW = "timetable-overview";
	public static final String TIMETABLEDETAILS = "timetable-details";
	public static final String NEWSOVERVIEW = "news-overview";
	public static final String NEWSDETAILS = "news-details";
	public static final String NEWSLIST = "news-list";
	public static final String FAVORITES = "favorites";
	public static final String HISTORY = "history";
	public static final String STATION = "station";
	public static final String STATIONMAP = "stationmap";
	public static final String TICKETVIEW = "ticket-ticketview";
	public static final String TICKET = "ticket-";
	public static final String TRANSPORT = "transportfilter";
	public static final String STB = "stb-search";
	public static final String STBOVERVIEW = "stb-overview";
	public static final String SETTINGS = "settings";
	public static final String SETTINGSSUPPORT = "settings-support";
	public static final String SETTINGSTMH = "settings-takemehome";

	/**
	 * Only ticket screen ids in this list are counted; any other TKTDlgScreen id is ignored.
	 */
	public static final String TICKETSCREENS[] = {"iphonepersonalisierung_b2c", "iphonepersonalisierung_b2b", "ticket_choice", "ticket", "checkout", "buy_success", "ticket_choice_aticket"};
	/**
	 * The three placeholders take the domain, the "b2b" or "b2c" suffix, and the screen name. A
	 * width of 1 only pads empty values, so non-empty strings are inserted unchanged.
	 */
	public static final String BASE_URL = "http://sbb.%1s.ch/cgi-bin/ivw/CP/apps/sbbmobile%2s/android/phone/%3s";

	private static Netmetrix instance;	
	
	/**
	 * Passed to getBin in milliseconds, where it serves as both the connect and the read timeout.
	 */
	static final int TIMEOUT = 3000;
    
    /**
     * A PriorityBlockingQueue hands out URLs in natural string order, not arrival order, and it
     * allows offer and poll from the UI and background threads together.
     */
    final Queue<String> mRequestQueue = new PriorityBlockingQueue<String>();
	QueryServerTask mQueryServerTask;
	/**
	 * Overwritten on each registration, so the background task uses the context from the most
	 * recent call.
	 */
	Context mContext;
	
	private Netmetrix() {
		
	}
	
	/**
	 * Lazily creates the single instance on first use, so all callers share one queue and task.
	 */
	public static Netmetrix getInstance() {
		if(instance == null)
			instance = new Netmetrix();
		return instance;
	}

	private void registerViewByScreenName(String name, Context context) {
		mContext = context;
		String domain;
		if(EnvironmentUtil.isProd(context)) {
			domain = "wemfbox"; // PROD
		} else {
			domain = "wemfbox-test"; // TEST
		}
		
		String url = String.format(
				BASE_URL,
				domain,
				EnvironmentUtil.isB2B(context) ? "b2b" : "b2c"
				,name
		);
		
		mRequestQueue.offer(url);
		// A new task is started only when none has run yet or the last one has stopped. While one
		// is running, the new URL is picked up by its drain loop instead.
		if (!mRequestQueue.isEmpty() && (mQueryServerTask == null || !mQueryServerTask.isRunning())) {
			mQueryServerTask = new QueryServerTask();
			mQueryServerTask.execute();
		}
	}

	public static void registerView(String name, Context context) {
		Netmetrix nm = getInstance();
		nm.registerViewByScreenName(name, context);
	}

	public static void registerTicketScreenView(TKTDlgScreen screen, Context context) {
		if(screen != null) {
			String screenname = screen.getId();
			// For example, the id "checkout" is counted under the name "ticket-checkout".
			if(screenname != null && Arrays.asList(TICKETSCREENS).contains(screenname)) {
				registerView(Netmetrix.TICKET + screenname, context);		
			}
		}
	}
		
	/**
	 * Polls and fetches queued URLs until the queue is empty. Responses are ignored, and a failed
	 * fetch just yields null from getBin. An AsyncTask can run only once, so a new instance is
	 * created for each drain.
	 */
	class QueryServerTask extends AsyncTask<Void, Void, Void> {
		private boolean mIsRunning = false;

		@Override
		protected Void doInBackground(Void... params) {
			mIsRunning = true;
			while(!mRequestQueue.isEmpty()) {
				String url = mRequestQueue.poll();
				Downloader.getBin(url, mContext, TIMEOUT, USERAGENT);
			}
			mIsRunning = false;
			return null;
		}
		
		public boolean isRunning() {
			return mIsRunning;
		}
	}
}
