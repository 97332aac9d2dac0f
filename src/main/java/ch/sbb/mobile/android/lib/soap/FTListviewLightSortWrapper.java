package ch.sbb.mobile.android.lib.soap;

import java.io.Serializable;

/**
 * Pairs a ticket list row with the key it is sorted by; both are fixed once built.
 */
public class FTListviewLightSortWrapper implements Serializable{

  private static final long serialVersionUID = -2045916442850331486L;

  private final FTListview mListView;
  private final String mSort;
  
  /**
   * Constructor
   * 
   * @param listview the listview
   * @param sort the sort
   */
  public FTListviewLightSortWrapper(final FTListview listview, final String sort) {
    mListView = listview;
    mSort = sort;
  }
  
  /**
   * Method used to get the listview
   * 
   * @return Listview the listview
   */
  public FTListview getListview() {
    return mListView;
  }
  
  /**
   * Method used to get the sort
   * 
   * @return String the sort
   */
  public String getSort() {
    return mSort;
  }
  
}
