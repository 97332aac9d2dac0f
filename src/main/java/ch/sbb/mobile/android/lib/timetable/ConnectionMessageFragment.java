/*
 * Displays a title and a message whose HTML is turned into styled text. The title and message come
 * from the arguments in onCreate, are saved in onSaveInstanceState, and are reloaded in
 * onCreateView. On start, a view named "news-details" is registered with Netmetrix.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;

/**
 * Shows a title and an HTML formatted message text.
 */
public class ConnectionMessageFragment extends Fragment {
	public String mTitle;
	public String mMessage;
	public static final String BUNDLE_HIM_TITLE = "bundle_him_title";
	public static final String BUNDLE_HIM_MESSAGE = "bundle_him_message";

	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(BUNDLE_HIM_TITLE, mTitle);
		outState.putString(BUNDLE_HIM_MESSAGE, mMessage);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state is not read here. onCreateView runs after onCreate, so its restored values
		// replace any taken from the arguments.
		if(getArguments() != null ){
			mTitle = getArguments().getString(BUNDLE_HIM_TITLE);
			mMessage = getArguments().getString(BUNDLE_HIM_MESSAGE);
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		  Netmetrix.registerView("news-details", getActivity());
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The message is restored from the saved bundle whenever there is saved state.
		if (savedInstanceState != null) {
			mTitle = savedInstanceState.getString(BUNDLE_HIM_TITLE);
			mMessage = savedInstanceState.getString(BUNDLE_HIM_MESSAGE);
		}

		View v = inflater.inflate(R.layout.text_view_layout, container, false);

		TextView mTitleView = (TextView) v.findViewById(R.id.screenTitle);
		TextView mMessageView = (TextView) v.findViewById(R.id.textView);

		mTitleView.setText(mTitle);
		// Html.fromHtml turns the markup into styled text.
		mMessageView.setText(Html.fromHtml(mMessage));

		return v;

	}

}
