/*
 * Drives MainActivity through a first start: the five-page guide pager is paged to its end, after
 * which the tab screen appears and the first-start flag is cleared. Each tab radio button then
 * shows its own fragment and hides the others. A second MainActivity built afterwards checks that
 * the guide stays hidden once the flag has been cleared.
 */
package cn.seldato.tron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.seldato.tron.activity.MainActivity;
import cn.seldato.tron.fragment.FavoriteFragment;
import cn.seldato.tron.fragment.MeFragment;
import cn.seldato.tron.fragment.SubscriptionFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the manifest declares it, against the backend stand-in.
 */
public class MainActivityTest extends BackendTestCase {

    /**
     * The fragment found for the class counts as shown when it is not hidden, so this checks hide
     * and show switching, not whether the fragment was added.
     */
    private static boolean shown(MainActivity main, Class<? extends Fragment> tab) {
        return !tab(main, tab).isHidden();
    }

    @Test
    public void guideOnFirstStartThenTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager_guide);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(5, pager.getAdapter().getCount());
        // Steps through indexes 1 to 4 without smooth scrolling, ending on index 4, the last of
        // the five pages; the tabs are then awaited rather than checked at once.
        for (int page = 1; page <= 4; page++) {
            pager.setCurrentItem(page, false);
        }
        waitFor("the tabs", () -> main.findViewById(R.id.button_settings) != null);
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(app.getmIsFirstStart());
        assertTrue(shown(main, SubscriptionFragment.class));
        assertFalse(shown(main, FavoriteFragment.class));
        // The favorite type radio group goes with the favorite tab, so it is invisible while the
        // subscription tab is showing and visible once the favorite tab is chosen.
        assertFalse(visible(main, R.id.radio_favorite_types));

        showTab(main, R.id.radio_tab_favorite);
        assertTrue(shown(main, FavoriteFragment.class));
        assertTrue(visible(main, R.id.radio_favorite_types));
        showTab(main, R.id.radio_tab_me);
        assertTrue(shown(main, MeFragment.class));
        assertFalse(shown(main, SubscriptionFragment.class));

        // A fresh activity in the same app checks that the cleared first-start flag keeps the
        // guide hidden on a later start.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.<View>findViewById(R.id.view_pager_guide).getVisibility());
    }
}
