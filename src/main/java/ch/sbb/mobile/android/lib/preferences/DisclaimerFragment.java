/*
 * Builds the disclaimer screen as an HTML string of paragraphs and shows it in a TextView. The
 * license paragraph depends on whether Play services are supported: if they are, the license text
 * returned by GooglePlayServicesUtil is used; otherwise a fixed list of map and logging libraries
 * is written out. A zxing notice is appended in both cases, and the body is closed before the
 * string is converted with Html.fromHtml.
 */
package ch.sbb.mobile.android.lib.preferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class DisclaimerFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = inflater.inflate(R.layout.text_view_layout, container, false);
		
		TextView title = (TextView) v.findViewById(R.id.screenTitle);
		title.setText(R.string.disclaimer);
		TextView textView = (TextView) v.findViewById(R.id.textView);
		StringBuilder data = new StringBuilder("<html><body>");

		// The two branches are exclusive, so the fixed osmdroid, osmbonuspack and slf4j list
		// appears only when Play services are not supported.
		if (ResourceUtil.isPlayServiceSupported(getActivity())) {
			data.append("<p>");
			data.append(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity()));
			data.append("</p>");
		} else {
			data.append("<p>This product includes software from the following persons or companies:</p>");
			data.append("<p>osmdroid, OpenStreetMap-Tools for Android, http://code.google.com/p/osmdroid/</p>");
			data.append("<p>osmbonuspack, A third-party library of (very) useful additional objects for osmdroid, http://code.google.com/p/osmbonuspack/</p>");
			data.append("<p>slf4j, Simple Logging Facade for Java,  http://slf4j.org/license.html</p>");
		}
		
		// Appended after either branch, so the zxing notice is always shown.
		data.append("<p>Additionnaly this product includes software from the following persons or companies:</p>");
		data.append("<p>zxing, https://github.com/zxing/zxing/wiki/License-Questions</p>");
		
		data.append("</body></html>");
		final String htmlData=data.toString();
		// Html.fromHtml turns the tags into a styled Spanned, with each p element becoming a
		// separate paragraph.
		textView.setText(Html.fromHtml(htmlData));
		return v;
	}

}
