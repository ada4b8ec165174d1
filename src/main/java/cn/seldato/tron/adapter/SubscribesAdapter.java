/*
 * Feeds a RecyclerView with the user's subscription maps plus one trailing cell for adding a new
 * subscription. Each bind stores the position as the cell layout's tag, and the click listener,
 * attached once per view holder, parses that tag to open either SubscribeAddActivity for the
 * trailing cell or RssListActivity with the chosen feed's name, URL and id. setListItems must be
 * called before the view asks for a count, because the list field starts null.
 */
package cn.seldato.tron.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.seldato.tron.R;
import cn.seldato.tron.activity.RssListActivity;
import cn.seldato.tron.activity.SubscribeAddActivity;
import cn.seldato.tron.view.SubscribesViewHolder;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Map;

public class SubscribesAdapter extends RecyclerView.Adapter<SubscribesViewHolder>{

    private Context mContext;
    /**
     * Index of the last clicked cell, written by the click listener and read only within that same
     * click.
     */
    private int mSelectedIndex = 0;

    public List<Map<String, Object>> getListItems() {
        return listItems;
    }

    private List<Map<String, Object>> listItems;
    private LayoutInflater mInflater;

    public void setListItems(List<Map<String, Object>> listItems) {
        this.listItems = listItems;
    }

    public SubscribesAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public SubscribesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching it gives the cell the RecyclerView's
        // layout params.
        View cellView = mInflater.inflate(R.layout.list_cell_subscribes_result,parent,false);
        final SubscribesViewHolder holder = new SubscribesViewHolder(cellView);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("click from:", view.getTag().toString());
                // The position is read from the tag at click time, so a reused holder reports the
                // position it was most recently bound to.
                mSelectedIndex = Integer.parseInt(view.getTag().toString());
                // A position equal to the list size is the trailing cell: with 3 subscriptions,
                // positions 0 to 2 are feeds and 3 is the add cell.
                if (mSelectedIndex == listItems.size()) {
                    //Add new subscribe
                    Intent intent = new Intent(mContext, SubscribeAddActivity.class);
                    mContext.startActivity(intent);
                    ((AppCompatActivity)mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.fake);
                } else {
                    //open the rss item list
                    String title = listItems.get(mSelectedIndex).get("rssName").toString();
                    String rssUrl = listItems.get(mSelectedIndex).get("sourceUrl").toString();
                    // Always sends "1" rather than a value taken from the item map.
                    String subscriptionCode = "1";
                    String rssId = listItems.get(mSelectedIndex).get("id").toString();
                    Intent intent = new Intent(mContext, RssListActivity.class);
                    intent.putExtra("rssName", title);
                    intent.putExtra("rssUrl", rssUrl);
                    intent.putExtra("subscriptionCode", subscriptionCode);
                    intent.putExtra("id",rssId);
                    mContext.startActivity(intent);
                    ((Activity)mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.fake);
                }
            }
        });
        return holder;
    }

    @Override
    public int getItemCount() {
        // One more than the list size, for the trailing add cell.
        return listItems.size() + 1;
    }

    @Override
    public void onBindViewHolder(SubscribesViewHolder holder, int position) {
        // Set on every bind because holders are reused for different positions.
        holder.layout.setTag(position);
        if (position == listItems.size()) {
            //the last position is that ADD NEW SUBSCRIBE
            holder.textView.setText("添加新订阅");
            Glide.with(mContext)
                    .load(R.drawable.button_add_rss_new)
                    .into(holder.imageView);
            // The add cell never shows a badge; a reused holder may still have one visible from a
            // feed row.
            holder.textSuperScript.setVisibility(View.GONE);
        } else {
            holder.textView.setText(listItems.get(position).get("rssName").toString());
            String iconUrl = listItems.get(position).get("iconUrl").toString();
            // Both an empty string and the literal text "null" fall back to the placeholder image.
            if (iconUrl.equals("") || iconUrl.equals("null")) {
                Glide.with(mContext)
                        .load(R.mipmap.subject_place_holder)
                        .into(holder.imageView);
            } else {
                Glide.with(mContext)
                        .load(iconUrl)
                        .into(holder.imageView);
            }
            // A badge appears only when the map has a "count" key; otherwise it is hidden so a
            // reused holder does not keep an old number.
            if (listItems.get(position).containsKey("count")) {
                holder.textSuperScript.setVisibility(View.VISIBLE);
                holder.textSuperScript.setText(listItems.get(position).get("count").toString());
            } else {
                holder.textSuperScript.setVisibility(View.GONE);
            }
        }
    }
}
