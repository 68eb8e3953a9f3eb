/*
 * Shows a row of category tabs above a ViewPager with one ChannelFragment page per category.
 * onViewCreated wires the views, shows the cached category list at once, and then requests a fresh
 * one through loadChannels. Both results go through showChannels, which rebuilds every tab and
 * page unless nothing has changed. The fragment registers as the application's lifecycleListener
 * in onCreate and clears that in onDestroy. After a long enough time in the background,
 * onForeground refreshes the pages that are ready.
 */
package com.ev.vision.channel;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ev.hooahapp.R;
import com.ev.vision.BaseFragment;
import com.ev.vision.MainActivity;
import com.ev.vision.VisionApplication;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.model.Template;
import com.ev.vision.model.TemplateCategory;
import com.ev.vision.channel.view.BaseChannelView;
import com.ev.vision.home.adapter.HomePagerAdapter;
import com.ev.vision.template.TemplateRepository;
import com.ev.vision.util.AppGlobals;
import com.ev.vision.util.IntentUtils;
import com.ev.vision.util.RemoteConfig;
import com.ev.vision.util.StatusBarUtil;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public final class HomeFragment extends Fragment implements View.OnClickListener, VisionApplication.LifecycleListener, BaseChannelView {

    public static final int TAB_GRADIENT_1[] = {-167114, -899510};
    public static final int TAB_GRADIENT_2[] = {-35210, -700766};
    public static final int TAB_GRADIENT_3[] = {-12327275, -12864840};
    public static final int TAB_GRADIENT_4[] = {-15209767, -10454806};
    public static final int TAB_GRADIENT_5[] = {-1036095, -10447638};
    /**
     * Five colour pairs for GradientDrawable.setColors, chosen by tab position modulo 5, so the
     * sequence repeats: position 7 gives 7 % 5 = 2, which is TAB_GRADIENT_3.
     */
    public static final int TAB_GRADIENTS[][] = {TAB_GRADIENT_1, TAB_GRADIENT_2,
        TAB_GRADIENT_3, TAB_GRADIENT_4, TAB_GRADIENT_5};


    /**
     * These three are assigned in onViewCreated, and showChannels uses them without a null check,
     * so showChannels must run only after the view exists.
     */
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;

    /**
     * Set by onTabUnselected to the tab that lost selection. onTabSelected reads it as the "from"
     * tab, so that title is right only if onTabUnselected ran first.
     */
    private int selectedTabIndex = 0;
    /**
     * The categories now shown as tabs. showChannels compares new input against this list and
     * cachedItems to decide whether a rebuild is needed.
     */
    private List<TemplateCategory> channels;
    /**
     * The templates handed to the first page. They are compared alongside channels.
     */
    private List<Template> cachedItems = null;
    Context context;
    /**
     * ToolbarOffsetRunnable reads this field together with context.
     */
    View topView;
    /**
     * Written by HomePageChangeListener when a page is selected.
     */
    int currentPage;

    /**
     * Shows the indicator in the selected tab's custom view, hides it in the unselected one, and
     * logs the switch.
     */
    private TabLayout.OnTabSelectedListener tabSelectionListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Log.d("vision_tag", "selected = " + tab.getPosition());
            View tabView = tab.getCustomView();
            // Tabs without a custom view are skipped entirely, with no indicator change and no
            // event.
            if (tabView == null) {
                return ;
            }
            tabView.findViewById(R.id.tab_item_indicator).setVisibility(View.VISIBLE);
            int position = tab.getPosition();
            // Both indices are bounds-checked because showChannels can replace channels with a
            // shorter list while selectedTabIndex keeps its old value. For example, moving from
            // tab 0 to tab 2 logs the titles of channels[0] and channels[2].
            if (channels != null && channels.size() > selectedTabIndex) {
                if (channels.size() > position) {
                    Bundle bundle = new Bundle();
                    bundle.putString("param_from_view", channels.get(selectedTabIndex).title);
                    bundle.putString("param_to_view", channels.get(position).title);
                    EventTracker.trackEvent("event_template_tab", bundle);
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            Log.d("vision_tag", "unselected = " + tab.getPosition());
            View tabView = tab.getCustomView();
            if (tabView == null) {
                return ;
            }
            tabView.findViewById(R.id.tab_item_indicator).setVisibility(View.GONE);
            selectedTabIndex = tab.getPosition();
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * lifecycleListener is a single field, so registering here replaces whatever listener was set
     * before.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppGlobals.application != null) {
            AppGlobals.application.lifecycleListener = this;
        }
    }

    /**
     * The listener is cleared only while it is still this instance, so a newer HomeFragment that
     * registered itself afterwards stays registered.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A destroyed fragment no longer gets the foreground refresh.
        if (AppGlobals.application != null && AppGlobals.application.lifecycleListener == this) {
            AppGlobals.application.lifecycleListener = null;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment_layout, container, false);
    }

    @Override
    public final void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        context = root.getContext();

        tabLayout = root.findViewById(R.id.home_fragment_tab);
        viewPager = root.findViewById(R.id.home_fragment_viewpager);
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The ViewPager keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        topView = root.findViewById(R.id.home_top_view);
        View cameraView = root.findViewById(R.id.home_camera_view);
        View myWorkView = root.findViewById(R.id.home_my_work_view);
        cameraView.setOnClickListener(this);
        myWorkView.setOnClickListener(this);

        tabLayout.addOnTabSelectedListener(tabSelectionListener);
        // autoRefresh is false, so the TabLayout does not rebuild its tabs from the adapter on
        // data changes and keeps the custom tabs added by showChannels. Tab clicks and swipes
        // still stay in sync.
        tabLayout.setupWithViewPager(viewPager, false);
        // Before Marshmallow the top bar is moved up by the status bar height. post defers this to
        // the view's message queue.
        if (!StatusBarUtil.isMarshmallowOrLater()) {
            topView.post(new ToolbarOffsetRunnable(this));
        }
        viewPager.addOnPageChangeListener(new HomePageChangeListener(this));

        // The cached category is shown first and a failure is ignored, because loadChannels
        // follows with a network request. When the cached tabs are null or empty, showChannels
        // returns without doing anything.
        TemplateRepository.getInstance().loadCachedChannel("1", new TemplateRepository.TemplateListCallback("1") {
            @Override
            public void onSuccess(List<Template> templates, int page, boolean hasMore) {
                List<TemplateCategory> cachedTabs = TemplateRepository.tabs;
                showChannels(cachedTabs, templates, hasMore);
            }

            @Override
            public void onFailure() {

            }
        });

        loadChannels();
        // INVISIBLE hides the camera button but keeps its space in the layout.
        cameraView.setVisibility(RemoteConfig.isCameraEnabled() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Requests category "1" from the repository. If the response has tabs, they are shown and the
     * first tab's channelId is logged. If it has no tabs, or the request fails, a single "Popular"
     * tab with channelId "1" is shown instead. That tab gets the fetched templates on success, and
     * an empty list with hasMore false on failure.
     */
    public void loadChannels() {
        TemplateRepository.getInstance().fetchTemplates("1", new TemplateRepository.TemplateListCallback("1") {
            @Override
            public void onSuccess(List<Template> templates, int page, boolean hasMore) {
                Log.d("vision_tag", "onfail callback onDataReady");
                if (TemplateRepository.tabs != null && TemplateRepository.tabs.size() != 0) {
                    showChannels(TemplateRepository.tabs, templates, hasMore);
                    Bundle bundle = new Bundle();
                    // The event is logged only when the first tab and its channelId are both
                    // non-null.
                    if (TemplateRepository.tabs.get(0) != null && TemplateRepository.tabs.get(0).channelId != null) {
                        bundle.putString("param_channel_id", TemplateRepository.tabs.get(0).channelId);
                        EventTracker.trackEvent("event_m_tab", bundle);
                    }
                } else {
                    List<TemplateCategory> cachedTabs = new ArrayList<TemplateCategory>();
                    TemplateCategory defaultTab = new TemplateCategory();
                    defaultTab.title = "Popular";
                    defaultTab.channelId = "1";
                    cachedTabs.add(defaultTab);
                    showChannels(cachedTabs, templates, hasMore);
                }
            }

            @Override
            public void onFailure() {
                // The list of templates is empty, so the rebuild check in showChannels cannot skip
                // this call, and the fallback tab always replaces whatever was shown.
                List<TemplateCategory> cachedTabs = new ArrayList<TemplateCategory>();
                List<Template> cachedHomes = new ArrayList<Template>();

                TemplateCategory defaultTab = new TemplateCategory();
                defaultTab.title = "Popular";
                defaultTab.channelId = "1";
                cachedTabs.add(defaultTab);
                showChannels(cachedTabs, cachedHomes, false);
            }

        }, 1);
    }

    /**
     * Returns at once for null or empty tabs, a detached fragment, or an activity that is no
     * longer alive. Otherwise it replaces the tabs and pages, and the first page receives homes
     * and hasMore.
     */
    public void showChannels(List<TemplateCategory> tabs, List<Template> homes, boolean hasMore) {
        if(tabs == null || tabs.isEmpty() || getContext() == null || !IntentUtils.isActivityAlive(getActivity())) return;
        // A rebuild is skipped only when the tabs and templates match what is shown and homes is
        // non-empty. For example, if the cached and the fetched calls both return the same 3 tabs
        // and 20 templates, the second call returns here.
        if(TemplateRepository.sameTabs(this.channels, tabs) && TemplateRepository.sameTemplates(cachedItems, homes)) {
            if (homes != null && homes.size() > 0) {
                // no need to update
                return;
            }
        }

        this.channels = tabs;
        cachedItems = homes;
        tabLayout.removeAllTabs();
        for (final TemplateCategory catalog : this.channels) {
            // Build a custom view for each tab
            TabLayout.Tab newTab = tabLayout.newTab();
            final int pos = this.channels.indexOf(catalog);
            View customView = LayoutInflater.from(getContext())
                    .inflate(R.layout.tab_view_layout, null);

            View itemView = customView.findViewById(R.id.tab_item_view);
            TextView itemText = customView.findViewById(R.id.tab_item_text);
            itemText.setText(catalog.title);
                        // Only the first tab gets an extra left margin.
                        if (pos == 0) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)itemView.getLayoutParams();
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.size_15dp);
                itemView.setLayoutParams(params);
            }

            GradientDrawable gradientDrawable = null;
            // mutate gives this view its own drawable state, so setColors does not recolour other
            // tabs inflated from the same background resource.
            if (itemView.getBackground() != null && (itemView.getBackground() instanceof GradientDrawable)) {
                gradientDrawable = (GradientDrawable)itemView.getBackground();
                gradientDrawable.mutate();
                gradientDrawable.setColors(TAB_GRADIENTS[pos % 5]);
            }

            TabLayout.Tab tab = newTab.setCustomView(customView);
            tabLayout.addTab(tab);
        }

        // drop the old pages from the fragment manager before rebuilding them
        if (pagerAdapter.fragments != null && pagerAdapter.fragments.size() > 0) {
            // FragmentPagerAdapter finds an existing page fragment by a tag built from its
            // position and reattaches it instead of calling getItem. Removing the old pages, and
            // running executePendingTransactions so the removal finishes now, makes the new pages
            // come from getItem.
            FragmentTransaction transaction = pagerAdapter.fragmentManager.beginTransaction();
            for (Fragment oldFragment : pagerAdapter.fragments) {
                transaction.remove(oldFragment);
            }
            transaction.commit();
            pagerAdapter.fragmentManager.executePendingTransactions();
        }

        if(this.channels != null && this.channels.size() > 0) {
            pagerAdapter.fragments.clear();

            final int size = this.channels.size();
            for(int i = 0; i < size; ++i) {
                final TemplateCategory catalog = this.channels.get(i);
                ChannelFragment fragment = new ChannelFragment();
                Bundle bundle = new Bundle();
                // Only page 0 receives the preloaded templates, the home flag and hasMore. The
                // other pages get just their id and title.
                if (i == 0) {
                    // cachedItems must be an ArrayList or null for this cast to succeed.
                    bundle.putSerializable("channel_data", (ArrayList<Template>)cachedItems);
                    bundle.putBoolean("channel_is_home", true);
                    bundle.putBoolean("home_has_more", hasMore);
                }
                bundle.putString("channel_id", catalog.channelId);
                bundle.putString("channel_title", catalog.title);
                    fragment.setArguments(bundle);
                pagerAdapter.fragments.add(fragment);
            }
        }
        // Because getItemPosition returns POSITION_NONE, this makes the ViewPager discard and
        // recreate every page.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onClick(View view) {
        // The camera button opens the camera and logs how it was entered. The my-work button
        // restarts MainActivity on its TAB_MY_WORK tab and logs that.
        switch (view.getId()) {
            case R.id.home_camera_view:
                MainActivity.openCamera(getContext(), "");
                Bundle bundle = new Bundle();
                bundle.putString("param_camera_enter_type", "param_camera_enter_click");
                EventTracker.trackEvent("event_tab_m2s", bundle);
                break;
            case R.id.home_my_work_view:
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("which_tab", MainActivity.TAB_MY_WORK);
                getContext().startActivity(intent);

                EventTracker.trackEvent("event_tab_m2p", null);
                break;
        }
    }

    /**
     * Stays -1 until the first onBackground call, and onForeground does nothing while it is not
     * positive.
     */
    private long backgroundTimestamp = -1;

    @Override
    public void onBackground() {
        backgroundTimestamp = System.currentTimeMillis();
    }
    @Override
    public void onForeground() {
        // check it for 30 minutes and then refresh the templates
        if (backgroundTimestamp > 0 && System.currentTimeMillis() - backgroundTimestamp > 30*60*1000L) {
            // The threshold is 30*60*1000 = 1,800,000 ms. For example, going to the background at
            // T and returning at T + 31 minutes gives 1,860,000 ms, which triggers a refresh. The
            // timestamp is not reset here.
            if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
                final int count = pagerAdapter.getCount();
                for (int i=0; i<count; i++) {
                    BaseFragment fragment = pagerAdapter.getPage(i);
                    // Only ChannelFragment pages that have their ready flag set are refreshed.
                    if (fragment != null && (fragment instanceof ChannelFragment) && fragment.ready) {
                        ((ChannelFragment)fragment).onRefresh();
                    }
                }
            }
        }
    }
}
