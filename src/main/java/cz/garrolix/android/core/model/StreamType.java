/*
 * Lists two stream formats, each tied to a string that toString returns and getStreamTypeByString
 * parses back.
 */
package cz.garrolix.android.core.model;

public enum StreamType {
    HLS("m3u8"), PROGRESSIVE("vlc");

    private final String value;

    StreamType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static StreamType getStreamTypeByString(String val) {
        // Any unrecognised string, such as "xyz", falls back to HLS.
        if (val.equals("m3u8")) {
            return HLS;
        } else if (val.equals("vlc")) {
            return PROGRESSIVE;
        } else {
            //Default is HLS for unknown values
            return HLS;
        }
    }
}
