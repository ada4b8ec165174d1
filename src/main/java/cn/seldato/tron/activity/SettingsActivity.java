/*
 * A settings screen whose options depend on whether the application holds a logged-in user.
 * onResume shows change password, clear cache and logout only while a user is set. Logout clears
 * the user, the token and the HTTP client's access token, then closes the screen. Clear cache
 * shows a dialog, while change password and about open their own activities. Every exit from this
 * screen uses the same slide-down animation.
 */
package cn.seldato.tron.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.api.ApiHttpClient;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private ActionBar actionBar;
    private Button btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is made opaque before the layout is set; setStatusBarColor needs
        // Lollipop.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        setContentView(R.layout.activity_settings);

        actionBar = getSupportActionBar();
        actionBar.setTitle("设置");
        actionBar.setDisplayHomeAsUpEnabled(true);

        initView();
    }

    /**
     * All four buttons route to this class's onClick, which switches on the view id.
     */
    private void initView() {
        btnLogout = (Button) findViewById(R.id.button_do_logout);
        btnLogout.setOnClickListener(this);
        Button btnClearCache = (Button) findViewById(R.id.button_clear_cache);
        btnClearCache.setOnClickListener(this);
        Button btnChangePassword = (Button) findViewById(R.id.button_change_password);
        btnChangePassword.setOnClickListener(this);
        Button btnAbout = (Button) findViewById(R.id.button_settings_about);
        btnAbout.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                // The exit animation is applied right after finish(), matching the one used on
                // Back and on logout.
                overridePendingTransition(R.anim.fake, R.anim.slide_bottom_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is recomputed on each resume, so a change in the application's user shows
        // whenever this screen returns to the front.
        LinearLayout layout_change_password = (LinearLayout) findViewById(R.id.layout_settings_change_password);
        LinearLayout layout_clear_cache = (LinearLayout) findViewById(R.id.layout_settings_clear_cache);
        if (((AppContext) getApplication()).getUserInfo() != null) {
            layout_change_password.setVisibility(View.VISIBLE);
            layout_clear_cache.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.VISIBLE);
        } else {
            layout_change_password.setVisibility(View.GONE);
            layout_clear_cache.setVisibility(View.GONE);
            btnLogout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.fake, R.anim.slide_bottom_out);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Logout clears the user, empties the stored token and drops the client's access
            // token, then leaves with the slide-down animation.
            case R.id.button_do_logout:
                ((AppContext) getApplication()).setUserInfo(null);
                ((AppContext) getApplication()).setmUserToken("");
                ApiHttpClient.setAccessToken(null);
                finish();
                overridePendingTransition(R.anim.fake, R.anim.slide_bottom_out);
                break;
            case R.id.button_clear_cache:
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("缓存清除成功")
                        .setPositiveButton("确定", null)
                        .show();
                break;
            case R.id.button_change_password:
                // Change password slides in from the bottom and about slides in from the right,
                // each paired with R.anim.fake for the other side of the transition.
                Intent intent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_bottom_in, R.anim.fake);
                break;
            case R.id.button_settings_about:
                Intent intentAbout = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intentAbout);
                overridePendingTransition(R.anim.slide_right_in, R.anim.fake);
                break;
        }
    }
}
