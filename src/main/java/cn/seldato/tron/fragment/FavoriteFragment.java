/*
 * Lists the signed-in user's favorites in pages fetched through SeldaToApi, with a title search, a
 * type filter and pull-to-refresh. Every load goes through refreshData, guarded by mIsLoading, and
 * its reply reaches mHandler, which parses the JSON into mListItems maps and binds them with a
 * SimpleAdapter. Reloads set ifNeedClearItems so old rows are dropped only when the new page
 * arrives. Scrolling onto the footer row asks for the next page until the list holds the server's
 * total.
 */
package cn.seldato.tron.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.activity.RssDetailActivity;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class description: 收藏列表主页面
 */

public class FavoriteFragment extends Fragment {
  private Context mContext;
  private SearchView mSearchView;
  private ListView mListview;
  private List<Map<String, Object>> mListItems;
  private BaseAdapter mAdapter;
  /**
   * The total from the last successful reply; while the list is shorter, the footer stays and
   * scrolling to it loads more.
   */
  private int totalItemCount = 0;
  /**
   * Title filter sent with every reload and next-page request; empty means no filter.
   */
  private String mCurrentSearchText = "";
  /**
   * -1 for all types, otherwise 1 or 3 as set by the radio group.
   */
  private int mCurrentSearchType = -1;
  /**
   * Set from a request until endLoad, reloadIfPending or onStop clears it; while set, refreshData
   * sends nothing.
   */
  private boolean mIsLoading = false;
  private boolean mReloadPending = false;
  /**
   * Set just before a page-1 reload; the next successful reply empties mListItems before adding
   * its rows, and endLoad resets it.
   */
  private boolean ifNeedClearItems = false;
  private SwipeRefreshLayout mLayoutRefresh;

  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The "加载更多..." footer row opens nothing.
      if (position >= mListItems.size()) {
        return;
      }
      // Every key read here is put by mHandler, so the two must stay in step.
      String rssTitle = mListItems.get(position).get("title").toString();
      String rssAuthor = mListItems.get(position).get("authors").toString();
      String rssDescription = mListItems.get(position).get("original_abstract").toString();
      String rssLink = mListItems.get(position).get("url").toString();
      String rssDate = mListItems.get(position).get("updated_at").toString();
      Intent intent = new Intent(getActivity(), RssDetailActivity.class);
      intent.putExtra("rssTitle", rssTitle);
      intent.putExtra("rssAuthor", rssAuthor);
      intent.putExtra("rssDescription", rssDescription);
      intent.putExtra("rssLink", rssLink);
      intent.putExtra("rssDate", rssDate);
      startActivity(intent);
    }
  };

  private View mFooterView;
  /**
   * Adapter position of the last visible row; as the footer follows the data rows, this equals
   * mListItems.size() exactly when the footer is on screen.
   */
  private int lastItemIndex;

  private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // Example: with 10 rows the footer sits at position 10, so scrolling it into view makes
      // lastItemIndex 10 and this branch runs.
      if (lastItemIndex == mListItems.size()) {
        Log.d("DEBUG", "onScrollStateChanged");
        if (mListItems.size() != totalItemCount) {
          // The page number assumes ten rows a page: with 20 rows loaded it asks for page 3.
          refreshData(mListItems.size() / 10 + 1, mCurrentSearchType, mCurrentSearchText);
        } else {
          // All rows are in, so the footer goes and this check can no longer match.
          mListview.removeFooterView(mFooterView);
        }
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // Example: first visible row 5 with 6 rows visible gives index 10.
      lastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }
  };

  private JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      super.onSuccess(statusCode, headers, response);
      // A page-1 call came during this request, so this reply is dropped and a fresh request goes
      // out instead.
      if (reloadIfPending()) {
        return;
      }
      try {
        Log.d("success:", String.valueOf(response.getBoolean("success")));
        // The server refused: its msg and codemsg are shown in a dialog and the list stays as it
        // was.
        if (!response.getBoolean("success")) {
          endLoad();
          new AlertDialog.Builder(mContext)
                  .setTitle(response.getString("msg"))
                  .setMessage(response.getString("codemsg"))
                  .setPositiveButton("确定", null)
                  .show();
        } else {
          totalItemCount = response.getJSONObject("result").getInt("total");
          JSONArray results = response.getJSONObject("result").getJSONArray("items");
          // Only reloads clear; a next page is appended after the rows already held.
          if (ifNeedClearItems) {
            mListItems.clear();
          }
          for (int i = 0; i < results.length(); i++) {
            JSONObject jsonObject = results.getJSONObject(i);
            Map<String, Object> item = new HashMap<>();
            item.put("id", jsonObject.getInt("id"));
            item.put("title", jsonObject.getString("title"));
            item.put("source", jsonObject.getString("source"));
            item.put("authors", jsonObject.getString("authors"));
            item.put("original_abstract", jsonObject.getString("original_abstract"));
            item.put("url", jsonObject.getString("url"));
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            // updated_at arrives in seconds; multiplying by 1000L gives milliseconds in a long, so
            // the product cannot overflow int. The date is formatted in the device's default time
            // zone.
            String date = sdf.format(new java.util.Date(jsonObject.getInt("updated_at") * 1000L));
            item.put("updated_at", date);
            mListItems.add(item);
          }
          // The adapter is made on the first successful reply; later replies only notify it, since
          // it wraps the same mListItems list.
          if (mListview.getAdapter() == null) {
            mAdapter = new SimpleAdapter(getActivity(),
                    mListItems,
                    R.layout.list_cell_favorite_result,
                    new String[]{"title", "updated_at", "source"},
                    new int[]{R.id.cell_text_favorite_title, R.id.cell_text_favorite_update_at, R.id.cell_text_favorite_source});
            mListview.setAdapter(mAdapter);
          } else {
            mAdapter.notifyDataSetChanged();
          }
          // The footer is kept only while more rows remain on the server; the footer count check
          // stops it being added twice.
          if (mListItems.size() == 0 || totalItemCount == mListItems.size()) {
            mListview.removeFooterView(mFooterView);
          } else {
            if (mListview.getFooterViewsCount() == 0) {
              mListview.addFooterView(mFooterView);
            }
          }
          endLoad();
        }
      } catch (Exception e) {
        endLoad();
        e.printStackTrace();
      }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
      super.onFailure(statusCode, headers, throwable, errorResponse);
      if (reloadIfPending()) {
        return;
      }
      endLoad();
    }
  };

  /**
   * Releases the loading state after any reply: success, a reply of failure, a parse error or a
   * failed request.
   */
  private void endLoad() {
    mIsLoading = false;
    mLayoutRefresh.setRefreshing(false);
    mLayoutRefresh.setEnabled(true);
    ifNeedClearItems = false;
  }

  /**
   * type is -1 for all favorites, or 1 or 3 as chosen by the radio buttons. A call for page 1
   * made while a load is in flight is sent in place of that load's reply (reloadIfPending); other
   * calls made then are dropped.
   */
  private void refreshData(int page_no, int type, String title) {
    if (!mIsLoading) {
      mIsLoading = true;
      // Deferred through post, as the first call comes from onCreateView before the layout is on
      // screen.
      mLayoutRefresh.post(new Runnable() {
        @Override
        public void run() {
          mLayoutRefresh.setRefreshing(true);
        }
      });
      UserInfo userInfo = ((AppContext) getActivity().getApplication()).getUserInfo();
      // With no signed-in user no request is sent: mIsLoading stays true and pull-to-refresh is
      // disabled until onStop clears them.
      if (userInfo == null) {
        mLayoutRefresh.setEnabled(false);
      } else {
        SeldaToApi.getFavoriteList(userInfo, page_no, type, title, mHandler);
      }
    } else if (page_no == 1) {
      mReloadPending = true;
    }
  }

  /**
   * After a call for page 1 that came while a load was in flight, drops that load's reply and
   * asks for page 1 of the current type and search.
   */
  private boolean reloadIfPending() {
    if (!mReloadPending) {
      return false;
    }
    mReloadPending = false;
    // Cleared first, or refreshData would only set mReloadPending again.
    mIsLoading = false;
    refreshData(1, mCurrentSearchType, mCurrentSearchText);
    return true;
  }

  @Override
  public void onStop() {
    super.onStop();
    // A request still in flight is not cancelled; clearing the flag lets the next refreshData go
    // out even if that reply arrives later.
    mIsLoading = false;
    mLayoutRefresh.setEnabled(true);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_favorite, null);
    mContext = getActivity();

    this.mListview = (ListView) view.findViewById(R.id.list_favorite_result);
    this.mListview.setOnScrollListener(onScrollListener);
    this.mFooterView = inflater.inflate(R.layout.list_footer_favorite_result, null);
    // The footer starts attached; mHandler removes or re-adds it after each page.
    this.mListview.addFooterView(mFooterView);
    this.mListview.setOnItemClickListener(onItemClickListener);

    this.mSearchView = (SearchView) view.findViewById(R.id.search_view_favorite);
    // mCurrentSearchText outlives the view, so a recreated view shows the filter that later loads
    // still use.
    this.mSearchView.setQuery(mCurrentSearchText, false);
    this.mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Like the other reloads, the rows are replaced when the new page arrives.
        ifNeedClearItems = true;
        mCurrentSearchText = query;
        refreshData(1, mCurrentSearchType, query);
        // Returning false lets the SearchView also run its default submit handling.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // Emptying the box reloads page 1 without a title filter, in place of the searched rows.
        if (newText.equals("")) {
          mCurrentSearchText = "";
          ifNeedClearItems = true;
          refreshData(1, mCurrentSearchType, "");
        }
        return false;
      }
    });

    // The magnifier icon and text field are found by framework ids; the icon is shrunk to zero
    // size and the text field gets a hint and colours.
    int magId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
    ImageView magImage = (ImageView) this.mSearchView.findViewById(magId);
    magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    int id = this.mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
    TextView textView = (TextView) mSearchView.findViewById(id);
    textView.setHintTextColor(Color.rgb(150, 150, 150));
    textView.setHint("可以此输入需要搜索的关键字");
    textView.setTextColor(Color.rgb(50, 50, 50));

    Button buttonSearch = (Button) view.findViewById(R.id.button_favorite_search);
    buttonSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String query = mSearchView.getQuery().toString();
        // An empty box does nothing here; clearing it is handled by onQueryTextChange.
        if (!query.equals("")) {
          ifNeedClearItems = true;
          mCurrentSearchText = query;
          refreshData(1, mCurrentSearchType, query);
        }
      }
    });

    // Looked up in the activity's layout, not this fragment's view, so the group must exist there
    // when onCreateView runs.
    RadioGroup radioButtons = (RadioGroup) getActivity().findViewById(R.id.radio_favorite_types);
    radioButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton radioButton = (RadioButton) getActivity().findViewById(checkedId);
        // A change made while loading is ignored, and mCurrentSearchType keeps its old value.
        if (!mIsLoading) {
          // The type is chosen by the button's label text, so any other label changes nothing.
          switch (radioButton.getText().toString()) {
            case "全部":
              ifNeedClearItems = true;
              refreshData(1, -1, mCurrentSearchText);
              mCurrentSearchType = -1;
              break;
            case "青提":
              ifNeedClearItems = true;
              refreshData(1, 1, mCurrentSearchText);
              mCurrentSearchType = 1;
              break;
            case "插件":
              ifNeedClearItems = true;
              refreshData(1, 3, mCurrentSearchText);
              mCurrentSearchType = 3;
              break;
          }
        }
      }
    });

    this.mLayoutRefresh = (SwipeRefreshLayout) view.findViewById(R.id.layout_favorite_refresh);
    this.mLayoutRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Disabled until endLoad re-enables it, so a second pull cannot start during the load.
        mLayoutRefresh.setEnabled(false);
        ifNeedClearItems = true;
        refreshData(1, mCurrentSearchType, mCurrentSearchText);
      }
    });

    // A new view starts with an empty list, so the first reply creates the adapter afresh.
    mListItems = new ArrayList<>();
    refreshData(1, -1, mCurrentSearchText);
    return view;
  }

  @Override
  public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }
}
