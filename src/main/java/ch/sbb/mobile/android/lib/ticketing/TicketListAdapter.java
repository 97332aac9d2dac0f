/*
 * Supplies rows for the ticket list, one per ticket read from TicketManager when the adapter is
 * created. Each row shows the ticket's main, sub and info lines and carries a Bundle tag with its
 * id and position, which the list's click handler reads.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.soap.FTListview;
import ch.sbb.mobile.android.lib.soap.FTListviewLightSortWrapper;

import java.util.ArrayList;

public class TicketListAdapter extends BaseAdapter {
    
    Context mContext;
    int mResource;
    ArrayList<FTListviewLightSortWrapper> mTickets;
    /**
     * Cached at construction; later changes to the ticket list are not shown until a new adapter
     * is built.
     */
    int mSize;
    
    public TicketListAdapter(int resoucre, Context context) {
        this.mContext = context;
        this.mResource = resoucre;
        this.mTickets = TicketManager.getAllTicketsListview(mContext);
        this.mSize = mTickets.size();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View view;
        
        if(convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(mResource, null);
        } else {
            // Recycled views skip inflation but are refilled and retagged below.
            view = convertView;
        }
        
        FTListview ticket = mTickets.get(position).getListview();
        
        String name = ticket.getMainline();
        String date = ticket.getSubline();
        String owner = ticket.getInfoline();
        
        TextView ticketName = (TextView) view.findViewById(R.id.ticketName);
        TextView ticketDate = (TextView) view.findViewById(R.id.ticketDate);
        TextView ticketOwner = (TextView) view.findViewById(R.id.ticketOwner);
        
        ticketName.setText(name);
        ticketDate.setText(date);
        ticketOwner.setText(owner);
        
        // The tag is rebuilt on every bind so a recycled row never keeps the previous ticket's id.
        Bundle bundle = new Bundle();
        bundle.putString("TICKET_ID", ticket.getTicketId());
        bundle.putInt("TICKET_POS", position);
        view.setTag(bundle); 
        
        return view;
    }
    
    public int getCount() {
        return mSize;
    }

    public Object getItem(int position) {
        return  mTickets.get(position).getListview();
    }

    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }
    
}
