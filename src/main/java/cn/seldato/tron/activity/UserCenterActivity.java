/*
 * Lets the logged-in user see their account and change the nickname. A tap on save stores the
 * typed text in mNewName and asks the server whether that name is free. handlerCheckName then
 * sends the change, and handlerModifyName applies it to the UserInfo, the name label and the input
 * box. Both handlers show the server's msg and codemsg in a dialog when success is false, so a
 * taken name stops after the first request.
 */
package cn.seldato.tron.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Shows the logged-in user's name and email. A new name is first checked to be free, then stored.
 */
public class UserCenterActivity extends AppCompatActivity {

    private Context mContext;
    /**
     * Read from AppContext in onCreate; getName is called on it at once, so the screen needs a
     * logged-in user.
     */
    private UserInfo mUserInfo;
    private TextView mTextName;
    private EditText mEditName;
    /**
     * Carries the typed name from the click to both handlers; a second tap before the replies
     * arrive replaces it.
     */
    private String mNewName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        mContext = this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("个人中心");
        actionBar.setDisplayHomeAsUpEnabled(true);

        mUserInfo = ((AppContext) getApplication()).getUserInfo();
        mTextName = (TextView) findViewById(R.id.text_user_center_name);
        mTextName.setText(mUserInfo.getName());
        TextView textEmail = (TextView) findViewById(R.id.text_user_center_email);
        textEmail.setText(mUserInfo.getEmail());

        mEditName = (EditText) findViewById(R.id.edit_user_center_name);
        Button buttonSave = (Button) findViewById(R.id.button_user_center_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewName = mEditName.getText().toString();
                // An empty box sends nothing; there is no other local check on the name.
                if (!mNewName.equals("")) {
                    SeldaToApi.checkNickName(mNewName, handlerCheckName);
                }
            }
        });
    }

    /**
     * Throws JSONException if either key is missing; both callers catch it and only print it.
     */
    private void showServerError(JSONObject response) throws Exception {
        new AlertDialog.Builder(mContext).setTitle(response.getString("msg"))
                .setMessage(response.getString("codemsg"))
                .setPositiveButton("确定", null)
                .show();
    }

    private JsonHttpResponseHandler handlerCheckName = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
                if (!response.getBoolean("success")) {
                    showServerError(response);
                } else {
                    // The second request is sent only after the server has reported the name free.
                    SeldaToApi.modifyUserInfo(mUserInfo, "name", mNewName, handlerModifyName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private JsonHttpResponseHandler handlerModifyName = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
                if (!response.getBoolean("success")) {
                    showServerError(response);
                } else {
                    // The name changes here only after the server has confirmed it, so a refused
                    // change leaves the old name shown.
                    mUserInfo.setName(mNewName);
                    mTextName.setText(mNewName);
                    // Clearing the box means that another tap on save sends nothing.
                    mEditName.setText("");
                    Toast.makeText(mContext, "昵称修改成功", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fake, R.anim.slide_right_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
