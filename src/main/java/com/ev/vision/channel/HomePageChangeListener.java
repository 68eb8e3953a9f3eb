/*
 * Listens for page changes on HomeFragment's ViewPager and acts only when a page is selected. The
 * scroll callbacks do nothing.
 */
package com.ev.vision.channel;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.ev.vision.MainActivity;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.template.TemplateRepository;

final class HomePageChangeListener implements ViewPager.OnPageChangeListener {
    final HomeFragment fragment;
    HomePageChangeListener(HomeFragment f) {
        this.fragment = f;
    }
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    /**
     * Acts only inside MainActivity: it stores the page as currentPage and logs the tab when tabs
     * has a non-null entry with a channelId there.
     */
    @Override
    public final void onPageSelected(int position) {
        if (fragment.getActivity() != null && fragment.getActivity() instanceof MainActivity) {
            fragment.currentPage = position;
            Bundle bundle = new Bundle();
            // The index is looked up in the repository's static tabs rather than in
            // HomeFragment.channels. So when the fallback "Popular" tab is shown and the
            // repository tabs are empty, nothing is logged.
            if (TemplateRepository.tabs != null && TemplateRepository.tabs.size() > position &&
                    TemplateRepository.tabs.get(position) != null && TemplateRepository.tabs.get(position).channelId != null) {
                bundle.putString("param_channel_id", TemplateRepository.tabs.get(position).channelId);
                EventTracker.trackEvent("event_m_tab", bundle);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) { }
}
