/*
 * Named stream quality with an allowed flag, defaulting to id -1, an empty name and not allowed;
 * its natural order sorts by id, highest first.
 */
package cz.garrolix.android.core.model;

/**
 * Stream quality - id, name.
 */
public class StreamQuality implements Comparable<StreamQuality> {

    public int id = -1;
    public String name = "";
    public boolean allowed = false;

    public boolean isAllowed() {
        return this.allowed;
    }

    @Override
    public int compareTo(StreamQuality another) {
        // Subtracting in reverse gives descending order: with this.id 1 and another.id 3 the
        // result is 3-1=2, so id 3 sorts first.
        return another.id - this.id;
    }

    @Override
    public String toString() {
        return "StreamQuality{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", allowed=" + allowed +
                '}';
    }
}
