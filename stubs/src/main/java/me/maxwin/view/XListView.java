// Stand-in for the XListView pull-to-refresh list widget (not served by Maven Central): a ListView
// with a refresh header row (list position 0) and a "load more" footer. Pulling down at the top
// calls onRefresh, pulling up at the bottom or tapping the footer calls onLoadMore; stopRefresh
// and stopLoadMore end them. Called members only.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int PULL_DISTANCE_DP = 50;

    private IXListViewListener listener;
    private TextView headerView;
    private TextView footerView;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = false;
    private boolean refreshing = false;
    private boolean loading = false;
    private boolean footerAdded = false;
    private float downY = -1;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setPadding(pad, pad, pad, pad);
        headerView.setText("Refreshing...");
        headerView.setVisibility(View.GONE);
        addHeaderView(headerView, null, false);

        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(pad, pad, pad, pad);
        footerView.setText("Load more");
        footerView.setVisibility(View.GONE);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // the footer goes in once, after the header, so the header stays at position 0
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!enable) {
            headerView.setVisibility(View.GONE);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        if (!enable) {
            footerView.setVisibility(View.GONE);
        } else {
            loading = false;
            footerView.setText("Load more");
            footerView.setVisibility(View.VISIBLE);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            headerView.setVisibility(View.GONE);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerView.setText("Load more");
        }
    }

    private void startRefresh() {
        if (!pullRefreshEnabled || refreshing) {
            return;
        }
        refreshing = true;
        headerView.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!pullLoadEnabled || loading) {
            return;
        }
        loading = true;
        footerView.setText("Loading...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    /**
     * Only the distance between press and release is checked here, so nothing follows the finger
     * while it drags and the header shows only once a refresh starts; the XListView widget instead
     * stretches its header with each ACTION_MOVE and starts the refresh on release when the header
     * was pulled open past its full height.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downY >= 0) {
                    float pulled = ev.getRawY() - downY;
                    float distance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                    downY = -1;
                    if (pulled > distance && getFirstVisiblePosition() == 0) {
                        startRefresh();
                    } else if (-pulled > distance && getLastVisiblePosition() >= getCount() - 1) {
                        startLoadMore();
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
