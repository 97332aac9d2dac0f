/*
 * Shows the formation of one train at a station: a header with station, train, time, delay and
 * platform, then a horizontal strip built from the ConnectionFormation's groups, their sectors and
 * each sector's waggons, and finally a legend. The public fields and mFormation are filled in
 * onCreate from the arguments or the saved bundle, written back in onSaveInstanceState, and read
 * by onCreateView, which needs mFormation to be non-null. The view is built in nested loops over
 * groups, sectors and waggons, with spacers inserted between neighbours. Legend codes are renamed
 * to match the codes createWaggon uses for its icons, then handed to
 * ConnectionDetailFragment.updateLegend.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionFormation;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class ConnectionFormationFragment extends Fragment {
	public static final String BUNDLE_STATION = "BUNDLE_STATION";
	public static final String BUNDLE_TRAIN = "BUNDLE_TRAIN";
	public static final String BUNDLE_FORMATION = "BUNDLE_FORMATION";
	public static final String BUNDLE_DEP_TIME = "BUNDLE_DEP_TIME";
	public static final String BUNDLE_DEP_LATE = "BUNDLE_DEP_LATE";
	public static final String BUNDLE_DEP_PLATFORM = "BUNDLE_DEP_PLATFORM";
	public static final String BUNDLE_DEP_PL_CHANGED = "BUNDLE_DEP_PL_CHANGED";
	public static final String BUNDLE_IS_DEP = "BUNDLE_IS_DEP";

	public String mStation;
	public String mTrain;
	public String mDepTime;
	public String mDepLate;
	public String mDepPlatform;
	public boolean mDepPlatformChanged = false;
	public boolean mIsDeparture = false;

	ConnectionFormation mFormation;

	/**
	 * Each field is stored under the same key that onCreate's fallback branch reads. The formation
	 * goes in as a Parcelable, so ConnectionFormation must implement Parcelable.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putString(BUNDLE_STATION, mStation);
		outState.putString(BUNDLE_TRAIN, mTrain);
		outState.putString(BUNDLE_DEP_TIME, mDepTime);
		outState.putString(BUNDLE_DEP_LATE, mDepLate);
		outState.putString(BUNDLE_DEP_PLATFORM, mDepPlatform);
		outState.putBoolean(BUNDLE_DEP_PL_CHANGED, mDepPlatformChanged);
		outState.putBoolean(BUNDLE_IS_DEP, mIsDeparture);
		outState.putParcelable(BUNDLE_FORMATION, mFormation);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments take precedence over saved state, so after recreation the arguments are read
		// again and the saved bundle is used only when none were given.
		if (getArguments() != null) {
			mStation = getArguments().getString(BUNDLE_STATION);
			mTrain = getArguments().getString(BUNDLE_TRAIN);
			mDepTime = getArguments().getString(BUNDLE_DEP_TIME);
			mDepLate = getArguments().getString(BUNDLE_DEP_LATE);
			mDepPlatform = getArguments().getString(BUNDLE_DEP_PLATFORM);
			mDepPlatformChanged = getArguments().getBoolean(
					BUNDLE_DEP_PL_CHANGED);
			mIsDeparture = getArguments().getBoolean(BUNDLE_IS_DEP);
			mFormation = getArguments().getParcelable(BUNDLE_FORMATION);
		} else if (savedInstanceState != null) {
			mStation = savedInstanceState.getString(BUNDLE_STATION);
			mTrain = savedInstanceState.getString(BUNDLE_TRAIN);
			mDepTime = savedInstanceState.getString(BUNDLE_DEP_TIME);
			mDepLate = savedInstanceState.getString(BUNDLE_DEP_LATE);
			mDepPlatform = savedInstanceState.getString(BUNDLE_DEP_PLATFORM);
			mDepPlatformChanged = savedInstanceState.getBoolean(BUNDLE_DEP_PL_CHANGED);
			mIsDeparture = savedInstanceState.getBoolean(BUNDLE_IS_DEP);
			mFormation = savedInstanceState.getParcelable(BUNDLE_FORMATION);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it, because the framework adds the returned view
		// to the container itself.
		View v = inflater.inflate(R.layout.connection_formation, container,
				false);

		TextView stationText = (TextView) v.findViewById(R.id.stationText);
		TextView trainText = (TextView) v.findViewById(R.id.trainText);
		TextView depTimeText = (TextView) v.findViewById(R.id.depTimeText);
		TextView depLateText = (TextView) v.findViewById(R.id.depLateText);
		TextView depPlatformText = (TextView) v
				.findViewById(R.id.depPlatformText);

		LinearLayout trainLayout = (LinearLayout) v
				.findViewById(R.id.trainLayout);
		// Any children the layout defines are cleared, so trainLayout ends up holding only the
		// arrow, group and spacer views added below, in that order.
		trainLayout.removeAllViews();

		stationText.setText(mStation);
		trainText.setText(mTrain + ", ");

		// The label depends on mIsDeparture, for example the departure string, a space and then
		// mDepTime.
		depTimeText.setText((mIsDeparture ? getString(R.string.departure)
				: getString(R.string.arrival))
				+ " " + mDepTime);
		// The delay is shown in parentheses only when it is non-empty. Otherwise the view is set
		// to GONE, so it takes no space in the header.
		if (mDepLate != null && mDepLate.length() > 0) {
			depLateText.setText("(" + mDepLate + ")");
		} else {
			depLateText.setVisibility(View.GONE);
		}
		depPlatformText.setText(mDepPlatform);

		if (mDepPlatformChanged) {
			// The ARGB value is fully opaque red and marks a platform change.
			depPlatformText.setTextColor(0xFFFF0000);
		}

		// The default "right" is replaced by "left" when the arrow is drawn first. The value later
		// labels the "Fahrtrichtung" legend entry.
		String directionLegendKey = "right";

		// group destinations are only shown if at least one exists and they differ
		boolean sectorInfo = false;
		boolean sectorBuffer = true;
		// "FIRST" is a sentinel that the first group replaces with its own destination.
		// sectorBuffer then stays true only while every group has that same non-null destination.
		// For destinations A, A the result is sectorInfo = true && !true = false; for A, B it is
		// sectorInfo = true.
		String sectorBufferString = "FIRST";
		for (ConnectionFormation.GroupInfo groupInfo : mFormation.getGroups()) {
			sectorInfo |= (groupInfo.getDestination() != null && groupInfo
					.getDestination().length() > 0);
			if ("FIRST".equals(sectorBufferString)) {
				sectorBufferString = groupInfo.getDestination();
			}
			sectorBuffer &= (sectorBufferString != null && sectorBufferString
					.equals(groupInfo.getDestination()));
		}
		sectorInfo &= !sectorBuffer;

		// A LEFT arrow is added before any group, so it sits at the start of the strip. A RIGHT
		// arrow is added after the loop, so it ends up last.
		if (ConnectionFormation.Direction.LEFT.equals(mFormation.getDirection())) {
			LinearLayout directionLayout = createDirection(true, sectorInfo,
					container, inflater);
			trainLayout.addView(directionLayout);
			directionLegendKey = "left";
		}

		List<ConnectionFormation.GroupInfo> groupInfos = new ArrayList<ConnectionFormation.GroupInfo>();
		// The groups are copied into a list so the loop can index them and know the first group by
		// its counter.
		groupInfos.addAll(mFormation.getGroups());

		final int pGroupInfoSize = groupInfos.size();
		// lastSector holds the final sector name of the previous group across iterations.
		// sameAsPrevious is set once per group, from its first sector.
		String lastSector = null;
		boolean sameAsPrevious = false;
		for (int groupCounter = 0; groupCounter < pGroupInfoSize; groupCounter++) {
			ConnectionFormation.GroupInfo groupInfo = groupInfos
					.get(groupCounter);

			// Destinations are hidden unless the earlier check found that they differ.
			LinearLayout groupView = createGroup(trainLayout, inflater,
					groupInfo.getDestination(), !sectorInfo);
			LinearLayout sectorContainer = (LinearLayout) groupView
					.findViewById(R.id.sectorContainer);
			sectorContainer.removeAllViews();

			List<String> mSectorInfos = new ArrayList<String>();
			// Sector order follows the iteration order of the key set of the map returned by
			// getSectors.
			mSectorInfos.addAll(groupInfo.getSectors().keySet());

			final int pMSectorInfoSize = mSectorInfos.size();
			for (int sectorCounter = 0; sectorCounter < pMSectorInfoSize; sectorCounter++) {
				String mSectorInfo = mSectorInfos.get(sectorCounter);
				// Only a group's first sector decides how it joins the group before it. Example:
				// group 1 has sectors A, B and group 2 has B, C. Group 2 starts with lastSector
				// "B" and its first sector is "B", so sameAsPrevious is true and a sector spacer
				// is used instead of the plain gap. Empty sector names never count as shared.
				if (sectorCounter == 0) {
					if ((lastSector != null && lastSector.equals(mSectorInfo))
							&& !"".equals(mSectorInfo))
						sameAsPrevious = true;
					else
						sameAsPrevious = false;
				}
				boolean sameAsPreviousGroup = false;

				// lastSector changes only after a group's last sector, so every sector is compared
				// with the previous group's last sector. In the example, group 2's B gets an empty
				// label, so "Sector B" is not printed twice.
				if ((lastSector != null && lastSector.equals(mSectorInfo))
						&& !"".equals(mSectorInfo))
					sameAsPreviousGroup = true;

				LinearLayout sectorView = createSector(mSectorInfo,
						sameAsPreviousGroup, sectorContainer, inflater);
				LinearLayout waggonContainer = (LinearLayout) sectorView
						.findViewById(R.id.waggonContainer);
				waggonContainer.removeAllViews();
				List<ConnectionFormation.WaggonInfo> waggonInfos = groupInfo
						.getSectors().get(mSectorInfo);
				final int waggonInfosSize = waggonInfos.size();
				for (int waggonCounter = 0; waggonCounter < waggonInfosSize; waggonCounter++) {
					ConnectionFormation.WaggonInfo waggonInfo = waggonInfos
							.get(waggonCounter);
					LinearLayout waggon = createWaggon(waggonInfo.getType(),
							waggonInfo.getId(), waggonInfo.getAttributes(),
							waggonContainer, inflater);
					// The spacer goes before every waggon except the first, so gaps appear only
					// between waggons. Sectors and groups below follow the same rule.
					if (waggonCounter > 0)
						waggonContainer.addView(createSpacer());
					waggonContainer.addView(waggon);
				}
				if (sectorCounter > 0)
					sectorContainer.addView(createSpacer());
				sectorContainer.addView(sectorView);
				// Only the group's final sector is remembered, since that is the one the next
				// group borders.
				if (sectorCounter == pMSectorInfoSize - 1)
					lastSector = mSectorInfo;
			}

			// A group that shares a sector with the group before it gets a sector spacer. Any
			// other group after the first gets a plain spacer, and the first group gets none,
			// because lastSector is still null for it.
			if (sameAsPrevious) {
				trainLayout.addView(createSectorSpacer(sectorContainer,
						inflater));
			} else if (groupCounter > 0) {
				trainLayout.addView(createSpacer());
			}

			trainLayout.addView(groupView);
		}

		if (ConnectionFormation.Direction.RIGHT.equals(mFormation.getDirection())) {
			LinearLayout directionLayout = createDirection(false, sectorInfo,
					container, inflater);
			trainLayout.addView(directionLayout);
			directionLegendKey = "right";
		}

		// Legend codes are translated into the codes used for waggon icons. "1" and "2" become
		// "1s" and "2s", and "WC" expands into CC and WL with texts from resources, matching
		// createWaggon. "-" is shown under "D" with the closed text, and the direction entry takes
		// the arrow key chosen above. Any other code passes through unchanged.
		List<LegendEntry> legendEntries = new ArrayList<LegendEntry>();

		for (LegendEntry rawEntry : mFormation.getLegend()) {
			String key = rawEntry.getCode();
			String value = rawEntry.getDescription();
			if ("1".equals(key)) {
				legendEntries.add(new LegendEntry("1s", value));
			} else if ("2".equals(key)) {
				legendEntries.add(new LegendEntry("2s", value));
			} else if ("WC".equalsIgnoreCase(key)) {
				legendEntries.add(new LegendEntry("CC", getString(R.string.formation_legend_cc)));
				legendEntries.add(new LegendEntry("WL", getString(R.string.formation_legend_wl)));
			} else if ("D".equalsIgnoreCase(key) || "K".equalsIgnoreCase(key)) {
				// D and K are not shown in the legend
			} else if ("-".equalsIgnoreCase(key)) {
				legendEntries.add(new LegendEntry("D", getString(R.string.formation_legend_closed)));
			} else if ("Fahrtrichtung".equals(key)) {
				legendEntries.add(new LegendEntry(directionLegendKey, value));
			} else {
				legendEntries.add(new LegendEntry(key, value));
			}
		}

		// The legend is rendered into this fragment's view by the shared static helper of
		// ConnectionDetailFragment.
		ConnectionDetailFragment.updateLegend(v, false, legendEntries, true,
				false, false, getActivity());

		return v;
	}

	/**
	 * A null destination becomes empty text. When hidden, the view is GONE, so the destination row
	 * takes no space.
	 */
	private LinearLayout createGroup(ViewGroup container,
			LayoutInflater inflater, String destination, boolean hideDesination) {
		LinearLayout groupLayout = (LinearLayout) inflater.inflate(
				R.layout.connection_formation_group, container, false);

		TextView destinationTextView = (TextView) groupLayout
				.findViewById(R.id.groupDestination);
		if (destination != null) {
			destinationTextView.setText(destination);
		} else {
			destinationTextView.setText("");
		}
		if (hideDesination)
			destinationTextView.setVisibility(View.GONE);
		else
			destinationTextView.setVisibility(View.VISIBLE);
		return groupLayout;
	}

	/**
	 * A sector shared with the previous group keeps a visible but empty label, which preserves its
	 * height. An empty or null name makes the label INVISIBLE, which also keeps the space.
	 * Otherwise sector "A" reads as the sector string, a space and "A".
	 */
	private LinearLayout createSector(String sectorInfo,
			boolean sameAsPreviousGroup, ViewGroup container,
			LayoutInflater inflater) {
		LinearLayout sectorLayout = (LinearLayout) inflater.inflate(
				R.layout.connection_formation_sector, container, false);
		TextView mSectorName = (TextView) sectorLayout
				.findViewById(R.id.sectorName);
		if (sameAsPreviousGroup) {
			mSectorName.setText("");
		} else if (sectorInfo != null && sectorInfo.length() > 0) {
			mSectorName.setText(getString(R.string.sector) + " " + sectorInfo);
		} else {
			// nothing to display
			mSectorName.setVisibility(View.INVISIBLE);
		}

		return sectorLayout;
	}

	private LinearLayout createSectorSpacer(ViewGroup container,
			LayoutInflater inflater) {
		LinearLayout sectorLayout = (LinearLayout) inflater.inflate(
				R.layout.connection_formation_sector_spacer, container, false);
		return sectorLayout;
	}

	/**
	 * The spacer is shown only when group destinations are shown.
	 */
	private LinearLayout createDirection(boolean left, boolean hasDestination,
			ViewGroup container, LayoutInflater inflater) {
		LinearLayout directionLayout = (LinearLayout) inflater.inflate(
				R.layout.connection_formation_arrow, container, false);

		ImageView arrowImage = (ImageView) directionLayout
				.findViewById(R.id.arrowImage);
		View spacer = directionLayout.findViewById(R.id.spacerTextView);
		arrowImage.setImageResource(left ? R.drawable.arrow_left
				: R.drawable.arrow_right);

		if (hasDestination) {
			spacer.setVisibility(View.VISIBLE);
		} else {
			spacer.setVisibility(View.GONE);
		}
		return directionLayout;
	}

	/**
	 * "LK" selects the locomotive layout and "-" the closed layout; neither gets attribute icons.
	 * Other types have their attributes copied and rewritten, with the type code put first.
	 * Example: type "1" with attributes [WC] becomes [1s, CC, WL].
	 */
	private LinearLayout createWaggon(String type, String waggonId,
			List<String> waggonAttributes, ViewGroup container, LayoutInflater inflater) {
		LinearLayout waggonLayout;
		if ("LK".equalsIgnoreCase(type)) {
			waggonLayout = (LinearLayout) inflater.inflate(
					R.layout.connection_formation_locomotive, container, false);
		} else if ("-".equalsIgnoreCase(type)) {
			waggonLayout = (LinearLayout) inflater.inflate(
					R.layout.connection_formation_waggon_closed, container,
					false);
		} else {
			waggonLayout = (LinearLayout) inflater.inflate(
					R.layout.connection_formation_waggon, container, false);

			LinearLayout insideLayout = (LinearLayout) waggonLayout
					.findViewById(R.id.waggonInsideLayout);
			insideLayout.removeAllViews();

			List<String> attributes = new ArrayList<String>(waggonAttributes);
			// replace WC with CC and WL
			if (attributes.contains("WC")) {
				attributes.remove("WC");
				attributes.add("CC");
				attributes.add("WL");
			}
			if ("1".equals(type))
				attributes.add(0, "1s");
			else if ("2".equals(type))
				attributes.add(0, "2s");
			else if (!"D".equals(type) && !"K".equals(type))
				attributes.add(0, type);

			int attributeCounter = 0;
			for (String attributeCode : attributes) {

				int image = ResourceUtil.getServiceAttributeRes(attributeCode,
						getActivity());
				// Only the first three entries are drawn, and entries shown as text count toward
				// that limit too. A resource id above zero means an icon exists; otherwise the raw
				// code is shown as text.
				if (attributeCounter < 3 && image > 0) {
					ImageView iv = new ImageView(getActivity());
					iv.setImageResource(image);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.leftMargin = ResourceUtil.dpToPx(getActivity(), 2);
					lp.rightMargin = ResourceUtil.dpToPx(getActivity(), 2);
					lp.gravity = Gravity.CENTER_VERTICAL;
					iv.setLayoutParams(lp);
					insideLayout.addView(iv);
				} else if (attributeCounter < 3) {
					TextView text = new TextView(getActivity());
					text.setText(attributeCode);

					// getDimension already returns pixels, so COMPLEX_UNIT_PX applies the size
					// without scaling it a second time.
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
							R.dimen.text_size_small));
					insideLayout.addView(text);
				}
				attributeCounter++;
			}
		}
		TextView waggonNumber = (TextView) waggonLayout
				.findViewById(R.id.waggonNumber);
		View waggonNumberIcon = waggonLayout.findViewById(R.id.waggonNumberIcon);
		// findViewById returns null when the inflated layout lacks the view, so these checks let
		// all three waggon layouts share this code. INVISIBLE rather than GONE keeps waggons
		// without a number aligned with the others.
		if (waggonNumber != null) {
			if (waggonId != null) {
				waggonNumber.setVisibility(View.VISIBLE);
				waggonNumber.setText(waggonId);
				if (waggonNumberIcon != null)
					waggonNumberIcon.setVisibility(View.VISIBLE);
			} else {
				waggonNumber.setVisibility(View.INVISIBLE);
				waggonNumber.setText("");
				if (waggonNumberIcon != null)
					waggonNumberIcon.setVisibility(View.INVISIBLE);
			}
		}

		return waggonLayout;
	}

	/**
	 * Creates an empty square, 4dp on each side, used as the gap between waggons, sectors and
	 * groups.
	 */
	private View createSpacer() {
		View view = new View(getActivity());
		int width = ResourceUtil.dpToPx(getActivity(), 4);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				width);
		view.setLayoutParams(params);
		return view;
	}
}
