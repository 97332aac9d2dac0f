/*
 * Shows a loading screen for one push subscription and asks HcssBackendService for its timetable
 * connection, then swaps in a ConnectionDetailFragment or an error message. The subscription id
 * and its yyyyMMdd date come from the fragment arguments in onCreate, and saved state replaces
 * them in onCreateView. onCreateView sends an ACTION_FAHRPLAN intent through doInBackground only
 * when push2mobile is supported. onResult reads that action back and branches on the result code.
 */
package ch.sbb.mobile.android.lib.push;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractFragment;
import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.ConnectionDetailFragment;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.SBBResultSuccess;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.util.Calendar;

public class ConnectionLoadFragment extends AbstractFragment {

    /**
     * The same keys serve both the fragment arguments and the saved instance state, so either
     * source fills the same fields.
     */
    public static final String BUNDLE_SUBSCRIPTION_ID = "subscription_id";
    public static final String BUNDLE_SUBSCRIPTION_DATE = "subscription_date";  // date yyyyMMdd

    /**
     * Both stay null when neither the arguments nor the saved state supply them.
     */
    String mSubscriptionId = null;
    String mSubscriptionDate = null;

    TextView mTitle;
    TextView mMessageTv;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Storing both values lets a recreated fragment send the same request again from
        // onCreateView.
        outState.putString(BUNDLE_SUBSCRIPTION_ID, mSubscriptionId);
        outState.putString(BUNDLE_SUBSCRIPTION_DATE, mSubscriptionDate);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // onCreate runs before onCreateView, so these argument values are only defaults that a
        // saved state can replace.
        if (getArguments() != null) {
            mSubscriptionId = getArguments().getString(BUNDLE_SUBSCRIPTION_ID);
            mSubscriptionDate = getArguments().getString(BUNDLE_SUBSCRIPTION_DATE);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        showProgressDialog();

        if (savedInstanceState != null && savedInstanceState.getSerializable(BUNDLE_SUBSCRIPTION_ID) != null) {
            // content available
            mSubscriptionId = savedInstanceState.getString(BUNDLE_SUBSCRIPTION_ID);
            mSubscriptionDate = savedInstanceState.getString(BUNDLE_SUBSCRIPTION_DATE);
        }

        View v = inflater.inflate(R.layout.text_view_layout, container, false);
        mTitle = (TextView) v.findViewById(R.id.screenTitle);
        mMessageTv = (TextView) v.findViewById(R.id.textView);

        mTitle.setText(getString(R.string.loading));
        mMessageTv.setText("");

        // When push2mobile is not supported, no request is sent and the screen keeps its loading
        // title and empty message.
        if (HcssRequestUtils.isPush2MobileSupported(getActivity()) == true ) {

            ((AbstractTabFragmentActivity) getActivity()).showDialog(((AbstractTabFragmentActivity) getActivity()).getDialog(AbstractTabFragmentActivity.DialogEnum.PROGRESS));

            Intent fahrplanIntent = new Intent(getActivity(), HcssBackendService.class);
            fahrplanIntent.putExtra("EXTRA_ACTION", "ACTION_FAHRPLAN");
            fahrplanIntent.putExtra("EXTRA_DATA_SUBSCRIPTION_ID", mSubscriptionId);

            // convert date
            Calendar cal = DateFormatUtil.parseDate(mSubscriptionDate, "yyyyMMdd");
            // The parsed Calendar is sent as epoch milliseconds under EXTRA_DATA_RECONDATE.
            long dateAsMillis = cal.getTimeInMillis();

            fahrplanIntent.putExtra("EXTRA_DATA_RECONDATE", dateAsMillis);

            // The action string "ACTION_FAHRPLAN" set above is the one onResult compares against
            // to pick the success branch.
            doInBackground(fahrplanIntent);


        }

        return v;
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // The progress dialog is dismissed first, so it closes even when the fragment turns out to
        // be detached.
        dismissDialog(false);

        // The result can arrive after the fragment has left its activity; getString and
        // startFragment below both need one.
        if (getActivity() == null) {
            return;
        }

        // A positive code counts as success; zero or a negative code goes to the error branch and
        // reads EXTRA_DATA_ERROR.
        if (resultCode > 0) {
            String action = resultData.getString("EXTRA_ACTION");

            if ("ACTION_FAHRPLAN".equals(action)) {

                ConnectionDetailFragment connectionDetailFragment = new ConnectionDetailFragment();

                // The success branch expects an SBBResultSuccess under EXTRA_DATA_SBBRESULT.
                SBBResultSuccess result = (SBBResultSuccess) resultData.getSerializable("EXTRA_DATA_SBBRESULT");

                // Only the first connection of the first group is shown; an empty result list
                // shows the unknown-error message instead.
                if (result.getConnections().isEmpty() || result.getConnections().get(0).isEmpty()) {
                    mTitle.setText(getString(R.string.error));
                    mMessageTv.setText(getString(R.string.errorUnknown));
                    return;
                }
                Connection connection = result.getConnections().get(0).get(0);

                final Bundle bundleOverview = new Bundle();
                bundleOverview.putSerializable("connection", connection);
                bundleOverview.putSerializable(BUNDLE_SUBSCRIPTION_ID, mSubscriptionId);
                // Together with the connection and the subscription id, this flag forms the
                // argument bundle of the detail fragment.
                bundleOverview.putSerializable("caller_is_notification", true);
                connectionDetailFragment.setArguments(bundleOverview);

                // The activity is checked again just before the fragment switch.
                if (getActivity() != null) {
                    ((AbstractTabFragmentActivity) getActivity()).startFragment(connectionDetailFragment);
                }

            } else {
                // For any other action, the title keeps the loading text and only the message
                // switches to the unknown-error text.
                mMessageTv.setText(getString(R.string.errorUnknown));
            }
        } else {

            String errorMsg = resultData.getString("EXTRA_DATA_ERROR");

            // A missing or empty error text falls back to the generic unknown-error message, so
            // the user always sees some text.
            if (errorMsg != null && errorMsg.length() > 0) {
                mTitle.setText(getString(R.string.error));
                mMessageTv.setText(errorMsg);
            } else {
                mTitle.setText(getString(R.string.error));
                mMessageTv.setText(getString(R.string.errorUnknown));
            }

        }

    }
}
