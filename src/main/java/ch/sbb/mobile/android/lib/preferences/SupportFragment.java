/*
 * Lists support entries from the B2B or the B2C pair of string arrays, chosen by environment, with
 * SupportAdapter marking linked rows. Clicking a row with a non-empty link opens an external
 * browser at the base URL plus that link; rows with an empty link do nothing.
 */
package ch.sbb.mobile.android.lib.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.push.HcssRequestUtils;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

public class SupportFragment extends Fragment
{

	private SupportAdapter _adapter;
	private ListView _listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.list_view_layout, container, false);
		TextView t = (TextView) v.findViewById(R.id.screenTitle);
		t.setText(R.string.support);
		final String[] supportText;
		final String[] supportLinks;
		// Each text array is paired by index with its links array, so both arrays of a pair must
		// have the same length and order.
		if (EnvironmentUtil.isB2B(getActivity()))
		{
			supportText = getResources().getStringArray(R.array.supportTextArrayB2B);
			supportLinks = getResources().getStringArray(R.array.supportLinksArrayB2B);
		}
		else
		{
			supportText = getResources().getStringArray(R.array.supportTextArray);
			supportLinks = getResources().getStringArray(R.array.supportLinksArray);
		}
		_adapter = new SupportAdapter(getActivity(), R.layout.generic_adapter_item, R.id.text, supportText, supportLinks);
		_listView = (ListView) v.findViewById(R.id.tableList);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (supportLinks[position].length() > 0)
				{
					String linkBase = EnvironmentUtil.getSbbWcmsBaseUrl(getActivity());
					String link = supportLinks[position];
					// Every "p2mtoken" in the link is replaced with the push registration id; for
					// example "x?id=p2mtoken" becomes "x?id=" followed by that id.
					link = link.replace("p2mtoken", HcssRequestUtils.getRegistrationId(false, getActivity()));
					// The link is appended to the base URL as is, with no separator added.
					final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(linkBase + link));
					startActivity(browser);
				}
			}

		});

		return v;
	}

	@Override
	public void onStart()
	{
		// Logs a view with the tracking service each time the fragment starts.
		Netmetrix.registerView("settings-support", getActivity());
		super.onStart();
	}

}
