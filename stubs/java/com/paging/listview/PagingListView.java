// Stand-in for the paging-listview library's PagingListView (not served): a ListView that asks for the next page when its last row comes into view.
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;

public class PagingListView extends ListView {
    public interface Pagingable {
        void onLoadMoreItems();
    }

    private boolean hasMoreItems;
    private boolean isLoading;
    private Pagingable pagingableListener;
    private ProgressBar loadingView;

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        loadingView = new ProgressBar(getContext());
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row (the loading footer while more are expected) is on screen: ask once for the next page.
                if (hasMoreItems && !isLoading && pagingableListener != null && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    isLoading = true;
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    /** The owner's new paging state: shows the loading footer while more items are expected; ends any load. */
    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        isLoading = false;
        if (hasMoreItems && getFooterViewsCount() == 0) {
            addFooterView(loadingView, null, false);
        } else if (!hasMoreItems) {
            removeFooterView(loadingView);
        }
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    /** A page has arrived (the owner has already put newItems in the adapter's data). */
    public void onFinishLoading(boolean hasMoreItems, List<? extends Object> newItems) {
        setHasMoreItems(hasMoreItems);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
