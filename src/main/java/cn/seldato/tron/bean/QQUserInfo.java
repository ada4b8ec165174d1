package cn.seldato.tron.bean;

/**
 * A QQ profile reply. JsonHelper fills the fields by name; the openid is set from the QQ session.
 */
public class QQUserInfo {

    private String openid;
    private String nickname;
    private String gender;
    private String figureurl_qq_2;
    private String city;
    private String province;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGender() {
        return gender;
    }

    public String getFigureurl_qq_2() {
        return figureurl_qq_2;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }
}
