/*
 * Screen that changes the logged-in user's password. onCreate takes the UserInfo from AppContext,
 * shows its email and binds the three password fields to the change button. The click listener
 * checks the new entries locally, then sends the request through SeldaToApi.changePassword, whose
 * JSON reply reaches handlerChangePassword. That handler either shows the server's error text or
 * confirms success and closes the screen once the user taps OK.
 */
package cn.seldato.tron.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private Context mContext;
    /**
     * Must be set in AppContext before this screen opens: onCreate reads its email at once and
     * each request sends it.
     */
    private UserInfo mUserInfo;

    private TextView mTextOldPassword;
    private TextView mTextNewPassword;
    private TextView mTextNewRetypePassword;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String oldPwd = mTextOldPassword.getText().toString();
            String newPwd = mTextNewPassword.getText().toString();
            String newPwd2 = mTextNewRetypePassword.getText().toString();

            // Order matters: a mismatch is reported first, so the empty message only appears when
            // both new entries are blank; new "a" with retype "" gives the mismatch error, "" with
            // "" gives the empty one.
            if (!newPwd.equals(newPwd2)) {
                new AlertDialog.Builder(mContext).setTitle("错误")
                        .setMessage("新密码两次输入的不一致.")
                        .setPositiveButton("确定", null)
                        .show();
            } else if (newPwd.equals("") || newPwd2.equals("")) {
                new AlertDialog.Builder(mContext).setTitle("错误")
                        .setMessage("新密码不能为空.")
                        .setPositiveButton("确定", null)
                        .show();
            } else {
                // The old password goes out as typed, with no local check.
                SeldaToApi.changePassword(mUserInfo, oldPwd, newPwd, handlerChangePassword);
            }
        }
    };

    /**
     * The reply is an envelope with a boolean success; on failure msg becomes the dialog title and
     * codemsg its body.
     */
    private JsonHttpResponseHandler handlerChangePassword = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result:", response.toString());
            try {
                if (!response.getBoolean("success")) {
                    new AlertDialog.Builder(mContext).setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    new AlertDialog.Builder(mContext).setTitle("提示")
                            .setMessage("密码修改成功.")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            } catch (JSONException e) {
                // A missing success, msg or codemsg field lands here and is only logged, so the
                // user sees no dialog.
                e.printStackTrace();
            }
        }

        // Transport and HTTP errors show nothing to the user.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);


        actionBar = getSupportActionBar();
        actionBar.setTitle("修改密码");
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Kept so the anonymous listeners can build dialogs on this activity.
        mContext = this;

        mUserInfo = ((AppContext)getApplication()).getUserInfo();
        TextView textEmail = (TextView) findViewById(R.id.text_change_password_email);
        textEmail.setText(mUserInfo.getEmail());

        mTextOldPassword = (TextView) findViewById(R.id.text_change_password_old);
        mTextNewPassword = (TextView) findViewById(R.id.text_change_password_new);
        mTextNewRetypePassword = (TextView) findViewById(R.id.text_change_password_new_retype);

        Button buttonDoChange = (Button) findViewById(R.id.button_do_change_password);
        buttonDoChange.setOnClickListener(clickListener);

        // The status bar is tinted with the primary color; setStatusBarColor exists only from
        // Lollipop on, hence the version check.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the screen like back.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
