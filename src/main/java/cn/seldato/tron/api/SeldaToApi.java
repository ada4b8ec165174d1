/*
 * Builds one request for each account, subscription, saved-item and profile call of a single
 * backend and passes it to ApiHttpClient together with the caller's response handler, which
 * receives the result. Most write calls put their fields in a JSON object and post it as a
 * StringEntity. Reads put page, size and ids into the URL and put free text in RequestParams.
 * Methods that act for a signed-in user first pass user.getAccessToken() to the static
 * ApiHttpClient.setAccessToken, just before the request that needs it. Where building a body
 * throws inside a try, the exception is only printed and that request is not sent.
 */
package cn.seldato.tron.api;

import android.util.Base64;

import cn.seldato.tron.bean.QQUserInfo;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.bean.WXUserInfo;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeldaToApi {

    /**
     *
     * @param userName 用户名
     * @param password 密码
     */
    public static void login(String userName, String password, AsyncHttpResponseHandler handler) {
        // "utf-8" is passed, as in the WeChat and QQ calls, so that non-ASCII names and passwords
        // arrive as typed.
        String requestUrl = "/account/login";
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("userName", userName);
            jsonParams.put("password", password);
            // loginType is a fixed "5" for every password login; the caller cannot choose another
            // value.
            jsonParams.put("loginType", "5");
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            // If a JSON or encoding step fails, the post is never reached, so the handler is never
            // given to the client by this call.
            e.printStackTrace();
        }
    }

    /**
     * 微信OPENID 登录
     */
    public static void loginByWeixin(WXUserInfo wxUserInfo, AsyncHttpResponseHandler handler) {
        String requestUrl = "/account/weixin/login";
        JSONObject jsonParams = new JSONObject();
        try {
            // Fields are copied one for one from WXUserInfo. JSONObject.put with a null value
            // removes the key, so a null city or nickname is simply missing from the body.
            jsonParams.put("openId", wxUserInfo.getOpenid());
            jsonParams.put("sex", wxUserInfo.getSex());
            jsonParams.put("headimgurl", wxUserInfo.getHeadimgurl());
            jsonParams.put("nickname", wxUserInfo.getNickname());
            jsonParams.put("language", wxUserInfo.getLanguage());
            jsonParams.put("city", wxUserInfo.getCity());
            jsonParams.put("province", wxUserInfo.getProvince());
            jsonParams.put("country", wxUserInfo.getCountry());
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void loginByQQ(QQUserInfo qqUserInfo, AsyncHttpResponseHandler handler) {
        String requestUrl = "/account/qq/login";
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("openId", qqUserInfo.getOpenid());
            // "3" unless the QQ gender maps to male ("1") or female ("2")
            jsonParams.put("sex", "3");
            if (qqUserInfo.getGender().equals("男")) {
                jsonParams.put("sex", "1");
            }
            // Each put replaces the earlier "sex" value. A gender of "女" ends as "2", and any text
            // other than the two checked values keeps "3".
            if (qqUserInfo.getGender().equals("女")) {
                jsonParams.put("sex", "2");
            }
            jsonParams.put("headimgurl", qqUserInfo.getFigureurl_qq_2());
            jsonParams.put("nickname", qqUserInfo.getNickname());
            // The body uses the same keys as the WeChat login, but language is fixed and country
            // is empty because QQUserInfo supplies neither here.
            jsonParams.put("language", "zh_CN");
            jsonParams.put("city", qqUserInfo.getCity());
            jsonParams.put("province", qqUserInfo.getProvince());
            jsonParams.put("country", "");
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {   
            e.printStackTrace();
        }
    }

    /**
     * 通过accessToken登录
     */
    public static void loginViaToken(String accessToken, AsyncHttpResponseHandler handler) {
        String requestUrl = "/account/token/login";
        // The token is set before the GET. It is the only credential this call sends, because
        // there is no body.
        ApiHttpClient.setAccessToken(accessToken);
        ApiHttpClient.get(requestUrl, handler);
    }

    /**
     * 获取期刊分类列表
     */
    public static void getSubjectList(AsyncHttpResponseHandler handler) {
        // Takes a fixed first page of up to 100 subjects and sets no token.
        String requestUrl = "/bibliosubject?page=0&size=100";
        ApiHttpClient.get(requestUrl, handler);
    }


    public static void getSubscribeTypes(AsyncHttpResponseHandler handler) {
        // The page value is left empty and size is 1000. No token is set.
        String requestUrl = "/rss/tags?page=&size=1000";
        ApiHttpClient.get(requestUrl, handler);
    }


    public static void getAllSubscribes(UserInfo user, String keywords, int orderType, int page, String tagCode, AsyncHttpResponseHandler handler) {
        // page is an int formatted with %s, so page 2 becomes "page=2". A null keywords or tagCode
        // is written as the text "null". The keywords go in the params, URL-encoded.
        String requestUrl = String.format("/rss/list?size=20&page=%s&rssTagId=%s&orderType=%d", page, tagCode, orderType);
        // The token is set only for a non-null user, so a guest call sets no token here.
        if (user != null)
            ApiHttpClient.setAccessToken(user.getAccessToken());
        ApiHttpClient.get(requestUrl, new RequestParams("rssName", String.valueOf(keywords)), handler);
    }


    public static void getSubscribesByTag(UserInfo user, String keywords, int orderType, int page, String tagCode, AsyncHttpResponseHandler handler) {
        // tagCode is a raw path segment. For example, tagCode "7", page 0 and orderType 1 give
        // "/rss/7/sources?size=20&page=0&orderType=1". Keywords travel in the params as in
        // getAllSubscribes.
        String requestUrl = String.format("/rss/%s/sources?size=20&page=%s&orderType=%d", tagCode, page, orderType);
        if (user != null)
            ApiHttpClient.setAccessToken(user.getAccessToken());
        ApiHttpClient.get(requestUrl, new RequestParams("rssName", String.valueOf(keywords)), handler);
    }


    public static void addUserSubscribe(UserInfo user, String rssId, AsyncHttpResponseHandler handler) {
        // user must not be null. getId is read before the try, so a null user throws to the caller
        // instead of being printed.
        String requestUrl = String.format("/account/%s/subscription", user.getId());
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("accountId", user.getId());
            JSONArray arrRssId = new JSONArray();
            // The single id is wrapped in a one-element array. The account id appears both in the
            // path and in the body.
            arrRssId.put(rssId);
            jsonParams.put("rssSourceIdList", arrRssId);
            StringEntity entity = new StringEntity(jsonParams.toString());
            ApiHttpClient.setAccessToken(user.getAccessToken());
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addUserCustomSubscribe(UserInfo user, String rssName, String rssUrl, AsyncHttpResponseHandler handler) {
        String requestUrl = String.format("/account/%s/owner/rss", user.getId());
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("rssName", rssName);
            jsonParams.put("comment", "");
            // updateType and recommendType are fixed values. Comment and content are always sent
            // empty.
            jsonParams.put("updateType", "5");
            jsonParams.put("recommendType", "1");
            jsonParams.put("sourceUrl", rssUrl);
            jsonParams.put("content", "");
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");
            ApiHttpClient.setAccessToken(user.getAccessToken());
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeUserSubscribe(UserInfo user, String rssId, AsyncHttpResponseHandler handler) {
        String requestUrl = String.format("/account/%s/subscription/delete", user.getId());
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("accountId", user.getId());
            JSONArray arrRssId = new JSONArray();
            // The body has the same shape as in addUserSubscribe; only the path ending in /delete
            // differs.
            arrRssId.put(rssId);
            jsonParams.put("rssSourceIdList", arrRssId);
            StringEntity entity = new StringEntity(jsonParams.toString());
            ApiHttpClient.setAccessToken(user.getAccessToken());
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getFavoriteList(UserInfo user, int page, int category, String keyword, AsyncHttpResponseHandler handler) {
        // category is sent as fromType, and pages hold 10 items. The title goes in the params,
        // URL-encoded.
        String requestUrl = String.format("/account/%s/subjects/qingti?pageType=1&page=%d&size=10&fromType=%d", user.getId(), page, category);
        ApiHttpClient.setAccessToken(user.getAccessToken());
        ApiHttpClient.get(requestUrl, new RequestParams("title", String.valueOf(keyword)), handler);
    }

    public static void getDefaultSubscribes(int page, AsyncHttpResponseHandler handler) {
        // Page 0 gives "/rss/recommend?page=0&size=12". No token is set, so no signed-in user is
        // needed.
        String requestUrl = String.format("/rss/recommend?page=%s&size=12", page);
        ApiHttpClient.get(requestUrl, handler);
    }

    public static void getUserSubscribes(UserInfo user, int page, AsyncHttpResponseHandler handler) {
        // Uses 12 items per page, the same size as the recommended list. The user id selects whose
        // subscriptions are returned.
        String requestUrl = String.format("/account/%s/rss?page=%s&size=12", user.getId(), page);
        ApiHttpClient.setAccessToken(user.getAccessToken());
        ApiHttpClient.get(requestUrl, handler);
    }



    /**
     * Sets no token, so it can run before any login.
     */
    public static void register(String email, String password, String userName, String subjectCode, AsyncHttpResponseHandler handler) {
        String requestUrl = "/account/add";
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("email", email);
            jsonParams.put("password", password);
            jsonParams.put("name", userName);
            jsonParams.put("subjectCode", subjectCode);
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getJSCode(String domainName, AsyncHttpResponseHandler handler) {
        // domainName is placed in the path without encoding. For example, "example.com" gives
        // "/scriptdata/comment/example.com".
        String requestUrl = String.format("/scriptdata/comment/%s", domainName);
        ApiHttpClient.get(requestUrl, handler);
    }

    public static void checkItemIsSave(UserInfo user, String url, AsyncHttpResponseHandler handler) {
        try {
            // url is sent as Base64 of its UTF-8 bytes, not as raw text in the query. The params
            // URL-encode it, so its '+', '/' and line breaks arrive as they are.
            String url_base64 = Base64.encodeToString(url.getBytes("UTF-8"), Base64.DEFAULT);
            String requestUrl = String.format("/account/%s/subjects/app", user.getId());
            // Only the encoded url goes through the params; the user id stays in the path.
            ApiHttpClient.setAccessToken(user.getAccessToken());
            ApiHttpClient.get(requestUrl, new RequestParams("url", url_base64), handler);
        } catch (Exception e) {
            // A null url or an encoding failure lands here, and no request is sent.
            e.printStackTrace();
        }
    }



    public static void addUserItem(UserInfo user, String data, AsyncHttpResponseHandler handler) {
        // The format string has no specifier, so the extra "" argument is ignored and the path
        // stays "/subject/share".
        String requestUrl = String.format("/subject/share", "");
        try {
            ApiHttpClient.setAccessToken(user.getAccessToken());
            RequestParams params = new RequestParams();
            // data is sent as a RequestParams field named "data", not inside a JSON entity.
            params.put("data", data);
            ApiHttpClient.post(requestUrl, params, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeUserItem(UserInfo user, String qingtiId, AsyncHttpResponseHandler handler) {
        // Both ids go in the path. With user 42 and item 7, the path is "/account/42/subject/7",
        // and the DELETE has no body.
        String requestUrl = String.format("/account/%s/subject/%s", user.getId(), qingtiId);
        ApiHttpClient.setAccessToken(user.getAccessToken());
        ApiHttpClient.delete(requestUrl, handler);
    }

    public static void changePassword(UserInfo user, String oldPassword, String newPassword, AsyncHttpResponseHandler handler) {
        String requestUrl = String.format("/account/%s/password/rest", user.getId());
        JSONObject jsonParams = new JSONObject();
        try {
            ApiHttpClient.setAccessToken(user.getAccessToken());
            // The new password goes under "password" and the current one under "oldPassword". The
            // order of the puts does not matter for the JSON.
            jsonParams.put("password", newPassword);
            jsonParams.put("oldPassword", oldPassword);
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void modifyUserInfo(UserInfo user, String dataName, String dataValue, AsyncHttpResponseHandler handler) {
        String requestUrl = String.format("/account/%s/modify", user.getId());
        JSONObject jsonParams = new JSONObject();
        try {
            ApiHttpClient.setAccessToken(user.getAccessToken());
            // dataName becomes the JSON key, so each call changes one field. For example, "name"
            // and "Tom" post {"name":"Tom"}, while a null dataValue posts {}.
            jsonParams.put(dataName, dataValue);
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void modifyUserAvatar(UserInfo user, String cloudUrl, AsyncHttpResponseHandler handler) {
        String requestUrl = String.format("/account/%s/images", user.getId());
        JSONObject jsonParams = new JSONObject();
        try {
            ApiHttpClient.setAccessToken(user.getAccessToken());
            // Only the URL of the new image is posted, under "iconUrl"; no image bytes are sent.
            jsonParams.put("iconUrl", cloudUrl);
            StringEntity entity = new StringEntity(jsonParams.toString());
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkNickName(String nickName, AsyncHttpResponseHandler handler) {
        String requestUrl = "/account/check";
        JSONObject jsonParams = new JSONObject();
        try {
            // Sets no token, so a name can be checked before registering.
            jsonParams.put("name", nickName);
            StringEntity entity = new StringEntity(jsonParams.toString(), "utf-8");
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkUserCustomRss(UserInfo user, String rssUrl, AsyncHttpResponseHandler handler) {
        String requestUrl = "/rss/check";
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("sourceUrl", rssUrl);
            // The account id goes in the body while the path stays fixed. sourceType is always
            // "2".
            jsonParams.put("accountId", user.getId());
            jsonParams.put("sourceType", "2");
            ApiHttpClient.setAccessToken(user.getAccessToken());
            StringEntity entity = new StringEntity(jsonParams.toString());
            ApiHttpClient.post(requestUrl, entity, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
