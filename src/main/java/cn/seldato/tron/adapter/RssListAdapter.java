/*
 * Shows each feed entry map as a row with its "rssTitle" and "rssDate" texts, greying the title
 * when "rssReaded" is "1". The list is held by reference, so getCount, getItem and getView read
 * whatever list was last given to the constructor or setItems.
 */
package cn.seldato.tron.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.seldato.tron.R;

import java.util.List;
import java.util.Map;

public class RssListAdapter extends BaseAdapter{
    private List<Map<String,Object>> mItems;
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Swaps the backing list without notifying; the list view only redraws after
     * notifyDataSetChanged is called on this adapter.
     */
    public void setItems(List<Map<String, Object>> items) {
        this.mItems = items;
    }

    public RssListAdapter(Context context, List<Map<String,Object>> items) {
        mItems = items;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rssItemCell = mInflater.inflate(R.layout.list_cell_rss_items, null);
        TextView textTitle = (TextView)rssItemCell.findViewById(R.id.cell_text_rss_title);
        TextView textDate = (TextView)rssItemCell.findViewById(R.id.cell_text_rss_date);

        // Each map needs non-null "rssTitle", "rssDate" and "rssReaded" values, since toString is
        // called on each of them.
        textTitle.setText(mItems.get(i).get("rssTitle").toString());
        textDate.setText(mItems.get(i).get("rssDate").toString());

        // Compared as text, so only a value whose toString is "1" marks the row as read and greys
        // it; anything else shows the title in black.
        if (mItems.get(i).get("rssReaded").toString().equals("1")) {
            textTitle.setTextColor(Color.rgb(170,170,170));
        } else {
            textTitle.setTextColor(Color.rgb(0, 0, 0));
        }

        return rssItemCell;
    }
}
