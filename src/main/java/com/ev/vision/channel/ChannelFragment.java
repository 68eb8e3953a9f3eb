/*
 * Shows one channel's templates in a two-column staggered grid with pull-to-refresh, paging and
 * exposure tracking. A home channel starts from the list passed in its arguments. Any other
 * channel first shows the repository's cached list and then fetches page 1. loadChannel clears the
 * refreshing or loadingMore flag in its callbacks, stores the reported page and hasMore, and
 * passes the list to showList, which fills the adapter or shows the empty view. LoadMoreListener
 * reads and advances the package-visible paging fields, and RefreshHandler runs a delayed exposure
 * check after the list changes or the page becomes visible.
 */
package com.ev.vision.channel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ev.hooahapp.R;
import com.ev.vision.BaseFragment;
import com.ev.vision.MainActivity;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.analytics.ExposureTracker;
import com.ev.vision.analytics.ExposureScrollListener;
import com.ev.vision.model.Template;
import com.ev.vision.template.TemplateRepository;
import com.ev.vision.home.adapter.TemplateAdapter;
import com.ev.vision.channel.presenter.ChannelPresenter;
import com.ev.vision.channel.view.ChannelView;
import com.ev.vision.widget.StaggeredGridSpacing;
import com.jcodecraeer.xrecyclerview.LoadingMoreFooter;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.lang.ref.WeakReference;
import java.util.List;

public final class ChannelFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, ChannelView {
    private ChannelPresenter presenter;
    private TemplateAdapter adapter;
    /**
     * Package-visible so LoadMoreListener can switch the footer to its loading state.
     */
    XRecyclerView recyclerView;
    private View rootView;
    private View emptyView;
    private View refreshButton;

    private String channelId = "";
    private String channelTitle = "";
    private boolean visibleToUser;
    /**
     * True while a delayed exposure check is queued on refreshHandler; RefreshHandler clears it
     * once the check has run.
     */
    boolean reloadPending;

    private boolean isHome;

    private List<Template> channelData;

    /**
     * Page last asked for or reported: reset to 1 by onRefresh, raised by LoadMoreListener before
     * a load-more, replaced by the page a fetch reports, and lowered again when a load-more fails.
     */
    int page = 1;
    boolean hasMore = false;
    /**
     * A refresh and a load-more each skip while either flag is set, so only one of the two fetch
     * kinds runs at a time.
     */
    boolean loadingMore = false;
    boolean refreshing = false;
    private SwipeRefreshLayout swipeRefresh;
    private ExposureTracker exposureTracker;
    private ChannelFragment.RefreshHandler refreshHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are required; getArguments returns null for a fragment created without them.
        channelId = bundle.getString("channel_id");
        channelTitle = bundle.getString("channel_title");
        // Optional preloaded list; without it channelData stays null.
        if (bundle.getSerializable("channel_data") != null) {
            channelData = (List<Template>) bundle.getSerializable("channel_data");
        }

        isHome = bundle.getBoolean("channel_is_home", false);
        // Only a home channel reads the has-more flag here, because its first page comes from the
        // arguments and not from a fetch.
        if (isHome) {
            hasMore = bundle.getBoolean("home_has_more", false);
        }

        exposureTracker = new ExposureTracker();
        ready = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.template_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(R.id.template_tab_refresh_layout);
        rootView = view.findViewById(R.id.template_fragment_root);
        recyclerView = view.findViewById(R.id.template_tab_recycler_view);
        emptyView = view.findViewById(R.id.template_tab_empty_view);
        refreshButton = emptyView.findViewById(R.id.empty_page_refresh);
        refreshButton.setOnClickListener(this);

        // The XRecyclerView's own pull-to-refresh is turned off because the SwipeRefreshLayout
        // handles refreshing; the list keeps only load-more.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setLoadingListener(new LoadMoreListener(this));
        recyclerView.setLoadingMoreProgressStyle(0);
        LoadingMoreFooter footView = recyclerView.getDefaultFootView();
        if (null != footView) {
            // The footer is restyled only when its second child is a TextView, and that child is
            // the one that gets the text color.
            if(footView.getChildCount() > 1 && footView.getChildAt(1) instanceof TextView) {
                footView.setLoadingHint(getResources().getString(R.string.footer_loading));
                // The no-more hint is empty, so the footer shows no text once setNoMore(true) is
                // called.
                footView.setNoMoreHint("");
                ((TextView) footView.getChildAt(1)).setTextColor(0x4D000000);
            }
        }
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        presenter = new ChannelPresenter(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new TemplateAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new StaggeredGridSpacing());

        // Bind exposure tracking to this channel's list
        if (recyclerView != null) {
            exposureTracker.recyclerView = recyclerView;
            // The adapter was set just above, so this check passes. The tracker gets the channel
            // id and adapter and is reset before the scroll listener starts feeding it.
            if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof TemplateAdapter) {
                exposureTracker.channelId = channelId;
                exposureTracker.adapter = (TemplateAdapter) recyclerView.getAdapter();
                exposureTracker.reset();
                recyclerView.addOnScrollListener(new ExposureScrollListener(exposureTracker));
            }
        }
        // Must exist before showList runs below, because showList posts to it when the page is
        // already visible.
        refreshHandler = new ChannelFragment.RefreshHandler(exposureTracker, this);

        if (isHome) {
            // channelData may be null here. With an empty adapter, showList then shows the empty
            // view.
            showList(channelData);
        } else {
            // The cached list is shown at once if the cache returns one; a cache failure is
            // ignored and the fetch that follows fills the list.
            TemplateRepository.getInstance().loadCachedChannel(channelId,
                    new TemplateRepository.TemplateListCallback(channelId) {
                        @Override
                        public void onSuccess(List<Template> result, int page, boolean hasMore) {
                            showList(result);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
            // Fetches the current page, which is 1 on a new view.
            loadChannel();
        }
        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Compares the new list with the adapter's items. On a change the tracker is reset and, if the
     * page is visible, an exposure check is queued 300 ms later. A null or empty list shows the
     * empty view only when the adapter holds nothing, so a failed load-more leaves the shown items
     * in place. A non-empty list hides the empty view and goes to updateItems together with the
     * current page.
     */
    public void showList(List<Template> list) {
        if (!TemplateRepository.sameTemplates(list, adapter.items)) {
            exposureTracker.reset();
            if (visibleToUser) {
                reloadPending = true;
                // Message 1000 is the only what RefreshHandler acts on; setting reloadPending
                // first keeps setUserVisibleHint from queuing a second check.
                refreshHandler.sendEmptyMessageDelayed(1000, 300);
            }
        }
        swipeRefresh.setRefreshing(false);
        if ((null == list || list.size() == 0) && adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else if (null != list && list.size() > 0) {
            emptyView.setVisibility(View.GONE);
            adapter.updateItems(list, page);
        }
    }

    @Override
    public void onRefresh() {
        // A pull during a running fetch is ignored. For example, while a load-more for page 3 is
        // in flight, page is not reset.
        if (refreshing || loadingMore) {
            return;
        }
        page = 1;
        refreshing = true;
        loadChannel();
    }

    /**
     * Fetches page `page` for this channel. The callback gets the page the repository reports and
     * whether more pages follow.
     */
    void loadChannel() {
        TemplateRepository.getInstance().fetchTemplates(channelId, new TemplateRepository.TemplateListCallback(channelId) {
            @Override
            public void onSuccess(List<Template> result, int curPage, boolean hasMore) {
                // Keeps the newest non-empty first page of a home channel, so a recreated view
                // starts from it in onViewCreated.
                if (isHome && null != result && result.size() > 0 && curPage == 1) {
                    channelData = result;
                }
                if (refreshing) {
                    refreshing = false;
                    swipeRefresh.setRefreshing(false);
                }
                if (loadingMore) {
                    loadingMore = false;
                }
                // The page comes from the reply, not from the request, so later load-mores
                // continue from what actually arrived.
                page = curPage;
                ChannelFragment.this.hasMore = hasMore;
                showList(result);
                // Switches the footer to its no-more state when the reply reports no further
                // pages.
                recyclerView.setNoMore(!hasMore);
            }

            @Override
            public void onFailure() {
                // A failure also ends the fetch: its flag is cleared, a failed next page is asked
                // for again at the next load-more, and an empty list shows the empty view.
                refreshing = false;
                if (loadingMore) {
                    loadingMore = false;
                    page--;
                }
                swipeRefresh.setRefreshing(false);
                showList(null);
            }
        }, page);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The screen is logged as "tab_" followed by the channel title.
            EventTracker.trackScreen(getActivity(), "tab_" + channelTitle);
        }
        // When the user returns to a visible page, the tracker is reset and checked at once, so
        // the items on screen are checked again.
        if (visibleToUser && exposureTracker != null) {
            exposureTracker.reset();
            exposureTracker.checkExposure();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.empty_page_refresh) {
            // A home channel's data comes through HomeFragment, so the home refresh asks the
            // pager's item at index 1 to reload channels and does not call loadChannel. The
            // spinner is shown in both branches, including when that item is not a HomeFragment.
            if (isHome) {
                if (null == getActivity()
                        || !(getActivity() instanceof MainActivity)) {
                    return;
                }
                MainActivity activity = (MainActivity) getActivity();
                if (activity.mViewPagerFragmentAdapter != null
                        && activity.mViewPagerFragmentAdapter.getCount() > 1
                        && activity.mViewPagerFragmentAdapter.getItem(1) instanceof HomeFragment) {
                    HomeFragment fragment = (HomeFragment) activity.mViewPagerFragmentAdapter
                            .getItem(1);
                    fragment.loadChannels();
                }
                swipeRefresh.setRefreshing(true);
            } else {
                // onRefresh may return early while a fetch runs; the spinner is still turned on.
                onRefresh();
                swipeRefresh.setRefreshing(true);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored for showList and onResume, which queue or run exposure checks only while it is
        // true.
        visibleToUser = isVisibleToUser;
        if (this.visibleToUser && refreshHandler != null) {
            // Skipped while a delayed check from showList is still pending; that check runs when
            // the handler fires. The pager calls this before the page slides in (at most 600 ms),
            // so the check runs once the page is in view.
            if (!reloadPending) {
                // Resets the tracker so the delayed check starts from a reset state each time the
                // page becomes visible.
                exposureTracker.reset();
                reloadPending = true;
                refreshHandler.sendEmptyMessageDelayed(1000, 700);
            }
        }
    }

    /**
     * Holds the tracker and fragment only weakly, so a queued message does not keep either
     * reachable. It is created in onViewCreated and handles messages on that thread's looper.
     */
    static final class RefreshHandler extends Handler {
        private WeakReference<ChannelFragment> fragmentRef;
        private WeakReference<ExposureTracker> trackerRef;

        public RefreshHandler(ExposureTracker tracker, ChannelFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.trackerRef = new WeakReference<>(tracker);
        }

        @Override
        public void handleMessage(Message msg) {
            // Acts only on message 1000, and only while both the tracker and the fragment are
            // still reachable. It runs the check first and then clears reloadPending so later
            // showList or visibility changes can queue again.
            if (msg.what == 1000
                    && trackerRef != null
                    && trackerRef.get() != null
                    && fragmentRef != null
                    && fragmentRef.get() != null) {
                trackerRef.get().checkExposure();
                fragmentRef.get().reloadPending = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        // ready is cleared before the base class is destroyed, reversing the value set in
        // onCreate.
        ready = false;
        super.onDestroy();
    }
}
