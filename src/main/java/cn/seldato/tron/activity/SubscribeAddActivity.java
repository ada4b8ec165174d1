/*
 * Screen for browsing subscription sources, filtering them by category tag and by keyword, and
 * opening one. On create it asks the server for the category list, which it turns into a row of
 * radio buttons, and for the first page of sources; the list handler appends each page of results
 * to mItems, which is handed to the adapter on the first reply. Scrolling onto the footer,
 * switching category, submitting a search and pulling to refresh all call refreshList, which sends
 * one list request at a time guarded by mIsLoading. A first-page call that arrives during a
 * request is kept in mReloadPending and sent when that request's reply comes. Tapping a row starts
 * RssListActivity with that row's fields.
 */
package cn.seldato.tron.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.adapter.SubscribeAddAdapter;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.util.DensityUtil;
import cn.seldato.tron.util.ViewUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeAddActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate; used to build dialogs, the adapter and the category buttons.
     */
    private Context mContext;
    /**
     * Rows loaded so far, one map per source with string values under title, factor, saveCount,
     * iconUrl, subscriptionCode, rssName, sourceUrl and id. Its size is the offset of the next
     * page, and it is cleared before each first-page load.
     */
    private List<Map<String, Object>> mItems;
    private RadioGroup mRadioButtonsGroup;
    /**
     * Tag of the checked category button; the empty string belongs to the "全部" button and makes
     * refreshList ask for all sources.
     */
    private String mCurrentSubscribeTagId = "";
    /**
     * Search keyword sent with each list request; empty means no keyword filter. It is reset when
     * the category changes.
     */
    private String mCurrentSubscribeName = "";
    /**
     * Order type passed unchanged to every list request.
     */
    private int  mCurrentOrderType = 1;
    private ListView mListView;
    private TextView mEmptyView;
    private SwipeRefreshLayout mLayoutRefresh;
    private SubscribeAddAdapter mAdapter;
    private View mFooterView;
    private SearchView mSearchView;
    /**
     * Index of the last visible list row, kept by onScroll. The footer sits at position
     * mItems.size(), so equality with that size means the footer is on screen.
     */
    private int lastItemIndex;
    /**
     * Server's total from the last successful list reply, kept as a string and compared as text
     * with mItems.size(); null until that first reply.
     */
    private String totalItemCount;
    /**
     * True from the moment a list request is sent until its reply is handled.
     */
    private boolean mIsLoading = false;
    /**
     * Set when a first-page load is asked for while a request runs; reloadIfPending reads and
     * clears it.
     */
    private boolean mReloadPending = false;
    private boolean mTypesIsLoading =false;
    //异步处理列表响应
    private JsonHttpResponseHandler mHandlerList = new JsonHttpResponseHandler(){
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result:", response.toString());
            // A pending first-page reload discards this reply before parsing, so rows for an old
            // tag or keyword are never appended.
            if (reloadIfPending()) {
                return;
            }
            try {
                // When success is false the server's msg and codemsg are shown in a dialog and no
                // rows change.
                Boolean requestSuccess = response.getBoolean("success");
                if(requestSuccess){
                    // New rows are appended after those already loaded; earlier pages stay because
                    // the list is only cleared before a first-page call.
                    JSONArray items = response.getJSONObject("result").getJSONArray("items");
                    SubscribeAddActivity.this.totalItemCount = response.getJSONObject("result").getString("total");
                    for(int i =0;i< items.length();i++){
                        Map<String,Object> item = new HashMap<String,Object>();
                        JSONObject itemObject = items.getJSONObject(i);
                        // Both title and rssName are filled from the same rssName field of the
                        // item.
                        String title = itemObject.getString("rssName");
                        String factor = itemObject.getString("factor");
                        String saveCount = itemObject.getString("saveCnt");
                        String iconUrl = itemObject.getString("iconUrl");
                        String subscriptionCode = itemObject.getString("subscriptionCode");
                        String rssName = itemObject.getString("rssName");
                        String sourceUrl = itemObject.getString("sourceUrl");
                        String id = itemObject.getString("id");
                        item.put("title",title);
                        item.put("factor",factor);
                        item.put("saveCount",saveCount);
                        item.put("iconUrl",iconUrl);
                        item.put("subscriptionCode",subscriptionCode);
                        item.put("rssName",rssName);
                        item.put("sourceUrl",sourceUrl);
                        item.put("id",id);
                        mItems.add(item);
                    }
                    // The first successful reply creates and sets the adapter; later replies only
                    // tell it that mItems changed.
                    if(mListView.getAdapter() == null){
                        mAdapter = new SubscribeAddAdapter(mContext,mItems);
                        mListView.setAdapter(mAdapter);
                    }else{
                        mAdapter.notifyDataSetChanged();
                    }
                    // Footer stays only while more rows remain. With total "45": 45 rows loaded
                    // gives "45" equals "45", so the footer is removed; 20 rows loaded adds it
                    // back if it is absent.
                    if(mItems.size() ==0 || SubscribeAddActivity.this.totalItemCount.equals(String.valueOf(mItems.size()))){
                        mListView.removeFooterView(mFooterView);
                    }else if(mListView.getFooterViewsCount()==0){
                        mListView.addFooterView(mFooterView);
                    }
                    // Only ever shown here; refreshList hides it again before each request.
                    if(mItems.size()==0){
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }else{
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定",null)
                            .show();
                }
                // Cleared after both a good and a refused reply, so the next refreshList call can
                // send.
                SubscribeAddActivity.this.mIsLoading = false;
                mLayoutRefresh.setRefreshing(false);
            } catch (JSONException e) {
                // A malformed reply still ends the load, or later refreshList calls would never
                // send.
                e.printStackTrace();
                SubscribeAddActivity.this.mIsLoading = false;
                mLayoutRefresh.setRefreshing(false);
            }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // Same discard as in onSuccess; otherwise a failed request just ends the load and the
            // rows stay as they were.
            if (reloadIfPending()) {
                return;
            }
            SubscribeAddActivity.this.mIsLoading = false;
            mLayoutRefresh.setRefreshing(false);
        }
    };
    //分类获取响应
    private JsonHttpResponseHandler mHandlerTypes = new JsonHttpResponseHandler(){
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result:", response.toString());
            try {
                Boolean requestSuccess = response.getBoolean("success");
                if(requestSuccess){
                    JSONArray items = response.getJSONObject("result").getJSONArray("items");
                    // Any earlier buttons are dropped before the row is rebuilt from this reply.
                    SubscribeAddActivity.this.mRadioButtonsGroup.removeAllViews();
                    Resources resources = mContext.getResources();
                    ColorStateList color_state_list;
                    // The theme-aware getColorStateList is used from API 23, the one-argument form
                    // before it.
                    if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
                        color_state_list=resources.getColorStateList(R.color.radio_state_list, mContext.getTheme());
                    }else{
                        color_state_list =resources.getColorStateList(R.color.radio_state_list);
                    }
                    // "全部" button, tagged with the empty string so choosing it sets
                    // mCurrentSubscribeTagId back to "" and lists all sources.
                    RadioButton radio_button_default = new RadioButton(mContext);
                    ViewGroup.LayoutParams defaultLayoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            DensityUtil.dip2px(mContext, 44));
                    radio_button_default.setLayoutParams(defaultLayoutParams);
                    radio_button_default.setText("全部");
                    radio_button_default.setTag("");
                    // View.generateViewId exists from API 17; ViewUtils supplies ids below that.
                    // RadioGroup.check and findViewById in the listener need these ids.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1){
                        radio_button_default.setId(ViewUtils.generateViewId());//设置id
                    }else{
                        radio_button_default.setId(View.generateViewId());//设置id
                    }
                    radio_button_default.setButtonDrawable(android.R.color.transparent);//去掉点
                    int horizontalPadding = DensityUtil.dip2px(mContext,20);
                    int verticalPadding = DensityUtil.dip2px(mContext,5);
                    radio_button_default.setPadding(horizontalPadding,verticalPadding,horizontalPadding,verticalPadding);//设置padding
                    radio_button_default.setTextSize(18f);
                    radio_button_default.setBackgroundResource(R.drawable.background_radio_types);
                    radio_button_default.setTextColor(color_state_list);
                    radio_button_default.setChecked(true);//设置选中
                    // On the first build the change listener is not yet attached, so checking this
                    // button starts no list reload.
                    SubscribeAddActivity.this.mRadioButtonsGroup.check(radio_button_default.getId());
                    SubscribeAddActivity.this.mRadioButtonsGroup.addView(radio_button_default);
                    // One button per category; the category id in the tag is what the listener
                    // reads back.
                    for(int i =0;i< items.length();i++) {
                        JSONObject itemObject = items.getJSONObject(i);
                        String subTypeId = itemObject.getString("id");
                        String subTypeName = itemObject.getString("tagName");
                        final RadioButton subTypeButton = new RadioButton(mContext);
                        // Category buttons use LinearLayout params so they can be centred
                        // vertically in the row; the "全部" button uses plain ViewGroup params.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                DensityUtil.dip2px(mContext, 44));
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        subTypeButton.setLayoutParams(layoutParams);
                        subTypeButton.setText(subTypeName);
                        //把这个分组的类型ID放到tag里面
                        subTypeButton.setTag(subTypeId);
                        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1){
                            subTypeButton.setId(ViewUtils.generateViewId());//设置id
                        }else{
                            subTypeButton.setId(View.generateViewId());//设置id
                        }
                        subTypeButton.setButtonDrawable(android.R.color.transparent);//去掉点
                        subTypeButton.setPadding(horizontalPadding,verticalPadding,horizontalPadding, verticalPadding);//设置padding
                        subTypeButton.setTextSize(18f);
                        subTypeButton.setBackgroundResource(R.drawable.background_radio_types);
                        if(color_state_list!=null){
                            subTypeButton.setTextColor(color_state_list);
                        }
                        SubscribeAddActivity.this.mRadioButtonsGroup.addView(subTypeButton);
                    }
                    // Attached only after every button is added, so user taps, not the build,
                    // trigger reloads.
                    SubscribeAddActivity.this.mRadioButtonsGroup.setOnCheckedChangeListener(checkedChangeListener);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // A failed category request leaves the button row as the layout has it; the list still
            // loads all sources.
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    };
    //顶部RadioButtons点击监听
    private RadioGroup.OnCheckedChangeListener checkedChangeListener=new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            // The checked button's tag is its category id, or "" for "全部".
            RadioButton button = (RadioButton) SubscribeAddActivity.this.mRadioButtonsGroup.findViewById(checkedId);
            SubscribeAddActivity.this.mCurrentSubscribeTagId = button.getTag().toString();
            // Old rows are cleared and the adapter told before the reload, so rows of the previous
            // category are not shown meanwhile.
            mItems.clear();
            if(mAdapter!=null){
                mAdapter.notifyDataSetChanged();
            }
            mListView.setSelection(0);
            SubscribeAddActivity.this.mCurrentSubscribeName = "";
            // Passing false clears the box without firing onQueryTextSubmit, so only one reload
            // starts.
            SubscribeAddActivity.this.mSearchView.setQuery("",false);
            // If a request is already running, this becomes a pending reload sent when its reply
            // arrives.
            refreshList(0);
        }
    };
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Runs when the scroll state changes with the footer as the last visible row. With 20
            // rows loaded and total "45" it calls refreshList(20); once all 45 are loaded the
            // footer is removed instead.
            if (SubscribeAddActivity.this.lastItemIndex == SubscribeAddActivity.this.mItems.size())
            {
                Log.d("DEBUG","onScrollStateChanged");
                if(!String.valueOf(SubscribeAddActivity.this.mItems.size()).equals(totalItemCount)){
                    Log.d("status:","on bottom");
                    // If a request is running this page call sends nothing; only first-page calls
                    // are kept for later.
                    SubscribeAddActivity.this.refreshList(SubscribeAddActivity.this.mItems.size());
                }else{
                    mListView.removeFooterView(mFooterView);
                }
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: first visible row 12 with 9 rows on screen gives index 20, the footer's
            // position when 20 rows are loaded.
            SubscribeAddActivity.this.lastItemIndex = firstVisibleItem+visibleItemCount-1;
        }
    };
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // The keyword replaces the old one while the category tag is kept; rows are cleared so
            // the first page starts fresh.
            SubscribeAddActivity.this.mCurrentSubscribeName = query;
            mItems.clear();
            refreshList(0);
            // Returning false leaves the SearchView's own submit handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing alone changes nothing; a load starts only on submit or the search button.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_add);
        Window window = getWindow();
        // Status bar is made opaque and drawn by the window, and from API 21 tinted with the
        // primary colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        // Created before any request is sent, since both handlers and refreshList use it.
        mItems = new ArrayList<Map<String,Object>>();
        mContext = this;
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("订阅期刊");
        mSearchView = (SearchView) findViewById(R.id.search_view_subscribe);
        mSearchView.setFocusable(false);
        mSearchView.setOnQueryTextListener(onQueryTextListener);
        //...下面的只是去掉系统icon和调整字体颜色与hint在这里。
        int magId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView magImage = (ImageView) mSearchView.findViewById(magId);
        magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        int id = mSearchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) mSearchView.findViewById(id);
        textView.setHintTextColor(Color.rgb(150, 150, 150));
        textView.setHint("订阅源关键字");
        textView.setTextColor(Color.rgb(50, 50, 50));
        mListView = (ListView) findViewById(R.id.list_subscribe_add);
        // Footer is inflated without a parent and added before any adapter is set; the first list
        // reply decides whether it stays.
        mFooterView = LayoutInflater.from(this).inflate(R.layout.list_footer_favorite_result,null);
        mListView.addFooterView(mFooterView);
        mListView.setOnScrollListener(onScrollListener);
        mListView.setOnItemClickListener(onItemClickListener);
        mEmptyView = (TextView) findViewById(R.id.text_list_subscribe_add_empty);
        Button buttonSearch = (Button) findViewById(R.id.button_subscribe_search);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty query does nothing, so an unfiltered list is reached through category
                // or refresh instead.
                if(!SubscribeAddActivity.this.mSearchView.getQuery().toString().equals("")){
                    SubscribeAddActivity.this.mCurrentSubscribeName = SubscribeAddActivity.this.mSearchView.getQuery().toString();
                    mItems.clear();
                    refreshList(0);
                }

            }
        });
        //刷新
        mLayoutRefresh = (SwipeRefreshLayout) findViewById(R.id.layout_refresh);
        // Pull to refresh reloads the first page under the current tag and keyword.
        mLayoutRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mItems.clear();
                refreshList(0);
            }
        });
        // Category buttons and the first list page are requested at once; the list does not wait
        // for the categories.
        initRadioButtons();
        refreshList(0);
    }
    //刷新内容结果
    private void refreshList(int offset) {
        // An empty mItems marks a first-page load: the footer is taken off and the spinner shown,
        // the spinner call posted to the view's queue rather than made directly.
        if(mItems.size()==0){
            if(mListView.getAdapter()!=null){
                mListView.removeFooterView(mFooterView);
                // The rows were just emptied; the list is told before it lays out again.
                mAdapter.notifyDataSetChanged();
            }
            mLayoutRefresh.post(new Runnable() {
                @Override
                public void run() {
                    mLayoutRefresh.setRefreshing(true);
                }
            });
        }


        // Only one list request runs at a time. A call for the first page made while one is
        // running is sent in place of that one's reply (reloadIfPending); any other sends nothing.
        // The flag is cleared in the response handler on success, on failure and on a JSON error.
        if (!mIsLoading)
        {

            // Set before the request is sent so a second call made before the reply cannot send
            // another.
            mIsLoading = true;
            mEmptyView.setVisibility(View.GONE);
            AppContext app = (AppContext) getApplication();
            UserInfo currentUserInfo=app.getUserInfo();
            // No tag: search all sources. Tag and no keyword: list that tag. Tag and keyword:
            // search all sources, still passing the tag id. For example tag "7" with keyword
            // "news" goes to getAllSubscribes.
            if(mCurrentSubscribeTagId.equals("")){
                SeldaToApi.getAllSubscribes(currentUserInfo, mCurrentSubscribeName,mCurrentOrderType, offset, mCurrentSubscribeTagId, mHandlerList);
            }else{
                if(mCurrentSubscribeName.equals("")){
                    SeldaToApi.getSubscribesByTag(currentUserInfo, mCurrentSubscribeName,mCurrentOrderType, offset, mCurrentSubscribeTagId, mHandlerList);
                }else{
                    SeldaToApi.getAllSubscribes(currentUserInfo, mCurrentSubscribeName,mCurrentOrderType, offset, mCurrentSubscribeTagId, mHandlerList);
                }
            }
        } else if (offset == 0) {
            // Later pages asked for during a request are dropped; the next scroll onto the footer
            // asks again.
            mReloadPending = true;
        }
    }
    /**
     * After a call for the first page that came while a request ran, drops that request's reply
     * and asks for the first page under the current tag and search.
     */
    private boolean reloadIfPending() {
        if (!mReloadPending) {
            return false;
        }
        mReloadPending = false;
        mIsLoading = false;
        // refreshList has already set mIsLoading for the new request, so true tells the handler to
        // skip its own parsing and flag reset.
        refreshList(0);
        return true;
    }
    //初始化RadioGroup，为按钮设置监听属性
    private void initRadioButtons() {
        mRadioButtonsGroup = (RadioGroup) findViewById(R.id.radio_subscribe_types);
        // The reply is handled by mHandlerTypes, which fills this group.
        SeldaToApi.getSubscribeTypes(mHandlerTypes);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // The up button closes this screen with the same slide-out animation as back; the
                // item still goes to super.
                finish();
                overridePendingTransition(R.anim.fake,R.anim.slide_right_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // super closes the activity; the explicit finish then applies the slide-out animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.fake,R.anim.slide_right_out);
    }
    private ListView.OnItemClickListener onItemClickListener = new ListView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions index straight into mItems because the list has no header views. The
            // footer row, past the items, opens nothing.
            if (position >= SubscribeAddActivity.this.mItems.size()) {
                return;
            }
            // rssName, sourceUrl, subscriptionCode and id are read from the tapped row; sourceUrl
            // is passed under the extra name rssUrl.
            String rssName = SubscribeAddActivity.this.mItems.get(position).get("rssName").toString();
            String rssUrl = SubscribeAddActivity.this.mItems.get(position).get("sourceUrl").toString();
            String subscriptionCode = SubscribeAddActivity.this.mItems.get(position).get("subscriptionCode").toString();
            String id_in = SubscribeAddActivity.this.mItems.get(position).get("id").toString();
            Intent i = new Intent(SubscribeAddActivity.this.mContext,RssListActivity.class);
            i.putExtra("rssName",rssName);
            i.putExtra("rssUrl",rssUrl);
            i.putExtra("subscriptionCode",subscriptionCode);
            i.putExtra("id",id_in);
            startActivity(i);
        }
    };
}
