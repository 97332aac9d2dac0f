/*
 * Shows one ticket as a pager page: its HTML text lines, main and sub lines, optional copyable
 * text and a QR image decoded from base64 and scaled to the display. The ticket ID and position
 * come from the constructor, then the arguments, then saved state, each later source overriding
 * the earlier. loadContent fills the views once they are inflated. Tapping the QR swaps the ticket
 * layout for an enlarged image, and tapping that swaps back. The browse buttons compute a wrapped
 * position and ask the slider fragment to move the pager.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.soap.FTTicket;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.Base64;
import ch.sbb.mobile.android.lib.util.compat.CopyUtil;
import ch.sbb.mobile.android.lib.util.compat.DisplaySizeUtil;

import java.io.IOException;

public class TicketViewerFragment extends Fragment {

  public static final String BUNDLE_TICKET_ID = "bundle_ticket_it";
  public static final String BUNDLE_TICKET_POS = "bundle_ticket_pos";

  private int mCurrentTicketPos = 0;

  // UI Elements
  private TextView mTicketContent;
  private TextView mTicketDescr;
  private ImageView mTicketImage;
  private ImageView mQrCode;
  private LinearLayout mImageLayout;
  private LinearLayout mTicketLayout;
  private TextView mTicketTitle;

  private String mTicketId;
  private TicketSliderFragment mFragment;

  protected Bitmap mTicketQR = null;
  private int mTicketCount = 0;
  TextView mTicketCopy;


  /**
   * Used when the framework recreates the fragment; the ticket then comes from saved state and
   * mFragment stays null.
   */
  public TicketViewerFragment() {
  }

  /**
   * Used by TicketSliderAdapter; these values are not put into the arguments, so only
   * onSaveInstanceState carries them across recreation.
   */
  public TicketViewerFragment(String ticketId,int ticketPos, TicketSliderFragment fragment) {
    this.mTicketId = ticketId;
    this.mCurrentTicketPos=ticketPos;
    this.mFragment = fragment;
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    bundle.putString(BUNDLE_TICKET_ID, mTicketId);
    bundle.putInt(BUNDLE_TICKET_POS, mCurrentTicketPos);
    super.onSaveInstanceState(bundle);
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (getArguments() != null) {
      mTicketId = getArguments().getString(BUNDLE_TICKET_ID);
      mCurrentTicketPos = getArguments().getInt(BUNDLE_TICKET_POS);

    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    //Restore the current state 
    if (savedInstanceState != null) {
      mTicketId = savedInstanceState.getString(BUNDLE_TICKET_ID);
      mCurrentTicketPos = savedInstanceState.getInt(BUNDLE_TICKET_POS);
    }

    View view = inflater.inflate(R.layout.ticket_viewer, container,false);
    mTicketContent = (TextView) view.findViewById(R.id.ticketContent);
    mTicketCopy = (TextView) view.findViewById(R.id.ticketCopy);
    mTicketDescr = (TextView) view.findViewById(R.id.ticketDescr);
    mTicketTitle = (TextView) view.findViewById(R.id.ticketTitle);
    mQrCode = (ImageView) view.findViewById(R.id.qrCode);
    mTicketLayout = (LinearLayout) view.findViewById(R.id.tktLayout);
    mImageLayout = (LinearLayout)view.findViewById(R.id.tktImage);
    mTicketImage = (ImageView)view.findViewById(R.id.ticket);
    ImageButton nextButton = (ImageButton) view.findViewById(R.id.nextButton);
    ImageButton prevButton = (ImageButton) view.findViewById(R.id.prevButton);
    nextButton.setOnClickListener(getBrowseTicketClickListener(true));
    prevButton.setOnClickListener(getBrowseTicketClickListener(false));

    // Must follow the view lookups, since loadContent writes into those fields.
    loadContent(mTicketId, mCurrentTicketPos);
    return view;
  }

  @Override
  public void onResume() {
    // check authentication and redirect if needed
    boolean login = TKTUtils.isUserLoggedIn(this.getActivity());
    if (!login) {
      Intent intent = new Intent(this.getActivity(),TicketingFragmentActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      this.startActivity(intent);

    }
    // Each resume returns to the ticket layout and drops any enlarged QR.
    showImage(false, null);
    super.onResume();
  }

  @Override
  public void onDestroy() {
   // Frees the QR pixels and clears the drawable so the view no longer points at the recycled
   // bitmap.
   if (mTicketQR != null) {
      mTicketQR.recycle();
    }
    if (mQrCode != null) {
    mQrCode.setImageDrawable(null);
    }
    super.onDestroy();
  }


  private Bitmap getScaledQr(String base64Image, float maxWidth, float maxHeight) {

    Bitmap scaled = null;

    if (base64Image != null) {
      try {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 16 KiB scratch buffer for decoding; inPurgeable lets the system drop the decoded pixels
        // under memory pressure.
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;

        byte[] byteArrayImage = Base64.decode(base64Image);
        Bitmap qr = BitmapFactory.decodeByteArray(byteArrayImage, 0, byteArrayImage.length,options);
        int width = qr.getWidth();
        int height = qr.getHeight();
        // Floors the smaller ratio so the QR is enlarged by whole pixels. For example, a 200x200
        // QR on a 720x1280 display gives min(6.4, 3.6) = 3.6, floored to 3, so 600x600. An image
        // larger than either limit floors to 0; createScaledBitmap rejects a zero size with an
        // exception, and the catch-all then returns null.
        int scaleFactor = (int)Math.floor(Math.min((maxHeight / height),(maxWidth / width)));
        
        if (Log.isLoggable("sbbmobile",Log.VERBOSE)) 
          Log.v("TicketViewer.QR", "Scale Factor: " + scaleFactor + " Original was (" + width + "x" + height + ")");

        // With filter false, pixels are copied without smoothing, so QR modules keep hard edges.
        scaled = Bitmap.createScaledBitmap(qr, width*scaleFactor, height*scaleFactor, false);
        
      } catch (IOException e) {
        e.printStackTrace();
      } catch (java.lang.OutOfMemoryError e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return scaled;
  }

  /**
   * Attempts to decode a prestored default scale factor
   * @param factor option of the form "intscale-NN%"
   * @return the scale factor, 1.0 if none could be decoded
   */
  public float extractScaleFactor(String factor) {
    // For example, "intscale-75%" parses 75 and divides it by 100 to give 0.75; a wrong prefix or
    // suffix, or a non-numeric middle, keeps 1.0.
    float modifier = 1.0f;

    if(factor.startsWith("intscale-")
        && factor.endsWith("%")) {
      try {
        modifier = Float.parseFloat(factor.substring("intscale-".length(),factor.length()-1));
        modifier /= 100;
      } catch (NumberFormatException nfe) {

      }
    }

    return modifier;			
  }


  void loadContent(String ticketId, int ticketPos) {

    // Counted once per instance from ticket files and reused by browseToNextTicket for wrapping.
    if(mTicketCount==0) {
      mTicketCount = TicketManager.getAllTicketIDs(getActivity()).size();
    }
    // The title shows a one-based position: page 0 of 3 tickets reads "1/3".
    mTicketTitle.setText((ticketPos + 1) +"/"+mTicketCount);


    FTTicket ticketData = null;

    // An empty ID selects the stored ticket with the highest sort value through getFirstTicket.
    if("".equals(ticketId)) {
      ticketData = TicketManager.getFirstTicket(getActivity());
    } else {
      ticketData = TicketManager.getTicketObject(ticketId,getActivity());
    }

    if(ticketData!=null) {

      String content = ticketData.getTicketData().getTextview();
      String copytext = ticketData.getTicketData().getCopyview();

      // Splits on the literal "<br/>" and renders each piece with Html.fromHtml on its own line;
      // the view is cleared first because the loop appends.
      String[] contents = content.split("<br/>");

      mTicketContent.setText("");
      for(String c:contents) {
        mTicketContent.append(Html.fromHtml(c));
        mTicketContent.append("\n");
      }

      mTicketDescr.setText(
          ticketData.getTicketData().getListview().getMainline()+"\n"+
              ticketData.getTicketData().getListview().getSubline()
          );

      // Null or empty copy text hides the field; otherwise tapping it copies the text to the
      // clipboard and shows a toast with it.
      if(copytext!=null && copytext.length()>0){ 
        mTicketCopy.setVisibility(View.VISIBLE);
        mTicketCopy.setText(copytext);
        mTicketCopy.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v2) {
            CharSequence text = mTicketCopy.getText();
            CopyUtil.copyToClipboard(TicketViewerFragment.this.getActivity(), text);
            Toast.makeText(
                TicketViewerFragment.this.getActivity(), 
                TicketViewerFragment.this.getString(R.string.text_copied) + ": " + text, 
                Toast.LENGTH_SHORT
                ).show();

          }
        });
      } else {
        mTicketCopy.setVisibility(View.GONE);
      }

      // Only the first extra view's image is used, fitted to the display width and height.
      if(ticketData.getTicketData().getExtraviews()!=null && ticketData.getTicketData().getExtraviews().size()>0) {

        int maxWidth = DisplaySizeUtil.getWidth(getActivity());
        int maxHeight = DisplaySizeUtil.getHeight(getActivity());
        
        mTicketQR = getScaledQr(ticketData.getTicketData().getExtraviews().get(0).getImage64(),maxWidth,maxHeight);

        // When decoding fails, the QR view gets no image and no click listener.
        if(mTicketQR!=null) {
          mQrCode.setImageDrawable(new BitmapDrawable(getResources(),mTicketQR));
          mQrCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              showImage(true,mTicketQR);
            }
          });
        }
      } else {
        Log.w("TicketViewerActivity","No Ticket Image Data found");
      }

    } else {
      // With no ticket, the title shows the no-tickets text and the ticket layout is hidden.
      mTicketTitle.setText(getString(R.string.noTickets));
      mTicketLayout.setVisibility(View.GONE);
    }

  }

  void showImage(boolean show,Bitmap image) {
    // Showing needs a bitmap; a null image falls through to hide whatever show says, and the two
    // layouts are always shown one at a time.
    if((image!=null) && show) {
      mTicketImage.setImageDrawable(new BitmapDrawable(getResources(),image));
      ViewGroup.LayoutParams params = mTicketImage.getLayoutParams();
      params.width = image.getWidth();
      params.height= image.getHeight();
      mTicketImage.setLayoutParams(params);
      mTicketImage.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          showImage(false,null);
        }
      });
    } else {
      show = false;
      mTicketImage.setImageDrawable(null);
    }

    mImageLayout.setVisibility(show?View.VISIBLE:View.GONE);
    mTicketLayout.setVisibility(!show?View.VISIBLE:View.GONE);
  }  

  // Creates the OnClickListener for browsing to the next or previous ticket
  private View.OnClickListener getBrowseTicketClickListener(final boolean next) {
    return new View.OnClickListener() {
      public void onClick(View v) {
        browseToNextTicket(next);
      }
    };
  }

  void browseToNextTicket(boolean next) {
    int nextPos=0;
    // Wraps both ways. With 3 tickets, next from 2 gives 3 % 3 = 0, and previous from 0 gives -1 %
    // 3 = -1 in Java, which the check below lifts to 2. With no tickets the position stays 0.
    if(mTicketCount>0) {
      if(next) {
        nextPos = (mCurrentTicketPos+1)%mTicketCount;
      } else {
        nextPos = (mCurrentTicketPos-1)%mTicketCount;
      }
    }
    if(nextPos<0) {
      nextPos+=mTicketCount;
    }
    // Null after recreation through the no-argument constructor, in which case the pager does not
    // move.
    if(mFragment!=null) {
      mFragment.moveToTicket(nextPos);
    }
  }



}
