/*
 * Builds the about screen: a title with an up arrow and one line made of the app name, a space and
 * the installed versionName. The up arrow closes the screen with a slide to the right.
 */
package cn.seldato.tron.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import cn.seldato.tron.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("关于");
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Stays empty if the package lookup fails, so the text then reads the app name followed by
        // a trailing space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView textAbout = (TextView) findViewById(R.id.text_about);
        textAbout.setText(getString(R.string.app_name) + " " + version);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Runs after finish so that the screen leaves by sliding right.
                overridePendingTransition(R.anim.fake, R.anim.slide_right_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
