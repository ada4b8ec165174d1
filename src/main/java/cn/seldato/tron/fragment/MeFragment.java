/*
 * Shows the account page: buttons open the login, register and settings screens, another shares an
 * app link to WeChat, and onResume switches between the signed-out buttons and a signed-in user
 * button according to AppContext's user info.
 */
package cn.seldato.tron.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.activity.LoginActivity;
import cn.seldato.tron.activity.RegisterActivity;
import cn.seldato.tron.activity.SettingsActivity;
import cn.seldato.tron.activity.UserCenterActivity;
import cn.seldato.tron.bean.UserInfo;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Class description: userInfo界面
 */

public class MeFragment extends Fragment {
  private Context mContext;
  private IWXAPI mWeiXinAPI;

  /**
   * Passed both to createWXAPI and to registerApp, so both calls use the same id.
   */
  private final String
          WEIXIN_APP_KEY = "YOUR_WEIXIN_APP_ID";

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d("ui change:", "MeFragment onCreateView");
    View view = inflater.inflate(R.layout.fragment_me, null);
    mContext = getActivity();

    Button btnLogin = (Button) view.findViewById(R.id.button_login);
    btnLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        // slide_bottom_in plays for the screen being opened.
        getActivity().overridePendingTransition(R.anim.slide_bottom_in, R.anim.fake);
      }
    });
    Button btnRegister = (Button) view.findViewById(R.id.button_register);
    btnRegister.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), RegisterActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_bottom_in, R.anim.fake);
      }
    });

    Button btnSettings = (Button) view.findViewById(R.id.button_settings);
    btnSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_bottom_in, R.anim.fake);
      }
    });

    Button btnShareToFriend = (Button) view.findViewById(R.id.button_share_to_friend);
    btnShareToFriend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The 0 is handed unchanged to the request's scene.
        shareToWeiXin(0);
      }
    });

    return view;
  }

  /**
   * Builds a fresh API object on each call and registers the app id. It then either shows a dialog
   * when WeChat is not installed, or sends a web-page message with a title, an empty description
   * and the app icon as thumbnail.
   */
  private void shareToWeiXin(int flag) {
    mWeiXinAPI = WXAPIFactory.createWXAPI(getActivity(), WEIXIN_APP_KEY, true);
    mWeiXinAPI.registerApp(WEIXIN_APP_KEY);
    if (!mWeiXinAPI.isWXAppInstalled()) {
      new AlertDialog.Builder(mContext)
              .setTitle("提示")
              .setMessage("您还未安装微信客户端")
              .setPositiveButton("确定", null)
              .show();
    } else {
      WXWebpageObject webpage = new WXWebpageObject();
      webpage.webpageUrl = "http://share.example/app.html";
      WXMediaMessage msg = new WXMediaMessage(webpage);
      msg.title = "一站式科研文献管理,让学术更简单";
      msg.description = "";
      Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app);
      msg.setThumbImage(thumb);

      SendMessageToWX.Req req = new SendMessageToWX.Req();
      // The current time in milliseconds gives each share request its own transaction string.
      req.transaction = String.valueOf(System.currentTimeMillis());
      req.message = msg;
      req.scene = flag;

      mWeiXinAPI.sendReq(req);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d("ui change:", "MeFragment onResume");
    Activity activity = getActivity();
    // These views are found in the activity layout, not this fragment's view, so they must be
    // present when onResume runs.
    final LinearLayout layout_login_buttons = (LinearLayout) activity.findViewById(R.id.layout_login_buttons);
    final LinearLayout layout_already_login_buttons = (LinearLayout) activity.findViewById(R.id.layout_already_login_buttons);
    final Button button_user_info = (Button) activity.findViewById(R.id.button_user_info);
    // Set again on each resume; each call replaces the previous listener.
    button_user_info.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), UserCenterActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.fake);
      }
    });

    // Read on every resume, so returning from the login or register screen shows the signed-in
    // state without rebuilding the view.
    UserInfo userInfo  = ((AppContext) getActivity().getApplication()).getUserInfo();
    if (userInfo == null) {
      layout_login_buttons.setVisibility(View.VISIBLE);
      layout_already_login_buttons.setVisibility(View.GONE);
    } else {
      layout_login_buttons.setVisibility(View.GONE);
      layout_already_login_buttons.setVisibility(View.VISIBLE);
      button_user_info.setText(userInfo.getName());
    }
  }
}
