/*
 * Plain holder of a partner name and logo URL, with no logic.
 */
package cz.garrolix.android.core.model;

public class Partner {

    public String logoUrl;
    public String name;

}
