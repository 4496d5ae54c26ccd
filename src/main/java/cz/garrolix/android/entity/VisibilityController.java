package cz.garrolix.android.entity;

/**
 * Singleton keeping whether the left (channels) and right (programmes) drawers are open;
 * the app UI counts as visible while either of them is.
 */
public class VisibilityController {

    private static final VisibilityController INSTANCE = new VisibilityController();

    private boolean mLeftBarVisible = false;
    private boolean mRightBarVisible = false;

    public static VisibilityController getInstance() {
        return INSTANCE;
    }

    private VisibilityController() {
    }

    public boolean isLeftBarVisible() {
        return mLeftBarVisible;
    }

    public void setLeftBarVisible(boolean visible) {
        mLeftBarVisible = visible;
    }

    public boolean isRightBarVisible() {
        return mRightBarVisible;
    }

    public void setRightBarVisible(boolean visible) {
        mRightBarVisible = visible;
    }

    public boolean isUiVisible() {
        return mLeftBarVisible || mRightBarVisible;
    }
}
