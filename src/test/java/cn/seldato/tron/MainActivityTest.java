package cn.seldato.tron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.seldato.tron.activity.MainActivity;
import cn.seldato.tron.fragment.AppGuideFragment;
import cn.seldato.tron.fragment.SubscriptionFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void guideOnFirstStartThenTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager_guide);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 1; page <= 4; page++) {
            pager.setCurrentItem(page, false);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(((AppContext) activity.getApplication()).getmIsFirstStart());
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isAdded() && !fragment.isHidden() && !(fragment instanceof AppGuideFragment)) shown.add(fragment.getClass());
        }
        assertEquals(Arrays.asList(SubscriptionFragment.class), shown);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.<View>findViewById(R.id.view_pager_guide).getVisibility());
    }
}
