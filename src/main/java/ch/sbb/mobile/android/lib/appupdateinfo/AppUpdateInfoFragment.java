/*
 * Shows an app update notice passed in the arguments as a serialized AppUpdateInfoModel, with its
 * title, its text and one button for each model button. Showing it marks the stored notice read. A
 * button with a URL opens that URL. A button without one either closes the app when the notice
 * blocks it, or pops this fragment. While a blocking notice is started, the action bar is hidden
 * and back and drawer navigation are locked until onStop.
 */
package ch.sbb.mobile.android.lib.appupdateinfo;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractFragment;
import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;

public class AppUpdateInfoFragment extends AbstractFragment {

	public static final String APPUPDATEINFO = "APPUPDATEINFO";

	@Override
	public void onResult(int resultCode, Bundle resultData) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.appupdateinfo_fragment_layout,container,false);

		if (getArguments() != null) {
			// Throws a NullPointerException if the arguments carry no APPUPDATEINFO entry.
			final AppUpdateInfoModel appUpdateInfo = (AppUpdateInfoModel) getArguments().getSerializable(
					APPUPDATEINFO);
			
			// This marks the stored copy, not this argument object, so the read flag survives the
			// next sync of the same version.
			AppUpdateInfoService.markTeaserRead(getActivity());

			TextView teaserText = (TextView) view.findViewById(R.id.teaserText);
			TextView teaserTitle = (TextView) view.findViewById(R.id.teaserTitle);
			LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.buttonLayout);

			 // The regex \\n matches a literal backslash followed by n. Text holding those two
			 // characters, such as A\nB from the XML, therefore becomes two lines joined by the
			 // platform line separator.
			 String text = appUpdateInfo.getText() == null ? "" : appUpdateInfo.getText().replaceAll("\\\\n",
						System.lineSeparator() );
			 
			 String title = appUpdateInfo.getTitle() == null ? "" : appUpdateInfo.getTitle().replaceAll("\\\\n",
						System.lineSeparator() );

			teaserTitle.setText(title);
			teaserText.setText(text);

			// now add the button
			for (final AppUpdateInfoModel.AppUpdateInfoButtonModel btn : appUpdateInfo.getButtons()) {
				Button button = new Button(getActivity());
				button.setText(btn.getTitle());
				button.setTextColor(Color.WHITE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (btn.getUrl() !=null && !btn.getUrl().isEmpty()) {
							// Perform action on click
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(btn.getUrl()));
							startActivity(myIntent);
						}
						else {
							//special case kill app
							if (appUpdateInfo.isAppBlocked()) {
								getActivity().finish();
								// The activity is finished first and then the process exits, which
								// ends the app rather than just this screen.
								System.exit(0);
							}
							else {
								getActivity().getSupportFragmentManager().popBackStack();
							}
						}
					}
				});

				buttonLayout.addView(button);
			}
		}

		else {
			// Without arguments nothing is filled in and the fragment removes itself, but the
			// inflated view is still returned.
			getActivity().getSupportFragmentManager().popBackStack();
		}

		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (getArguments() != null) {
			AppUpdateInfoModel info = (AppUpdateInfoModel) getArguments().getSerializable(APPUPDATEINFO);
			if (info != null && info.isAppBlocked()) {
				// Blocking hides the action bar and disables back and drawer navigation on every
				// start. onStop undoes all three, whether or not they were set here.
				getActivity().getActionBar().hide();
				((AbstractTabFragmentActivity)getActivity()).setBackDisabled(true);
				((AbstractTabFragmentActivity)getActivity()).setDrawerDisabled(true);
			}
		}
	}

	@Override
	public void onStop() {
		getActivity().getActionBar().show();
		((AbstractTabFragmentActivity)getActivity()).setBackDisabled(false);
		((AbstractTabFragmentActivity)getActivity()).setDrawerDisabled(false);
		super.onStop();
	}


}
