/*
 * Lists feeds that can be subscribed to, each row showing a title, factor, subscriber count, a
 * Glide-loaded cover and a toggle button. The button's tag carries the item's id, and its label,
 * "订阅" or "取消", is what the shared click listener reads to choose between an add or a remove
 * request. Before sending, the listener stores the chosen action and the clicked button in fields,
 * which the shared response handler reads on success to rewrite the item's "subscriptionCode" and
 * restyle that button. Without a logged-in user, subscribing opens the login screen instead of
 * sending a request.
 */
package cn.seldato.tron.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.activity.LoginActivity;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeAddAdapter extends BaseAdapter{
    private Context mContext;
    private List<Map<String,Object>> mItems;
    private LayoutInflater mInflater;
    /**
     * The pending action, "add" or "remove"; written by the click listener and read by the handler
     * to pick the new state.
     */
    private String mCurrentAction = "add";
    /**
     * The button whose click started the latest request; the handler restyles it and matches its
     * tag against the item ids.
     */
    private Button mCurrentActionButton;
    public SubscribeAddAdapter(Context context, List<Map<String,Object>> items) {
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
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View itemCellView = mInflater.inflate(R.layout.list_cell_subscribe_item, null);
        TextView itemTitle = (TextView)itemCellView.findViewById(R.id.text_subscribe_add_item_title);
        TextView itemFactor = (TextView)itemCellView.findViewById(R.id.text_subscribe_add_item_factor);
        TextView itemSaveCount = (TextView)itemCellView.findViewById(R.id.text_subscribe_add_item_save_count);
        Button itemButton = (Button)itemCellView.findViewById(R.id.button_subscribe_add_item_save);
        //is this item saved?
        String isSaved = mItems.get(i).get("subscriptionCode").toString();
        String id = mItems.get(i).get("id").toString();
        // The id travels in the tag because one listener serves every row and has no other way to
        // know which item was clicked.
        itemButton.setTag(id);
        if (isSaved.equals("1")) {
            itemButton.setText("取消");
            itemButton.setBackgroundResource(R.drawable.button_state_login);
            itemButton.setTextColor(Color.BLACK);
        } else {
            itemButton.setText("订阅");
            itemButton.setBackgroundResource(R.drawable.button_state_register);
            itemButton.setTextColor(Color.WHITE);
        }
        ImageView itemIcon = (ImageView)itemCellView.findViewById(R.id.image_subscribe_add_item_cover);
        itemTitle.setText(mItems.get(i).get("title").toString());
        itemFactor.setText("影响因子: " + mItems.get(i).get("factor").toString());
        itemSaveCount.setText("订阅人数: " + mItems.get(i).get("saveCount").toString());
        itemButton.setOnClickListener(clickListener);

        //load by GLIDE
        String iconUrl = mItems.get(i).get("iconUrl").toString();
        if (iconUrl == null || iconUrl.equals("")) {
            Glide.with(mContext)
                    .load(R.mipmap.subject_place_holder)
                    .into(itemIcon);
        } else {
            Glide.with(mContext).load(iconUrl).into(itemIcon);
        }

        return itemCellView;
    }

    /**
     * One listener for all rows; it learns the item from the button's tag and the action from the
     * button's current label.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button thisButton = (Button)v;
            String rssId = v.getTag().toString();
            UserInfo userInfo = ((AppContext)mContext.getApplicationContext()).getUserInfo();
            mCurrentActionButton = thisButton;
            // The label, not the item map, decides the action, so both must stay in step; the
            // handler updates them together.
            if (thisButton.getText().equals("订阅")) {
                mCurrentAction = "add";
                if (userInfo != null) {
                    SeldaToApi.addUserSubscribe(userInfo, rssId, handlerSubscribe);
                } else {
                    //open login
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets the login screen start even when mContext is not
                    // an Activity, such as an application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } else {
                mCurrentAction = "remove";
                SeldaToApi.removeUserSubscribe(userInfo, rssId, handlerSubscribe);
            }
        }
    };


    /**
     * One handler serves both add and remove requests and tells them apart only through
     * mCurrentAction.
     */
    private JsonHttpResponseHandler handlerSubscribe = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result:", response.toString());

            try {
                // When "success" is false, the server's "msg" becomes the dialog title and
                // "codemsg" its message; a missing key throws JSONException, which is caught below
                // and only printed.
                if (!response.getBoolean("success")) {
                    //show the server's error message
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    // The row's item keeps the new state, so a redrawn row shows it too.
                    for (Map<String, Object> item : mItems) {
                        // The tag was set from the same id's toString, so ids are compared as
                        // text.
                        if (item.get("id").toString().equals(mCurrentActionButton.getTag())) {
                            // For example, after "订阅" is clicked on id "7", the item with id "7"
                            // gets "1"; after "取消" it gets "0".
                            item.put("subscriptionCode", mCurrentAction.equals("add") ? "1" : "0");
                        }
                    }
                    // Same labels, colours and backgrounds as getView, so the live button matches
                    // what a redrawn row would show.
                    if (mCurrentAction.equals("add")) {
                        mCurrentActionButton.setText("取消");
                        mCurrentActionButton.setTextColor(Color.BLACK);
                        mCurrentActionButton.setBackgroundResource(R.drawable.button_state_login);
                    } else {
                        mCurrentActionButton.setText("订阅");
                        mCurrentActionButton.setTextColor(Color.WHITE);
                        mCurrentActionButton.setBackgroundResource(R.drawable.button_state_register);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // A failed request only goes to the base handler, so the button and the item keep
            // their previous state.
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    };
}
