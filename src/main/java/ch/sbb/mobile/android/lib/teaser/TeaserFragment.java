/*
 * Shows one stored teaser passed in the arguments and marks it read in the stored teaser map under
 * the given id. The background takes the teaser's colour, and the link button, shown only when a
 * link exists, opens that link with an ACTION_VIEW intent. The read button leaves the screen by
 * popping the back stack. Without arguments the fragment pops itself straight away.
 */
package ch.sbb.mobile.android.lib.teaser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractFragment;
import ch.sbb.mobile.android.lib.R;

public class TeaserFragment extends AbstractFragment {
    public static final String TEASER = "TEASER";
    public static final String TEASERID = "TEASERID";


    @Override
    public void onResult(int resultCode, Bundle resultData) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View result = inflater.inflate(R.layout.teaser_fragment_layout, container, false);

        if (getArguments()!= null) {
            final TeaserModel teaser = (TeaserModel) getArguments().getSerializable(TEASER);
            final String id = getArguments().getString(TEASERID);

            // Marking happens as soon as the view is created, before any button is pressed; an
            // unknown id leaves the map unchanged but still writes it back.
            TeaserService.markTeaserRead(id, getActivity());


            TextView teaserTitle = (TextView) result.findViewById(R.id.teaserTitle);
            TextView teaserText = (TextView) result.findViewById(R.id.teaserText);
            Button teaserLink = (Button) result.findViewById(R.id.teaserLink);
            Button teaserReadButton = (Button) result.findViewById(R.id.teaserReadButton);
            result.findViewById(R.id.teaserLayout).setBackgroundColor(teaser.getColor());

            teaserTitle.setText(teaser.getTitle());
            teaserText.setText(teaser.getTextMobileApp());
            // Null and empty links both hide the button.
            if (teaser.getLinkMobileApp() != null && teaser.getLinkMobileApp().length() > 0) {
                teaserLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(teaser.getLinkMobileApp()));
                        startActivity(intent);
                    }
                });
                teaserLink.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the button keeps its space in the layout.
                teaserLink.setVisibility(View.INVISIBLE);
            }

            teaserReadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        } else {
            // The unfilled layout is still returned, since popBackStack takes effect
            // asynchronously.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        return result;
    }
}
