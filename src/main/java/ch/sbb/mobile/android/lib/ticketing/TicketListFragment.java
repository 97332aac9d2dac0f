/*
 * Shows the logged-in user's tickets and routes taps to other ticketing screens. Tapping a row
 * opens a TicketSliderFragment with the id and position from the row's tag set by
 * TicketListAdapter, and inside a ticketing activity it also records the screen on that activity's
 * stack. The two buttons build the TICKETUPDATE and HISTORYSCREEN screens. Coming back to the
 * fragment without a login restarts the ticketing activity.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

public class TicketListFragment extends Fragment {
    
    private ListView _listView;
    private TicketListAdapter _adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ticket_list_view_layout, container, false);
        
        TextView title = (TextView) view.findViewById(R.id.screenTitle);
        title.setText(R.string.tktMyTickets);
        
        // Row data is fixed when the adapter is created here, so it is refreshed only when the
        // view is recreated.
        _adapter = new TicketListAdapter(R.layout.ticket_list_item, getActivity());
        _listView = (ListView) view.findViewById(R.id.tableList);
        _listView.setAdapter(_adapter);
        
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Both values come from the Bundle attached in TicketListAdapter.getView.
                String ticketId = ((Bundle) v.getTag()).getString("TICKET_ID");
                int ticketPos = ((Bundle) v.getTag()).getInt("TICKET_POS");
                
                TicketSliderFragment ticketSliderFragment = new TicketSliderFragment();
                Bundle bundle = new Bundle();
                bundle.putString("bundle_ticket_it", ticketId);
                bundle.putInt("bundle_ticket_pos", ticketPos);
                // TicketSliderFragment receives the ticket id and its list position as arguments.
                ticketSliderFragment.setArguments(bundle);
                
                ((AbstractTabFragmentActivity) getActivity()).startFragment(ticketSliderFragment, "TicketSliderFragment");
                // The cast above requires the host to be an AbstractTabFragmentActivity; the stack
                // entry is added only when the host is also a ticketing activity.
                if(getActivity() instanceof AbstractTicketingFragmentActivity) {
                    if(Log.isLoggable("sbbmobile", Log.DEBUG)){
                        Log.d("TicketListFragment", "TicketListFragment started " +
                                " in AbstractTicketingFragmentActivity");
                    }
                    ((AbstractTicketingFragmentActivity)(getActivity())).putScreenToStack(true, null, null, false);
                }
                // Clears the row's pressed highlight after navigating away.
                v.setPressed(false);
            }
        });

        bindButtons(view);
        return view;
    }
    
    @Override
    public void onResume() {
        
        // Checked before super.onResume. CLEAR_TOP removes any activities above an existing
        // TicketingFragmentActivity in the task so ticketing starts over, and NEW_TASK lets the
        // start proceed from this context.
        if(!TKTUtils.isUserLoggedIn(getActivity() )) {
            // just restart ticketing
            Intent intent = new Intent(getActivity(), TicketingFragmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onResume();
    }
    
    public void bindButtons(View view) {

        Button anfordernButton = (Button) view.findViewById(R.id.anfordernButton);
        Button bestellungenButton = (Button) view.findViewById(R.id.bestellungenButton);
        
        anfordernButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                // Both buttons need the ticketing activity to build screens and throw
                // IllegalStateException otherwise, so another host fails on click rather than on
                // creation.
                if(!(getActivity() instanceof AbstractTicketingFragmentActivity)) {
                    throw new IllegalStateException("Ticketing Fragments must be run in a Ticketing Activity");
                }
                
                AbstractTicketingFragmentActivity ticketingActivity = (AbstractTicketingFragmentActivity) getActivity();

                // Builds and shows the TICKETUPDATE screen in the current ticketing activity.
                TKTScreenBuilder screenBuilder = new TKTScreenBuilder("", "TICKETUPDATE");
                screenBuilder.buildScreen(ticketingActivity);
            }
        });
        
        bestellungenButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                if(!(getActivity() instanceof AbstractTicketingFragmentActivity)) {
                    throw new IllegalStateException("Ticketing Fragments must be run in a Ticketing Activity");
                }
                
                AbstractTicketingFragmentActivity ticketingActivity = (AbstractTicketingFragmentActivity) getActivity();

                // Same flow as the other button, for the HISTORYSCREEN screen.
                TKTScreenBuilder screenBuilder = new TKTScreenBuilder("", "HISTORYSCREEN");
                screenBuilder.buildScreen(ticketingActivity);
            }
        });
        
    }
    
}
