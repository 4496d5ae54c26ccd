package cz.garrolix.android.ui.twodadapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cz.garrolix.android.ui.twodadapter.widget.TwoDScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fills a TwoDScrollView with views for the visible rectangle only. On every scroll or layout the
 * subclass lists the elements of the viewport (getElements); each element type gets its own layer
 * (createLayer), stacked by type number, and keeps a pool of views: a view still showing the same
 * value is left as it is, others are rebound (bindView) or created (newView), unused ones hidden.
 */
public abstract class TwoDAdapter<V extends View, Value> {

    protected final TwoDScrollView mScrollView;
    protected final FrameLayout mContent;

    private final SparseArray<ViewGroup> mLayers = new SparseArray<>();
    private final SparseArray<List<Holder<V, Value>>> mViews = new SparseArray<>();

    private final ArrayList<TwoDElement<Value>> mElementPool = new ArrayList<>();
    private final ArrayList<TwoDElement<Value>> mObtained = new ArrayList<>();

    /**
     * Registers itself with the scroll view, which lays it out on its next layout or scroll. The
     * content view is the scroll view's child that holds the layers.
     */
    public TwoDAdapter(TwoDScrollView scrollView, FrameLayout content) {
        mScrollView = scrollView;
        mContent = content;
        scrollView.setAdapter(this);
    }

    /**
     * The elements that intersect the given rectangle, in content pixels. Each must come from
     * obtain during this call.
     */
    protected abstract ArrayList<TwoDElement<Value>> getElements(float left, float right, float top, float bottom);

    /**
     * A new full-size layer for the content view.
     */
    protected abstract ViewGroup createLayer();

    protected abstract V newView(Value value);

    protected abstract void bindView(V view, Value value);

    /**
     * A pooled element; the pool is reused on the next layout pass.
     */
    protected TwoDElement<Value> obtain(double x, double y, double width, double height, Value value, int type) {
        TwoDElement<Value> element = mElementPool.isEmpty() ? new TwoDElement<Value>() : mElementPool.remove(mElementPool.size() - 1);
        element.set(x, y, width, height, value, type);
        mObtained.add(element);
        return element;
    }

    /**
     * Rebinds every visible view on the next layout pass.
     */
    public void notifyDataSetChanged() {
        for (int i = 0; i < mViews.size(); i++) {
            for (Holder<V, Value> holder : mViews.valueAt(i)) {
                holder.value = null;
            }
        }
        mScrollView.updateViewport();
    }

    /**
     * Places the views of the viewport; called by TwoDScrollView with content coordinates.
     */
    public void layout(float left, float top, float right, float bottom) {
        for (TwoDElement<Value> element : mObtained) {
            element.value = null;
        }
        mElementPool.addAll(mObtained);
        mObtained.clear();

        ArrayList<TwoDElement<Value>> elements = getElements(left, right, top, bottom);
        int count = elements.size();

        // Views keep their value when it is still visible, so most scrolls bind nothing.
        SparseArray<HashMap<Object, Holder<V, Value>>> byValue = new SparseArray<>();
        for (int i = 0; i < mViews.size(); i++) {
            HashMap<Object, Holder<V, Value>> map = new HashMap<>();
            for (Holder<V, Value> holder : mViews.valueAt(i)) {
                holder.used = false;
                if (holder.value != null) {
                    map.put(holder.value, holder);
                }
            }
            byValue.put(mViews.keyAt(i), map);
        }

        List<Holder<V, Value>> assigned = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            TwoDElement<Value> element = elements.get(i);
            HashMap<Object, Holder<V, Value>> map = byValue.get(element.type);
            Holder<V, Value> holder = map != null ? map.remove(element.value) : null;
            if (holder != null) {
                holder.used = true;
            }
            assigned.add(holder);
        }

        for (int i = 0; i < count; i++) {
            TwoDElement<Value> element = elements.get(i);
            Holder<V, Value> holder = assigned.get(i);
            if (holder == null) {
                holder = freeHolder(element.type);
                if (holder == null) {
                    holder = new Holder<>(newView(element.value));
                    getLayer(element.type).addView(holder.view, new ViewGroup.LayoutParams(0, 0));
                    mViews.get(element.type).add(holder);
                }
                holder.used = true;
                holder.value = element.value;
                bindView(holder.view, element.value);
            }
            place(holder.view, element);
        }

        for (int i = 0; i < mViews.size(); i++) {
            for (Holder<V, Value> holder : mViews.valueAt(i)) {
                if (!holder.used && holder.view.getVisibility() != View.GONE) {
                    holder.view.setVisibility(View.GONE);
                    holder.value = null;
                }
            }
        }
    }

    private Holder<V, Value> freeHolder(int type) {
        List<Holder<V, Value>> holders = mViews.get(type);
        if (holders != null) {
            for (Holder<V, Value> holder : holders) {
                if (!holder.used) {
                    return holder;
                }
            }
        }
        return null;
    }

    /**
     * The layer of a type, created on first use and inserted below the layers of higher types.
     */
    private ViewGroup getLayer(int type) {
        ViewGroup layer = mLayers.get(type);
        if (layer == null) {
            layer = createLayer();
            int index = -1;
            for (int i = 0; i < mLayers.size(); i++) {
                if (mLayers.keyAt(i) > type) {
                    index = mContent.indexOfChild(mLayers.valueAt(i));
                    break;
                }
            }
            mContent.addView(layer, index);
            mLayers.put(type, layer);
            mViews.put(type, new ArrayList<Holder<V, Value>>());
        }
        return layer;
    }

    private void place(View view, TwoDElement<Value> element) {
        int width = Math.round(element.width);
        int height = Math.round(element.height);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp.width != width || lp.height != height) {
            lp.width = width;
            lp.height = height;
            view.setLayoutParams(lp);
        }
        view.setX(element.x);
        view.setY(element.y);
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private static final class Holder<V extends View, Value> {
        final V view;
        Value value;
        boolean used;

        Holder(V view) {
            this.view = view;
        }
    }
}
