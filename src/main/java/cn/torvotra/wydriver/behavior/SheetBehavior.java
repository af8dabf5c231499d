/*
 * Moves a top-anchored sheet between two positions by translating it vertically, without resizing
 * it. from attaches or reuses the behavior on a CoordinatorLayout child and fixes the peek height
 * at 48dp. onLayoutChild reapplies the current state's translation on every layout. expand and
 * collapsed animate to the target position and then notify the callback. A state set before the
 * view is known is applied at the next layout.
 */
package cn.torvotra.wydriver.behavior;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A sheet pinned to the top of a CoordinatorLayout: expanded shows it whole, collapsed slides it
 * up so that only the bottom peekHeight stays visible. States are BottomSheetBehavior's.
 */
public class SheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_EXPANDED = BottomSheetBehavior.STATE_EXPANDED;
    public static final int STATE_COLLAPSED = BottomSheetBehavior.STATE_COLLAPSED;

    public abstract static class SheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    private V view;
    private int state = STATE_EXPANDED;
    private boolean hideable;
    private int peekHeight;
    private SheetCallback callback;

    public SheetBehavior() {
    }

    public SheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> SheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        CoordinatorLayout.Behavior<?> b = params instanceof CoordinatorLayout.LayoutParams
                ? ((CoordinatorLayout.LayoutParams) params).getBehavior() : null;
        // An existing SheetBehavior is reused. A new one is attached only when the child has no
        // behavior at all.
        SheetBehavior<V> behavior = b instanceof SheetBehavior ? (SheetBehavior<V>) b : new SheetBehavior<V>();
        if (b == null && params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).setBehavior(behavior);
        }
        behavior.view = view;
        // 48dp in pixels: density 3.0 gives 144px. Every from call overwrites the peek height.
        behavior.peekHeight = (int) (48 * view.getResources().getDisplayMetrics().density);
        return behavior;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        view = child;
        // CoordinatorLayout places the child normally first, and the translation is applied
        // afterwards. Returning true tells the parent that layout is done.
        parent.onLayoutChild(child, layoutDirection);
        child.setTranslationY(offset(state));
        return true;
    }

    private float offset(int s) {
        // Collapsed shifts the sheet up by its height minus the peek: height 500 and peek 144 give
        // -356. A sheet shorter than the peek stays at 0.
        return s == STATE_COLLAPSED ? -Math.max(0, view.getHeight() - peekHeight) : 0;
    }

    private void setState(int s) {
        state = s;
        if (view == null) return;
        view.animate().translationY(offset(s)).start();
        if (callback != null) {
            // onSlide receives only the end value, 1 for expanded and 0 for collapsed, never
            // offsets from the middle of the animation.
            callback.onSlide(view, s == STATE_EXPANDED ? 1f : 0f);
            callback.onStateChanged(view, s);
        }
    }

    public void expand() {
        setState(STATE_EXPANDED);
    }

    public void collapsed() {
        setState(STATE_COLLAPSED);
    }

    public int getState() {
        return state;
    }

    public void setBottomSheetCallback(SheetCallback callback) {
        this.callback = callback;
    }

    public boolean isHideable() {
        return hideable;
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }
}
