/*
 * Entry activity for the news tab, which chooses its first fragment from the intent extras. A
 * "newsId" of 0 or more opens that item's detail view; otherwise a "newsType" of 0 or more opens
 * NewsFragment with that type, which starts the download at once. With neither extra, a plain
 * NewsFragment is shown, but only when the back stack is empty.
 */
package ch.sbb.mobile.android.lib.news;

import android.content.Context;
import android.os.Bundle;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.ResourceVeryfier;

public class NewsFragmentActivity extends AbstractTabFragmentActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCurrentTab(R.drawable.nav_news, R.id.nav_news);

		// -1 is the default when an extra is absent, which is why both checks below test for
		// values above -1.
		long singleNewsItemId = getIntent().getLongExtra("newsId", -1);
        int newsType = getIntent().getIntExtra("newsType", -1);

        if (singleNewsItemId > -1) {
            // The detail fragment shows the stored news item with this id.
            NewsDetailFragment newsDetailFragment = new NewsDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("bundle_news_id", singleNewsItemId);
            bundle.putBoolean("bundle_news_abo", newsType == NewsFragment.NEWS_TYPE_GROSSSTOERUNG);
            newsDetailFragment.setArguments(bundle);
            startFragment(newsDetailFragment);

        } else if (newsType > -1) {
            NewsFragment newsFragment = new NewsFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("bundle_news_type", newsType);
            newsFragment.setArguments(bundle);
            startFragment(newsFragment);

        } else {
            // This avoids stacking a second NewsFragment on top of fragments already on the back
            // stack.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                NewsFragment newsFragment = new NewsFragment();
                startFragment(newsFragment);
            }
        }
	}

    @Override
    public void initResources() {
        // Starts a ResourceVeryfier for the NEWS resource type with the application context, which
        // is not tied to this activity's lifetime.
        ResourceVeryfier rf = new ResourceVeryfier(ResourceVeryfier.ResourceType.NEWS);
        rf.execute(new Context[]{getApplicationContext()});
    }
}
