/*
 * Feeds the ticket pager. The constructor loads the sorted ticket list once and fixes the page
 * count, so tickets saved or deleted later are seen only by a new adapter. Each page is a new
 * TicketViewerFragment for the ticket at that position, and it is handed the slider fragment so
 * its buttons can move the pager.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ch.sbb.mobile.android.lib.soap.FTListview;
import ch.sbb.mobile.android.lib.soap.FTListviewLightSortWrapper;

import java.util.ArrayList;

public class TicketSliderAdapter extends FragmentStatePagerAdapter {

  final ArrayList<FTListviewLightSortWrapper> mTickets; 

  private final int mCount;
  private final TicketSliderFragment mFragment;

  public TicketSliderAdapter(FragmentManager fm,
      Context ctx, TicketSliderFragment fragment) {
    super(fm);
    mFragment = fragment;
    mTickets = TicketManager.getAllTicketsListview(ctx);
    mCount = mTickets.size();
  }

  @Override
  public Fragment getItem(int position) {
    FTListview ticket = mTickets.get(position).getListview();
    return new TicketViewerFragment(ticket.getTicketId(), position, mFragment);
  }


  @Override
  public int getCount() {
    return mCount;
  }


}
