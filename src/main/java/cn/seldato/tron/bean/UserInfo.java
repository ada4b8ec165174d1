package cn.seldato.tron.bean;

/**
 * The logged-in account, as the server's "result" holds it. JsonHelper fills the fields by name.
 */
public class UserInfo {

    private String id;
    private String name;
    private String email;
    private String accessToken;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
