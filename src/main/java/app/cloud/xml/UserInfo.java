/*
 * Plain mutable record of an account: id, nickname, email, four status flags, avatar URL and
 * session token. Setters store values as given and getters return them. Until set, the flags
 * default to false and the strings to null.
 */
package app.cloud.xml;

public class UserInfo {

    private String userId;

    private String nickname;

    private String email;

    /**
     * The four flags are independent and nothing here keeps them consistent, so, for example,
     * enabled and locked can both be true at once.
     */
    private boolean enabled;

    private boolean admin;

    private boolean locked;

    private boolean verified;

    private String avatarUrl;

    private String sessionToken;

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

}
