/*
 * Plain holder of login and device fields plus a demo flag.
 */
package cz.garrolix.android.core.model;

public class User {

    public String userName;
    public String password;
    public String deviceId;
    public String deviceLabel;
    public boolean isDemo;

}
