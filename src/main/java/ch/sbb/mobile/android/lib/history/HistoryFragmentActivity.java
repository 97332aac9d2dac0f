/*
 * Hosts the history tab. It marks the history navigation entry as current, and adds a
 * HistoryFragment only when the back stack is empty, so a recreated activity does not stack a
 * second copy. initResources runs a ResourceVeryfier task for the HISTORY type with the
 * application context.
 */
package ch.sbb.mobile.android.lib.history;

import android.content.Context;
import android.os.Bundle;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.ResourceVeryfier;

public class HistoryFragmentActivity extends AbstractTabFragmentActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCurrentTab(R.drawable.nav_verlauf, R.id.nav_history);

        if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            HistoryFragment historyFragment = new HistoryFragment();
            super.startFragment(historyFragment);
        }
    }

    @Override
    public void initResources() {
        ResourceVeryfier rf = new ResourceVeryfier(ResourceVeryfier.ResourceType.HISTORY);
        rf.execute(new Context[]{getApplicationContext()});
    }
}
