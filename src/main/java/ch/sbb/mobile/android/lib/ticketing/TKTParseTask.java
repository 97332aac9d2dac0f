package ch.sbb.mobile.android.lib.ticketing;

import android.os.AsyncTask;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.dlg.DialogParser;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgScreen;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

/**
 * Task that initializes the dialog parser in the background and then shows the requested screen
 */
public class TKTParseTask extends AsyncTask<Void, Void, Void> {

    private final String mCanonicalScreenName;
    private final TKTScreenBuilder mScreenBuilder;
    private final AbstractTicketingFragmentActivity mTicketingActivity;

    /**
     * Instantiate a new TKTParseTask
     *
     * @param canonicalScreenName name of the screen to show after parsing
     * @param screenBuilder       builder that processes the parsed screen
     * @param ticketingActivity   context of type AbstractTicketingFragmentActivity
     */
    public TKTParseTask(String canonicalScreenName, TKTScreenBuilder screenBuilder, AbstractTicketingFragmentActivity ticketingActivity) {
        mScreenBuilder = screenBuilder;
        mTicketingActivity = ticketingActivity;
        mCanonicalScreenName = canonicalScreenName;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
            Log.v("BACKGROUND", "init parser");
        }

        // Parser setup runs off the UI thread; the screen is only shown afterwards in
        // onPostExecute.
        AbstractTicketingFragmentActivity.getDialogParser().init(mTicketingActivity);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A cancelled task shows no screen, even though the parser may already have been
        // initialised.
        if (!isCancelled()) {

            DialogParser parser = AbstractTicketingFragmentActivity.getDialogParser();
            String screenId;
            // If the name has a root attribute, that attribute is used as the screen ID; otherwise
            // the name itself is the ID.
            if (parser.getRootAttribute(mCanonicalScreenName) == null) {
                screenId = mCanonicalScreenName;
            } else {
                screenId = parser.getRootAttribute(mCanonicalScreenName);
            }
            // The code assumes getScreen returns a screen; a null result would throw on the next
            // call.
            TKTDlgScreen parsedScreen = parser.getScreen(screenId);
            // if we get a main screen
            if (parsedScreen.getIsMainOrMainLimit()) {
                // if main screen clear screen history
                TKTUtils.clearScreenHistoryAndRestart(mTicketingActivity);
            } else {
                // Only screens that are not main screens go to the builder; a main screen instead
                // clears the history and restarts.
                mScreenBuilder.processParsedScreen(parsedScreen, mTicketingActivity);
            }
        }
    }
}
