package cn.seldato.tron.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.seldato.tron.R;
import cn.seldato.tron.activity.SearchResultActivity;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.util.OnlineSearchParser;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.scottyab.aescrypt.AESCrypt;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchResultFragment extends Fragment {

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private static SearchResultFragment mInstance;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static SearchResultFragment newInstance(int sectionNumber) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        mInstance = fragment;

        return mInstance;
    }

    private JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            Log.d("result", response.toString());

            try {
                Log.d("success:", String.valueOf(response.getBoolean("success")));
                if (response.getBoolean("success")) {
                    String result = response.getJSONObject("result").getString("contents");
                    Log.d("result:", result);

                    // decrypt
                    String key = "YOUR_AES_PASSWORD";
                    String unencrypted = AESCrypt.decrypt(key, result);
                    Log.d("js crypt result:", unencrypted);
                    JSONObject jsCodeObj = new JSONObject(unencrypted);

                    mJSGetContent = jsCodeObj.getString("getContentData");
                    mJSNextPage = jsCodeObj.getString("nextPage");
                    mJSGetAbstract = jsCodeObj.getString("getAbstract");

                    doSearch(0);

                }
                else {
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.d("error", String.valueOf(errorResponse));
        }

    };

    private Context mContext;
    private ListView mListView;

    private String mJSGetContent, mJSGetAbstract, mJSNextPage;
    private List<Map<String, String>> mItems = new ArrayList<Map<String, String>>();
    private WebView mWebView;

    private String mSearchType, mSearchKeyword;
    private String[] mSearchTypeIndex = new String[]{"baidu", "cnki", "pubmed", "wanfang", "sd", "nssd"};
    private SimpleAdapter mAdapter;
    private String mUrl;

    public SearchResultFragment() {
        // Required empty public constructor

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContext = getActivity();

        mSearchType = ((SearchResultActivity)getActivity()).getmSearchType();
        mSearchKeyword = ((SearchResultActivity)getActivity()).getmSearchKeyword();
        mSearchType = mSearchTypeIndex[getArguments().getInt(ARG_SECTION_NUMBER)];

        View rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
        mListView = (ListView) rootView.findViewById(R.id.list_search_result);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData(0);
    }


    private void initJSCode() {
        String sourceType = "";

        switch (mSearchType) {
            case "baidu":
                sourceType = "bdxs";
                mUrl = "http://xueshu.baidu.com/";
                break;
            case "cnki":
                sourceType = "cnki";
                mUrl = "http://epub.cnki.net/kns/brief/default_result.aspx";
                break;
            case "pubmed":
                sourceType = "pd";
                mUrl = "http://www.ncbi.nlm.nih.gov/pubmed/?term=";
                break;
            case "wanfang":
                sourceType = "wf";
                mUrl = "http://s.wanfangdata.com.cn/Paper.aspx?f=top&q=";
                break;
            case "sd":
                sourceType = "sd1";
                mUrl = "http://www.sciencedirect.com/";
                break;
            case "nssd":
                sourceType = "nssd";
                mUrl = "http://www.nssd.org/articles/articlesearch.aspx?";
                break;
            default:
                break;
        }

        SeldaToApi.getJSCode(sourceType, mHandler);
    }

    private void doSearch(int page_no) {
        // Each search has a WebView of its own, and the one before it is let go.
        if (mWebView != null) {
            mWebView.destroy();
        }
        WebView webView = new WebView(mContext);
        mWebView = webView;

        String url;
        if (TextUtils.equals(mSearchType, "baidu")) {
            // Baidu xueshu search
            String sc_f_para = "sc_tasktype%3D%7BfirstSimpleSearch%7D";
            String param = String.format("s?wd=%s&rsv_bp=0&tn=SE_baiduxueshu_c1gjeupa&rsv_spt=3&ie=utf-8&f=8&rsv_sug2=0&sc_f_para=%s",
                    Uri.encode(mSearchKeyword), sc_f_para);
            url = String.format("%s%s", mUrl, param);
            webView.loadUrl(url);
        }
        else if (TextUtils.equals(mSearchType, "cnki")) {
            // CNKI search
            // need use post method
            String datapara = "FT$%=|";
            String finalKeyword = "%";
            String param = String.format("txt_1_sel=%s&txt_1_value1=%s&txt_1_special1=%s&txt_extension=&expertvalue=&cjfdcode=&currentid=txt_1_value1&dbJson=coreJson&dbPrefix=SCDB&db_opt=CJFQ,CJFN,CDFD,CMFD,CPFD,IPFD,CCND,CCJD,HBRD&db_value=&hidTabChange=&hidDivIDS=&singleDB=SCDB&db_codes=&singleDBName=&againConfigJson=&false&action=scdbsearch&ua=1.11",
                    datapara, mSearchKeyword, finalKeyword);
            webView.postUrl(mUrl, param.getBytes());
        }
        else if (TextUtils.equals(mSearchType, "sd")) {
            // Science Direct search

        }
        else if (TextUtils.equals(mSearchType, "nssd")) {
            // NSSD search

            String param = "invokemethod=search&q=%7B%22search%22%3A%22";
            String finalParam = "%22%2C%22sType%22%3A%22all%22%7D&";
            param = String.format("%s%s%s", param, Uri.encode(mSearchKeyword), finalParam);
            url = String.format("%s%s", mUrl, param);

            webView.loadUrl(url);
        }
        else {
            url = mUrl + Uri.encode(mSearchKeyword);
            webView.loadUrl(url);
        }

        webView.getSettings().setJavaScriptEnabled(true);



        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                webView.evaluateJavascript(mJSGetContent, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                            Log.d("items:", html);
                            OnlineSearchParser parser = new OnlineSearchParser(html);
                            // The adapter keeps this list, so the new results go into it.
                            mItems.clear();
                            mItems.addAll(parser.getmItems());

                        if (mListView.getAdapter() == null) {
                            mAdapter = new SimpleAdapter(
                                    getActivity(), mItems, R.layout.list_cell_search_result,
                                    new String[]{"title", "author", "cite"},
                                    new int[]{R.id.cell_text_result_title, R.id.cell_text_result_author, R.id.cell_text_result_cite}
                            );

                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }

        });

    }

    private void refreshData(int page_no) {
        // The search starts in mHandler, once the script has arrived.
        initJSCode();
    }
}
