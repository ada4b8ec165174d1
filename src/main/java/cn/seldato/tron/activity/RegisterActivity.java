/*
 * Shows a registration form, and while it opens it fetches the subject list from the server into a
 * name-to-code map and a name array. When that list arrives, message 1 is posted to a Handler that
 * binds the spinner. Pressing the button sends email, password, name and the chosen subject's code
 * to the register call. On success the returned user is stored on the application object and the
 * screen closes with a slide-down exit. On a reported failure the server's msg and codemsg are
 * shown in a dialog.
 */
package cn.seldato.tron.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.util.JsonHelper;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private Context mContext;
    private ActionBar actionBar;
    /**
     * Assigned only when message 1 is handled, so it stays null until the subject list has loaded.
     */
    private Spinner spinner;
    /**
     * Names in server order, so spinner position i shows mSubjectList[i]; null until the subject
     * response is parsed.
     */
    private String[] mSubjectList;
    /**
     * Maps a subject name to its subjectCode for turning the spinner choice into the code the
     * register call sends.
     */
    private HashMap<String,String> mSubjectMap ;
    /**
     * Receives message 1 once the subject array is built and binds it to the spinner.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mContext = this;

        //设置状态栏
        Window window = getWindow();
        // Translucent status bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Status bar color Android V5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        setContentView(R.layout.activity_register);



        this.actionBar = getSupportActionBar();
        this.actionBar.setTitle("注册");
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected.
        this.actionBar.setDisplayHomeAsUpEnabled(true);

        // Creates the map before the request starts, because the response callback writes into it.
        initSubjectList();

        initView();


        // Set up at the end of onCreate; the subject callback only posts message 1 here and leaves
        // the view work to this Handler.
        handler = new Handler() {
            public void handleMessage(Message msg) {

                super.handleMessage(msg);
                if(msg.what==1) {
                    // Each message 1 builds a new adapter over the current array, replacing any
                    // earlier one.
                    spinner = (Spinner) findViewById(R.id.spinner_subject);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mSubjectList);

                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinner.setAdapter(adapter);
                }
            }
        };
    }

    private void initView() {
        Button button_do_register = (Button)findViewById(R.id.button_do_register);

        button_do_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field text is sent as typed, with no trimming or checks here, so an empty field
                // is sent as an empty string.
                String email = ((EditText)findViewById(R.id.text_register_email)).getText().toString();
                String password = ((EditText)findViewById(R.id.text_register_password)).getText().toString();
                String name = ((EditText)findViewById(R.id.text_register_name)).getText().toString();
                // The spinner shows names, and the map turns the chosen name back into its code.
                // If two subjects share a name, the later one's code wins. A name missing from the
                // map, or no subject because the list has not loaded, gives a null code.
                String subjectName = spinner == null ? null : String.valueOf(spinner.getSelectedItem());
                String subjectCode = mSubjectMap.get(subjectName);


                // The server's answer goes to mHandler.
                SeldaToApi.register(email,password,name,subjectCode,mHandler);
            }
        });
    }

    private void initSubjectList() {
        // A fresh map on each call; put replaces the code when a name repeats.
        this.mSubjectMap = new HashMap<>();
        SeldaToApi.getSubjectList(mHandlerSpinner);
    }

    /**
     * Handles the registration reply.
     */
    private JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler(){
        @Override
        public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result",response.toString());
            try {
                Log.d("success:",String.valueOf(response.getBoolean("success")));
                // A false success shows msg as the title and codemsg as the body; if either key is
                // missing, getString throws and the catch below only logs it.
                if(!response.getBoolean("success"))
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                }else{

                    UserInfo info = new UserInfo();
                    // JsonHelper fills info from the text under result, which is read as a string.
                    JsonHelper.toJavaBean(info, response.getString("result"));

                    Log.d("user name",info.getName());
                    // Stored on the application object so other screens, such as the custom feed
                    // screen, read the same user.
                    AppContext appContext = (AppContext)getApplication();
                    appContext.setUserInfo(info);
                    finish();
                    // Same exit animation pair as the up and back paths, so every way out looks
                    // alike.
                    overridePendingTransition(R.anim.fake, R.anim.slide_bottom_out);
                }
            } catch (Exception e) {
                // Any parse or key error is only printed; no dialog appears and the screen stays
                // open.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // errorResponse can be null here; String.valueOf then logs the word null.
            Log.d("error",String.valueOf(errorResponse));
        }
    };


    /**
     * Handles the subject list reply and builds both the array and the map from it.
     */
    private JsonHttpResponseHandler mHandlerSpinner = new JsonHttpResponseHandler(){
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result",response.toString());
            try {
                Log.d("success:",String.valueOf(response.getBoolean("success")));
                if(!response.getBoolean("success"))
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                }else{

                    // total sets both the array size and the loop count, up to the items sent. With
                    // total 3, names go to indices 0 to 2, and later items are ignored.
                    int subjectTotalCount = Math.min(response.getJSONObject("result").getInt("total"),
                            response.getJSONObject("result").getJSONArray("items").length());
                    // Sized before the loop so each index below is filled exactly once.
                    mSubjectList = new String[subjectTotalCount];

                    for (int i=0;i < subjectTotalCount;i++){
                        JSONObject item = response.getJSONObject("result").getJSONArray("items").getJSONObject(i);
                        // The map and the array are filled in the same pass, so every name in the
                        // spinner has a matching map entry.
                        mSubjectMap.put(item.getString("name"),item.getString("subjectCode"));
                        mSubjectList[i]=item.getString("name");
                        Log.d("item:",item.getString("name") + " - " + item.getString("subjectCode"));
                    }
                    // Tells the Handler that mSubjectList is ready for the spinner.
                    handler.sendEmptyMessage(1);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Failures whose body is not a JSON object arrive in this overload with the raw text.
            super.onFailure(statusCode, headers, responseString, throwable);
            Log.d("error",responseString);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the screen with the same slide-down exit as the back key.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fake, R.anim.slide_bottom_out);
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the slide-down exit after the normal back handling.
     */
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.fake, R.anim.slide_bottom_out);
    }
}
