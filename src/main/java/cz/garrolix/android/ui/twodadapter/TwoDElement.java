package cz.garrolix.android.ui.twodadapter;

/**
 * One placed cell of a TwoDAdapter: its rectangle in content pixels, the value it shows and the
 * type whose views and layer it uses. Instances are pooled by the adapter (see TwoDAdapter.obtain).
 */
public class TwoDElement<Value> {

    float x;
    float y;
    float width;
    float height;
    Value value;
    int type;

    void set(double x, double y, double width, double height, Value value, int type) {
        this.x = (float) x;
        this.y = (float) y;
        this.width = (float) width;
        this.height = (float) height;
        this.value = value;
        this.type = type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public Value getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
