package cn.seldato.tron.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.activity.RssAddCustomActivity;
import cn.seldato.tron.activity.SubscribeAddActivity;
import cn.seldato.tron.adapter.SubscribesAdapter;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.base.OnRcvScrollListener;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.callback.RssCallbackable;
import cn.seldato.tron.util.DBHelper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.PkRSS;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,com.pkmmte.pkrss.Callback, RssCallbackable {

    private GridLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private List<Map<String, Object>> mListItems;
    private SwipeRefreshLayout mLayoutRefresh;
    private Context mContext;

    private int totalItemCount = 0;
    private Boolean mIsLoading = false;

    private int mCurrentRssIndex = 0;
    private String mCurrentSourceUrl = "";
    private boolean mIfKeepLoading = false;
    private boolean mIfRssReading = false;
    private boolean mIfPullToRefresh = false;


    private Fragment mThis;
    private JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            Log.d("result", response.toString());
            try {
                Log.d("success:", String.valueOf(response.getBoolean("success")));
                if (response.getBoolean("success")) {
                    Log.d("result:", response.toString());
                    totalItemCount = response.getJSONObject("result").getInt("total");

                    JSONArray results = response.getJSONObject("result").getJSONArray("items");

                    for (int i=0 ;i<results.length(); i++) {
                        JSONObject item = results.getJSONObject(i);
                        Map<String, Object> m = new HashMap<>();
                        m.put("id", item.getString("id"));
                        m.put("rssName", item.getString("rssName"));
                        String iconUrl = item.getString("iconUrl");
                        m.put("iconUrl", iconUrl);
                        m.put("sourceUrl", item.getString("sourceUrl"));
                        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                        String updated = sdf.format(new Date(item.getInt("updatedOn")*1000L));
                        m.put("updatedOn", updated);
                        mListItems.add(m);
                    }

                    if (mRecyclerView.getAdapter() == null) {

                        SubscribesAdapter adapter = new SubscribesAdapter(getActivity());
                        adapter.setListItems(mListItems);
                        mRecyclerView.setAdapter(adapter);
                    } else {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }

                    mLayoutRefresh.setRefreshing(false);
                    mIsLoading = false;
                    // start subscribe sources read...
                    mIfKeepLoading = true;

                    String sourceUrl = mListItems.get(mCurrentRssIndex).get("sourceUrl").toString();
                    mCurrentSourceUrl = sourceUrl;
                    // read the latest rss and count
            if (!mIfRssReading) {
                PkRSS.with(mContext).load(sourceUrl).callback(SubscriptionFragment.this).async();
                mIfRssReading = true;
            }
                }
                else {
                    mLayoutRefresh.setRefreshing(false);
                    mIsLoading = false;
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                }
            } catch (Exception e) {
                mLayoutRefresh.setRefreshing(false);
                mIsLoading = false;
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            mLayoutRefresh.setRefreshing(false);
            mIsLoading = false;
        }

    };

    private void refreshData(int page_no) {
        if (mIsLoading) return;
        mIsLoading = true;

        mLayoutRefresh.post(new Runnable() {
            @Override public void run() {
                mLayoutRefresh.setRefreshing(true);
            }
        });

        UserInfo userInfo = ((AppContext)getActivity().getApplication()).getUserInfo();


        if (userInfo == null) {
            SeldaToApi.getDefaultSubscribes(page_no, mHandler);
        } else {
            SeldaToApi.getUserSubscribes(userInfo, page_no, mHandler);
        }
    }

    @Override
    public void onResume() {
        // re-init
        mListItems.clear();
        mCurrentRssIndex = 0;
        mIfKeepLoading = false;
        mIfRssReading = false;
        mIfPullToRefresh = true;
        PkRSS.with(mContext).get().clear();

        refreshData(0);

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, null);
        mThis = this;
        setHasOptionsMenu(true);

        mContext = getActivity();

        mListItems = new ArrayList<Map<String, Object>>();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_subscribes);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mLayoutRefresh = (SwipeRefreshLayout) view.findViewById(R.id.layout_subscribe_refresh);
        mLayoutRefresh.setOnRefreshListener(this);


        mRecyclerView.addOnScrollListener(new OnRcvScrollListener() {
            @Override
            public void onBottom() {
                super.onBottom();
                Log.d("status:", "on bottom");
                if (mListItems.size() < totalItemCount) {
                    refreshData(mListItems.size());
                }
            }
        });

        return view;

    }


    @Override
    public void onRefresh() {
        // re-init
        mListItems.clear();
        mCurrentRssIndex = 0;
        mIfKeepLoading = false;
        mIfRssReading = false;
        mIfPullToRefresh = true;
        PkRSS.with(mContext).get().clear();

        refreshData(0);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_subscribe_add:
                Log.d("click:", "menu subscribe clicked");
                Intent intent = new Intent(getActivity(), SubscribeAddActivity.class);
                startActivity(intent);
                mIfKeepLoading = false;

                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.fake);
                break;
            case R.id.action_subscribe_add_custom:
                Log.d("click:", "menu subscribe custom clicked");
                Intent intentAddCustom = new Intent(getActivity(), RssAddCustomActivity.class);
                startActivity(intentAddCustom);
                mIfKeepLoading = false;

                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.fake);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_subscribe, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    // rss Callback listener
    @Override
    public void onPreload() {
    }

    @Override
    public void onLoaded(List<Article> newArticles) {
        Log.d("status:", "loaded");

        for (int i=0; i< mListItems.size(); i++) {
            String sourceUrl = mListItems.get(i).get("sourceUrl").toString();
            PkRSS rssHelper = PkRSS.with(mContext);
            Map<String, List<Article>> articles = rssHelper.get();

            if (articles.containsKey(sourceUrl)) {
                List<Article> currentArticles = articles.get(sourceUrl);
                int count = currentArticles.size();

                // read db
                String subscribeName = mListItems.get(i).get("rssName").toString();

                String userId = "";
                Application app = ((AppCompatActivity)mContext).getApplication();
                if (((AppContext) app).getUserInfo() != null) {
                    userId = ((AppContext) app).getUserInfo().getId();
                    String readedList;
                    readedList = DBHelper.getReadedItemsFromDb(subscribeName, userId);
                    try {
                        JSONArray readedArray;
                        if (TextUtils.equals(readedList, "")) {
                            readedArray = new JSONArray();
                        } else {
                            readedArray = new JSONArray(readedList);
                        }
                        count = count - readedArray.length();
                        if (count < 0) {
                            count = 0;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (count > 99) {
                    mListItems.get(i).put("count", "•••");
                }
                else {
                    mListItems.get(i).put("count", count);
                }
            }
        }

        if (mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }


        mCurrentRssIndex ++;
        mIfRssReading = false;
        if (!mIfKeepLoading || mCurrentRssIndex >= mListItems.size()) {
            mCurrentSourceUrl = "";
            mIfKeepLoading = true;
        }
        else{
            String sourceUrl = mListItems.get(mCurrentRssIndex).get("sourceUrl").toString();
            mCurrentSourceUrl = sourceUrl;
            // read the next rss and count
            PkRSS.with(mContext).load(sourceUrl).callback(this).async();
            mIfRssReading = true;
        }

    }


    @Override
    public void onLoadFailed() {
        if (mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }

        mCurrentRssIndex ++;
        mIfRssReading = false;
        if (!mIfKeepLoading || mCurrentRssIndex >= mListItems.size()) {
            mCurrentSourceUrl = "";
            mIfKeepLoading = true;
        }
        else{
            String sourceUrl = mListItems.get(mCurrentRssIndex).get("sourceUrl").toString();
            mCurrentSourceUrl = sourceUrl;
            // read the next rss and count
            PkRSS.with(mContext).load(sourceUrl).callback(this).async();
            mIfRssReading = true;
        }

    }

    @Override
    public void onCallback(String rssUrl, int count) {
        Log.d("callback:", "get count");
    }
}
