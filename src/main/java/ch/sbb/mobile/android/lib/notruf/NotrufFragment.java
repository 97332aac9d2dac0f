/*
 * Shows the emergency-number screen: the entries are parsed from the notruf_menu resource into a
 * list, which NotrufAdapter renders and dials from.
 */
package ch.sbb.mobile.android.lib.notruf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class NotrufFragment extends Fragment {
	/**
	 * Filled in onCreate and shared by reference with the adapter, which reads it on every
	 * getView.
	 */
	List<ResourceUtil.MenuItem> mItems = new ArrayList<ResourceUtil.MenuItem>();	
	private ListView mListView;
	NotrufAdapter mAdapter; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Parsing happens before onCreateView, so the list is complete when it is handed to the
		// adapter.
		ResourceUtil.parseXml(R.menu.notruf_menu, getActivity(), mItems);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View v = inflater.inflate(R.layout.list_view_layout, container, false);
		((TextView) v.findViewById(R.id.screenTitle)).setText(R.string.notruf);
		mAdapter = new NotrufAdapter(getActivity(), R.layout.generic_adapter_item, R.id.text, mItems);
		mListView = (ListView) v.findViewById(R.id.tableList);
	    mListView.setAdapter(mAdapter);

		return v;
	}
	
	@Override
	public void onStart() {
		// Runs on every start, so each return to this screen registers the V_NOTRUF event again.
		Calnenix.register(Calnenix.EVENT.V_NOTRUF, getActivity());
		super.onStart();
	}
}
