/*
 * Plain holder of five public string fields, with no logic.
 */
package cz.garrolix.android.core.model;

public class Drm {

    public String clientKey;
    public String drmSecret;
    public String registerUrl;
    public String system;
    public String type;

}
