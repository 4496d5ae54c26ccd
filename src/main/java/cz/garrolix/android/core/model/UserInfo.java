/*
 * Holds user account data, with partner and drm details as nested objects.
 */
package cz.garrolix.android.core.model;

public class UserInfo {
    public String login;
    public String email;
    public String id;
    public String fullName;
    public String deviceId;
    public String deviceLabel;
    public Partner partner;
    public Drm drm;

    /**
     * Sets every string field to an empty string so none starts null, while partner and drm start
     * null.
     */
    public UserInfo() {
        this.login = "";
        this.email = "";
        this.id = "";
        this.fullName = "";
        this.deviceId = "";
        this.deviceLabel = "";
    }
}
