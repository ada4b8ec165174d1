package cn.seldato.tron.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;

public class ApiHttpClient {
    private static String API_URL = "https://service.example/rest";
    public final static String GET = "GET";
    public final static String POST = "POST";
    public final static String HOST = "service.example";
    public final static String PUT = "PUT";
    public final static String DELETE = "DELETE";
    private static Context mContext;
    private static String accessToken;

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String accessToken) {
        ApiHttpClient.accessToken = accessToken;
        // A null token also takes the header that earlier requests put on the shared client.
        if (accessToken == null) {
            mClient.removeHeader("A-Token-Header");
        }
    }

    public static void setClient(AsyncHttpClient mClient) {
        ApiHttpClient.mClient = mClient;
    }

    /**
     * Points the client at another backend, given as the URL that the paths follow.
     */
    public static void setApiUrl(String apiUrl) {
        API_URL = apiUrl;
    }

    public static void setContext(Context context) {
        mContext =  context;
    }
    public static AsyncHttpClient mClient;
    public static AsyncHttpClient getHttpClient() {
        return  mClient;
    }

    //cancel all requests of a context
    public static void cancelAll(Context context) {
        mClient.cancelRequests(context, true);
    }

    //routed post
    public static void post(String uri, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (accessToken != null) {
            mClient.addHeader("A-Token-Header", accessToken);
        }
        mClient.post(mContext, API_URL + uri, params, responseHandler);
    }
    public static void post(String uri, StringEntity stringEntity, AsyncHttpResponseHandler responseHandler) {
        if (accessToken != null) {
            mClient.addHeader("A-Token-Header", accessToken);
        }
        mClient.post(mContext, API_URL + uri, stringEntity,"application/json", responseHandler);
    }
    public static void get(String uri, AsyncHttpResponseHandler responseHandler) {
        get(uri, null, responseHandler);
    }
    // The params go after the query in uri, each URL-encoded.
    public static void get(String uri, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (accessToken != null) {
            mClient.addHeader("A-Token-Header", accessToken);
        }
        try {
            mClient.get(API_URL + uri, params, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void getFromAbsUrl(String absUrl, AsyncHttpResponseHandler responseHandler) {
        try {
            // A client of its own, so the token header of the shared one never goes to other hosts.
            new AsyncHttpClient().get(absUrl, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void delete(String uri, AsyncHttpResponseHandler responseHandler) {
        if (accessToken != null) {
            mClient.addHeader("A-Token-Header", accessToken);
        }
        mClient.delete(API_URL + uri, responseHandler);
    }
}
