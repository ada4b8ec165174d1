/*
 * Holds a WeChat user's profile. The class has only getters, so its fields are written by
 * reflection alone, and any key missing or null in the reply leaves its field null.
 */
package cn.seldato.tron.bean;

/**
 * A WeChat profile reply. JsonHelper fills the fields by name.
 */
public class WXUserInfo {

    private String openid;
    private String sex;
    private String headimgurl;
    private String nickname;
    private String language;
    private String city;
    private String province;
    private String country;

    public String getOpenid() {
        return openid;
    }

    public String getSex() {
        return sex;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getLanguage() {
        return language;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getCountry() {
        return country;
    }
}
