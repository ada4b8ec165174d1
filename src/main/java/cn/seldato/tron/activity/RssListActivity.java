/*
 * Shows the items of one RSS feed as a list, keeps track of which items the current user has read,
 * and lets the user subscribe or unsubscribe, refresh, mark all as read and filter to unread
 * items. onCreate reads the feed details from the Intent extras, loads the stored read titles and
 * starts a load through PkRSS, which reports back through onLoaded or onLoadFailed. onLoaded
 * rebuilds mItems as maps keyed "rssTitle", "rssAuthor", "rssDescription", "rssDate", "rssLink"
 * and "rssReaded", then marks items whose titles appear in mReadedItems. Read state is kept per
 * item title in mReadedItems and written to the database under the feed name and user id whenever
 * an item is marked read. Tapping an item marks it read and opens RssDetailActivity with its
 * fields.
 */
package cn.seldato.tron.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.adapter.RssListAdapter;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;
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

public class RssListActivity extends AppCompatActivity implements com.pkmmte.pkrss.Callback

{
    private Context mContext;       //用于内部类中的上下文对象
    private ListView mListView;     //用于展示rss列表
    /**
     * Each map has "rssReaded" set to "0" or "1"; the adapter and unreadItems share these map
     * objects, so flipping the flag in one place shows everywhere.
     */
    private List<Map<String, Object>> mItems;   //从rss获取的消息列表
    private SwipeRefreshLayout mLayoutRefresh;  //用于列表的下拉刷新
    private LinearLayout mLayoutButtonShowAll;
    private String mRssUrl;        //rss链接
    private String mRssName;    //rss的名称
    /**
     * Sent to SeldaToApi as the subscription id when adding or removing this feed.
     */
    private String mId;            //rss的唯一标识符
    private String mCurrentAction;  //标识用户点击订阅按钮的动作为添加订阅/删除订阅，指定为add/remove
    /**
     * JSON array of titles of read items; matching is by title only, so two items with the same
     * title share one read state.
     */
    private JSONArray mReadedItems;
    private TextView mTextViewSubscribe;    //页面的订阅按钮，编辑该文本的内容并显示大对应的动作
    private ImageView mImageViewSubscribe;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_list);


        Window window = getWindow();
        // Clear translucent status bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Let the window draw the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Paint status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));


        mContext = this;

        //从Intent中取出传输的参数
        Intent intent = this.getIntent();
        mRssName = intent.getExtras().getString("rssName");
        mRssUrl = intent.getExtras().getString("rssUrl");
        String subscriptionCode = intent.getExtras().getString("subscriptionCode");
        mId = intent.getExtras().getString("id");
        // Stays empty when no user is logged in, which leads to an empty read list below.
        String readedItems = "";
        if(((AppContext)getApplication()).getUserInfo() != null)
            readedItems = DBHelper.getReadedItemsFromDb(mRssName, ((AppContext)getApplication()).getUserInfo().getId());
        try {
            // An empty stored string is not valid JSON, so it is turned into an empty array here
            // instead of being parsed.
            if(readedItems.equals("")) {
                mReadedItems = new JSONArray();
            } else {
                mReadedItems = new JSONArray(readedItems);
            }

        } catch (JSONException e) {
            // If the stored text fails to parse, mReadedItems stays null; initItemsReadedStatus
            // replaces it with an empty array before any item can be tapped.
            e.printStackTrace();
        }
        mImageViewSubscribe = (ImageView)findViewById(R.id.image_button_subscribe);
        mTextViewSubscribe = (TextView)findViewById(R.id.text_button_subscribe);
        // A code of "1" means the feed is already subscribed, so the button starts as the remove
        // action.
        if(subscriptionCode.equals("1"))
        {
            mImageViewSubscribe.setImageResource(R.drawable.button_cancel_subscribe);
            mTextViewSubscribe.setText("取消订阅");
            mCurrentAction = "remove";
        }
        else
        {
            mImageViewSubscribe.setImageResource(R.drawable.button_subscribe);
            mTextViewSubscribe.setText("订阅");
            mCurrentAction = "add";
        }
        LinearLayout layoutButton = (LinearLayout)findViewById(R.id.layout_button_subscribe);
        // All four button layouts share one listener, which tells them apart by view id.
        layoutButton.setOnClickListener(onLayoutButtonClick);
        LinearLayout layoutButtonRefresh = (LinearLayout)findViewById(R.id.layout_button_refresh);
        layoutButtonRefresh.setOnClickListener(onLayoutButtonClick);
        LinearLayout layoutButtonSetAllRead = (LinearLayout)findViewById(R.id.layout_button_set_all_read);
        layoutButtonSetAllRead.setOnClickListener(onLayoutButtonClick);
        mLayoutButtonShowAll = (LinearLayout)findViewById(R.id.layout_button_show_all);
        mLayoutButtonShowAll.setOnClickListener(onLayoutButtonClick);
        
        mItems = new ArrayList<Map<String, Object>>();
        mListView = (ListView)findViewById(R.id.list_rss_items);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent_detail = new Intent(mContext, RssDetailActivity.class);
                // The adapter may show only the unread items, so the tapped item is taken from it.
                Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
                // The copy is taken before the flag is set, so the map passed to the detail screen
                // keeps its earlier "rssReaded" value while the list shows the item as read.
                HashMap<String, Object> map =  new HashMap<String, Object>(item);
                item.put("rssReaded", "1");
                ((RssListAdapter)mListView.getAdapter()).notifyDataSetChanged();
                // HashMap is Serializable, which lets the whole item travel as one extra alongside
                // the separate string extras.
                intent_detail.putExtra("rssItem", map);
                intent_detail.putExtra("rssDate", item.get("rssDate").toString());
                intent_detail.putExtra("rssTitle", item.get("rssTitle").toString());
                // Author and description can be null from the feed, so empty strings are sent
                // instead; date, title and link are converted directly.
                if(item.get("rssAuthor") != null)
                    intent_detail.putExtra("rssAuthor", item.get("rssAuthor").toString());
                else
                    intent_detail.putExtra("rssAuthor", "");
                if(item.get("rssDescription") != null)
                    intent_detail.putExtra("rssDescription", item.get("rssDescription").toString());
                else
                    intent_detail.putExtra("rssDescription", "");
                intent_detail.putExtra("rssLink", item.get("rssLink").toString());
                // Records and stores the title before the detail screen starts, so the item is
                // still read when the list is shown again.
                setRssItemToReaded(item.get("rssTitle").toString());
                startActivity(intent_detail);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(mRssName);
        actionBar.setDisplayHomeAsUpEnabled(true);
        mLayoutRefresh = (SwipeRefreshLayout)findViewById(R.id.refresh_view_rss_items);
        mLayoutRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                refreshData();
            }
        });
        refreshData();
    }

    /**
     * Compares every stored title with every item title, so the cost grows with both counts; only
     * sets flags to "1" and never clears them, since onLoaded has just set every flag to "0".
     */
    private void initItemsReadedStatus()
    {
        if(mReadedItems == null)
            mReadedItems = new JSONArray();
        for(int i = 0; i < mReadedItems.length(); i++)
        {
            for(int j = 0; j < mItems.size(); j++)
            {
                try {
                    if(mReadedItems.getString(i).equals(mItems.get(j).get("rssTitle").toString()))
                    {
                        mItems.get(j).put("rssReaded", "1");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Appends the title once, skipping it if already stored, then saves the whole array for this
     * feed and user; with no logged-in user the change lives only in memory for this screen.
     */
    private void setRssItemToReaded(String title)
    {
        boolean ifContains = false;
        for(int i = 0; i < mReadedItems.length(); i++)
        {
            try {
                if(title.equals(mReadedItems.get(i).toString()))
                {
                    ifContains = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!ifContains)
            mReadedItems.put(title);
        if(((AppContext)getApplication()).getUserInfo() != null)
            DBHelper.saveReadedItemsIntoDb(mRssName, mReadedItems.toString(), ((AppContext)getApplication()).getUserInfo().getId());
    }

    /**
     * The unread items. The list holds the same map objects as mItems, not copies.
     */
    private List<Map<String, Object>> unreadItems()
    {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for(int i = 0; i < mItems.size(); i++)
        {
            // Items whose flag is "1" are left out, e.g. three items flagged "0", "1", "0" give a
            // two-item list.
            if(mItems.get(i).get("rssReaded").equals("0"))
                list.add(mItems.get(i));
        }
        return list;
    }

    private void refreshData()
    {
        // Posting defers the spinner start to the view's message queue, so when called from
        // onCreate it runs after the layout is attached and the spinner shows.
        mLayoutRefresh.post(new Runnable()
        {
            @Override public void run()
            {
                mLayoutRefresh.setRefreshing(true);
            }
        });
        // Loads asynchronously; the result comes back to this activity through the Callback
        // methods below.
        PkRSS.with(this).load(mRssUrl).callback(this).async();
    }

    /**
     * 点击按钮的事件处理
     */
    private View.OnClickListener onLayoutButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.layout_button_subscribe:
                    // userInfo may be null when no user is logged in; it is passed to the API as
                    // it is.
                    UserInfo userInfo = ((AppContext)getApplication()).getUserInfo();
                    // The button only sends the request; the label and mCurrentAction change in
                    // handlerSubscribe once the server reports success.
                    if(mCurrentAction.equals("add"))
                        SeldaToApi.addUserSubscribe(userInfo, mId, handlerSubscribe);
                    else
                        SeldaToApi.removeUserSubscribe(userInfo, mId, handlerSubscribe);
                    break;
                case R.id.layout_button_refresh:
                    mLayoutRefresh.setRefreshing(true);
                    refreshData();
                    // Scrolls back to the top while the new load runs.
                    mListView.setSelection(0);
                    break;
                case R.id.layout_button_set_all_read:
                    // Each newly read item is saved to the database one by one through
                    // setRssItemToReaded; items already at "1" are skipped.
                    for(int i = 0; i < mItems.size(); i++)
                    {
                        if(mItems.get(i).get("rssReaded").toString().equals("0"))
                        {
                            mItems.get(i).put("rssReaded", "1");
                            setRssItemToReaded(mItems.get(i).get("rssTitle").toString());
                        }
                    }
                    ((RssListAdapter)mListView.getAdapter()).notifyDataSetChanged();
                    break;
                case R.id.layout_button_show_all:
                    ImageView imageView = (ImageView)findViewById(R.id.layout_button_show_all_image);
                    TextView textView = (TextView)findViewById(R.id.layout_button_show_all_text);
                    // The tag names the choice offered by the button: at "showUnRead" the adapter
                    // switches to a fresh unread list and the tag becomes "showAll", and at
                    // "showAll" it switches back to the full mItems list.
                    if(mLayoutButtonShowAll.getTag().equals("showUnRead"))
                    {//若当前筛选为只显示未读
                        ((RssListAdapter)mListView.getAdapter()).setItems(unreadItems());
                        imageView.setImageResource(R.drawable.button_show_all);
                        textView.setText("显示所有");
                        mLayoutButtonShowAll.setTag("showAll");
                    }
                    else
                    {//若当前筛选为全部显示
                        ((RssListAdapter)mListView.getAdapter()).setItems(mItems);
                        imageView.setImageResource(R.drawable.button_show_unread);
                        textView.setText("显示未读");
                        mLayoutButtonShowAll.setTag("showUnRead");
                    }
                    ((RssListAdapter)mListView.getAdapter()).notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared by add and remove requests; the reply is checked against mCurrentAction, which the
     * button has not changed since the request was sent.
     */
    private JsonHttpResponseHandler handlerSubscribe = new JsonHttpResponseHandler()
    {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
        {
            super.onSuccess(statusCode, headers, response);
            Log.d("result:", response.toString());
            try
            {
                // A reply with "success" false shows the server's "msg" and "codemsg" in a dialog
                // and leaves the button unchanged; a missing key throws and is only logged.
                if(!response.getBoolean("success"))
                {
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                }
                else
                {
                    // On success the button flips to the opposite action, e.g. after adding it now
                    // offers cancel and mCurrentAction becomes "remove".
                    if(mCurrentAction.equals("add"))
                    {
                        mTextViewSubscribe.setText("取消订阅");
                        mImageViewSubscribe.setImageResource(R.drawable.button_cancel_subscribe);
                        mCurrentAction = "remove";
                    }
                    else
                    {
                        mTextViewSubscribe.setText("订阅");
                        mImageViewSubscribe.setImageResource(R.drawable.button_subscribe);
                        mCurrentAction = "add";
                    }
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // A failed request changes no UI and leaves mCurrentAction unchanged, so the same action
        // is offered again.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
        {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    };

    /**
     * 设置Activity中选项栏按钮的监听事件，此处在选项栏中只有一个按钮（即回退）
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            // The up button closes the screen with the same slide-out animation used for the back
            // key.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fake, R.anim.slide_right_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // The slide-out transition is applied after closing, replacing the default exit animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.fake, R.anim.slide_right_out);
    }

    // PKRSS CALLBACKS
    @Override public void onPreload() {}

    @Override
    public void onLoaded(List<Article> newArticles)
    {
        String title = PkRSS.with(mContext).title;

        // A null list leaves the current items in place but still stops the spinner below.
        if(newArticles != null) {
            mItems.clear();

            for(Article item : newArticles) {
                Map<String,Object> map = new HashMap<String, Object>();
                map.put("rssTitle", item.getTitle());
                map.put("rssAuthor", item.getAuthor());
                map.put("rssDescription", item.getDescription());
                // A date of 0 means the feed gave no date, so the current time is shown; otherwise
                // e.g. an item from March 5 at 14:07 shows as "03.05 14:07".
                Date date = new Date(item.getDate());
                if(item.getDate() == 0)
                    date = new Date();
                map.put("rssDate", new SimpleDateFormat("MM.dd HH:mm").format(date));
                map.put("rssLink", item.getSource());
                // All items start unread; initItemsReadedStatus then marks the stored titles.
                map.put("rssReaded", "0");
                mItems.add(map);
            }
            initItemsReadedStatus();
            // The adapter is created on the first successful load with mItems itself, so later
            // refreshes that clear and refill mItems only need notifyDataSetChanged.
            if(mListView.getAdapter() == null)
            {
                RssListAdapter adapter = new RssListAdapter(mContext, mItems);
                mListView.setAdapter(adapter);
            }
            else
            {
                // With only the unread shown, the adapter holds a list of its own, built again
                // from the new items.
                if(mLayoutButtonShowAll.getTag().equals("showAll"))
                    ((RssListAdapter)mListView.getAdapter()).setItems(unreadItems());
                ((RssListAdapter)mListView.getAdapter()).notifyDataSetChanged();
            }
        }
        // Runs on every callback, so the spinner stops even when newArticles is null.
        mLayoutRefresh.setRefreshing(false);
    }

    /**
     * On failure the previous items stay on screen and only a short message is shown.
     */
    @Override public void onLoadFailed() {
        Log.d("load state:", "failed");
        mLayoutRefresh.setRefreshing(false);
        Toast.makeText(mContext, "订阅源加载失败", Toast.LENGTH_SHORT).show();
    }
}
