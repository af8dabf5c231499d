/*
 * Builds its child tree in code: a vertical box in which the RecyclerView takes all the height and
 * a footer text sits below it, hidden until setLoadMoreText gives it text. The platform refresh
 * callback clears the footer and forwards to the OnRefreshListener. A scroll listener raises
 * onLoadMore once each time the end is reached, guarded by a loading flag that only
 * setRefreshing(false) clears. The expected cycle is onLoadMore, fetch, an optional
 * setLoadMoreText, then setRefreshing(false). The layout manager and adapter accessors pass
 * straight to the inner RecyclerView.
 */
package cn.kt.baselib.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A SwipeRefreshLayout holding a RecyclerView and a load-more text below it. Pulling down calls
 * onRefresh; in Mode.Both, scrolling to the end calls onLoadMore until setRefreshing(false); a long
 * press on a row reports its adapter position.
 * Java, so that Kotlin callers may use both the setters and the property syntax.
 */
public class SwipeRefreshRecyclerLayout extends SwipeRefreshLayout {

    /**
     * Top allows only pull-down refresh; Both also loads more at the end of the list.
     */
    public enum Mode { Top, Both }

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    private final RecyclerView recyclerView;
    private final TextView footer;
    private Mode mode = Mode.Both;
    private OnRefreshListener listener;
    /**
     * True from an onLoadMore call until setRefreshing(false), so repeated scroll events at the
     * bottom trigger it only once.
     */
    private boolean loading;

    public SwipeRefreshRecyclerLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshRecyclerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        recyclerView = new RecyclerView(context);
        box.addView(recyclerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        // 12dp converted to pixels, e.g. 36 at density 3.0.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        footer.setPadding(pad, pad, pad, pad);
        footer.setVisibility(GONE);
        box.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // SwipeRefreshLayout takes a single content child, so the list and footer go in one box.
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Calling the base type's setter elsewhere would replace this wrapper and skip the footer
        // reset.
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts the list again, so footer text left from a previous load-more
                // is cleared first.
                setLoadMoreText("");
                if (listener != null) listener.onRefresh();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Fires only on downward scrolls (dy > 0) that can go no further, in Both mode,
                // with a listener set, and while neither a load nor a refresh is running.
                if (dy > 0 && mode == Mode.Both && listener != null && !loading && !isRefreshing()
                        && !rv.canScrollVertically(1)) {
                    loading = true;
                    listener.onLoadMore();
                }
            }
        });
    }

    @Override
    public boolean canChildScrollUp() {
        // Lets the pull-down start only when the list is at its top. The default check would look
        // at the direct child, the box, which never scrolls.
        return recyclerView.canScrollVertically(-1);
    }

    /**
     * Takes effect from the next scroll event; a load already in progress is not cancelled.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the long-click on each row as it attaches, so rows created later are covered too.
     */
    public void setOnItemLongClickListener(final OnItemLongClickListener l) {
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View child) {
                child.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The adapter position is looked up at press time, so it stays correct
                        // after items move. It can be RecyclerView.NO_POSITION (-1) while a row is
                        // being removed.
                        l.onItemLongClick(recyclerView.getChildAdapterPosition(v));
                        // Returning true consumes the press, so no click follows it.
                        return true;
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
            }
        });
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public RecyclerView.Adapter<?> getAdapter() {
        return recyclerView.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    public String getLoadMoreText() {
        return footer.getText().toString();
    }

    public void setLoadMoreText(String text) {
        footer.setText(text);
        // Empty or null text hides the footer so it takes no space.
        footer.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        // Ending a refresh or a load both clear loading, which lets load-more fire again.
        if (!refreshing) loading = false;
    }
}
