/*
 * Runs the app's start screen. onCreate wires the search box to SearchResultActivity, then either
 * shows a five-page guide or goes straight to loginViaToken. Reaching the last guide page clears
 * the first-start flag and continues to loginViaToken. Without a stored token that method builds
 * the tabs at once; with one, the tabs are built after the server replies, whatever the reply.
 * initMain adds the three tab fragments and shows the one whose radio button is checked; it fills
 * mFragments before it sets the listener, which onCheckedChanged needs.
 */
package cn.seldato.tron.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.fragment.AppGuideFragment;
import cn.seldato.tron.fragment.FavoriteFragment;
import cn.seldato.tron.fragment.MeFragment;
import cn.seldato.tron.fragment.SubscriptionFragment;
import cn.seldato.tron.util.JsonHelper;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * The start: the guide on first start, then the tabs. A stored token logs the user in before the
 * tabs are built, so they load with that user.
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Application object that holds the first-start flag, the stored token and the logged-in user.
     */
    private AppContext mAppContext;
    /**
     * Holds the tab fragments in the same order as the children of radio_main_tabs; null until
     * initMain runs.
     */
    private Fragment[] mFragments;
    private RadioGroup mRadioFavoriteTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAppContext = (AppContext) getApplication();
        mRadioFavoriteTypes = (RadioGroup) findViewById(R.id.radio_favorite_types);

        final EditText editSearch = (EditText) findViewById(R.id.edit_main_search);
        Button buttonSearch = (Button) findViewById(R.id.button_main_search);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = editSearch.getText().toString();
                // An empty box starts nothing; any other text, spaces included, opens a search
                // with a fixed search type.
                if (!keyword.equals("")) {
                    Intent intent = new Intent(MainActivity.this, SearchResultActivity.class);
                    intent.putExtra("searchKeyword", keyword);
                    intent.putExtra("searchType", "baidu");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.fake);
                }
            }
        });

        if (mAppContext.getmIsFirstStart()) {
            showGuide();
        } else {
            loginViaToken();
        }
    }

    private void showGuide() {
        final ViewPager pager = (ViewPager) findViewById(R.id.view_pager_guide);
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return AppGuideFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                // Gives positions 0 to 4; the listener below treats position 4 as the end of the
                // guide.
                return 5;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The last page only shows the background colour, then the main screen takes over.
                if (position == 4) {
                    // Cleared before the tabs are built, so the guide is skipped on the next
                    // start.
                    mAppContext.setmIsFirstStart(false);
                    pager.setVisibility(View.GONE);
                    loginViaToken();
                }
            }
        });
    }

    private void loginViaToken() {
        String token = mAppContext.getmUserToken();
        // Null and empty both count as no token, so the tabs are built without asking the server.
        if (token == null || token.equals("")) {
            initMain();
        } else {
            SeldaToApi.loginViaToken(token, mHandlerLogin);
        }
    }

    /**
     * Adds the three tabs once; the checked tab button decides which one shows.
     */
    private void initMain() {
        // The order matters: onCheckedChanged pairs child i of the tab group with mFragments[i],
        // so checking the second radio button shows FavoriteFragment.
        mFragments = new Fragment[]{new SubscriptionFragment(), new FavoriteFragment(), new MeFragment()};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : mFragments) {
            transaction.add(R.id.layout_main_content, fragment);
        }
        // commitAllowingStateLoss does not throw if the activity's state was already saved, which
        // can happen when this runs from the login reply.
        transaction.commitAllowingStateLoss();
        RadioGroup tabs = (RadioGroup) findViewById(R.id.radio_main_tabs);
        tabs.setOnCheckedChangeListener(this);
        // Setting the listener does not fire it, so it is called once by hand to show the checked
        // tab and hide the rest.
        onCheckedChanged(tabs, tabs.getCheckedRadioButtonId());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            // Compares ids child by child, so the fragment shown is the one whose button id equals
            // checkedId; all others are hidden.
            if (group.getChildAt(i).getId() == checkedId) {
                transaction.show(mFragments[i]);
            } else {
                transaction.hide(mFragments[i]);
            }
        }
        transaction.commitAllowingStateLoss();
        // The favourite types belong to the favourite tab, which looks them up in this activity.
        mRadioFavoriteTypes.setVisibility(checkedId == R.id.radio_tab_favorite ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the user when the stored token is still good; the tabs are built either way.
     */
    private JsonHttpResponseHandler mHandlerLogin = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
                // A reply with success false sets no user, and a parsing error is only printed; in
                // both cases initMain still runs below.
                if (response.getBoolean("success")) {
                    UserInfo userInfo = new UserInfo();
                    // The result value is read as text and parsed as JSON, and each key fills the
                    // UserInfo field of the same name.
                    JsonHelper.toJavaBean(userInfo, response.getString("result"));
                    mAppContext.setUserInfo(userInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            initMain();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // Handles a failed request with a JSON body; the overload below handles one with a
            // text body. Both still build the tabs, with no user.
            initMain();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            initMain();
        }
    };
}
