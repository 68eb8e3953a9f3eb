/*
 * Turns XRecyclerView load-more requests into next-page fetches on the fragment. It skips when no
 * next page exists or a fetch runs, and raises page before loadChannel reads it.
 */
package com.ev.vision.channel;

import com.jcodecraeer.xrecyclerview.LoadingMoreFooter;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

final class LoadMoreListener implements XRecyclerView.LoadingListener {
    final ChannelFragment fragment;

    LoadMoreListener(ChannelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadMore() {
        if (!fragment.hasMore || fragment.refreshing || fragment.loadingMore) {
            return;
        }
        fragment.loadingMore = true;
        fragment.page++;
        fragment.recyclerView.getDefaultFootView().setState(LoadingMoreFooter.STATE_LOADING);
        fragment.loadChannel();
    }
}
