package com.ev.vision.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ev.hooahapp.R;
import com.ev.vision.BaseFragment;
import com.ev.vision.MainActivity;
import com.ev.vision.activity.SettingActivity;
import com.ev.vision.activity.VideoPreviewActivity;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.model.FileNameComparator;
import com.ev.vision.model.Template;
import com.ev.vision.template.TemplateRepository;
import com.ev.vision.gallery.adapter.UserItemAdapter;
import com.ev.vision.gallery.scan.FileListLoader;
import com.ev.vision.gallery.contract.FileListView;
import com.ev.vision.util.FileUtils;
import com.ev.vision.util.IntentUtils;
import com.ev.vision.util.StatusBarUtil;
import com.ev.vision.widget.StaggeredGridThinSpacing;

import java.util.Collections;
import java.util.List;

/**
 * Shows the user's saved works from FileUtils.rootDir in a grid, with an empty layout when there
 * are none. Loading needs the storage write permission.
 */
public final class UserFragment extends BaseFragment implements View.OnClickListener, FileListView {
    private RecyclerView recyclerView;
    private UserItemAdapter adapter;
    private FileListLoader presenter;
    private View emptyView;

    /**
     * Set in onCreateView and used by onClick to start activities.
     */
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured before inflation; the layout is inflated from the activity rather than through
        // the given inflater.
        activity = getActivity();
        return LayoutInflater.from(activity).inflate(R.layout.user_fragment_layout,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View setting = view.findViewById(R.id.user_fragment_setting);
        setting.setOnClickListener(this);
        View back = view.findViewById(R.id.user_fragment_back);
        back.setOnClickListener(this);
        view.findViewById(R.id.user_empty_take_btn).setOnClickListener(this);
        recyclerView = view.findViewById(R.id.user_recycler_view);
        emptyView = view.findViewById(R.id.user_empty_layout);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // The loader is given this fragment, so presenter.view in loadWorks leads back to
        // showFiles here.
        presenter = new FileListLoader(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new UserItemAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new StaggeredGridThinSpacing());
        recyclerView.addOnScrollListener(new ScrollListener());
        // Sizes the top view to match the status bar height.
        StatusBarUtil.setTopViewHeight(view.findViewById(R.id.user_top_view));
        // First load. It runs again each time setUserVisibleHint reports the page as visible.
        checkPermissionAndLoad();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_fragment_setting:
                EventTracker.trackEvent("event_setting_enter", null);
                // Every navigation here first passes IntentUtils.canStart on the activity.
                if (IntentUtils.canStart(activity)) {
                    SettingActivity.start(activity);
                }
                break;
            case R.id.user_empty_take_btn:
                // With cached templates under key "1", the first one is passed to
                // VideoPreviewActivity as "template_extra"; with none, MainActivity is opened
                // instead.
                List<Template> templates = TemplateRepository.getCachedTemplates("1");
                if (IntentUtils.canStart(activity)) {
                    if (null != templates && templates.size() > 0) {
                        Intent intent = new Intent(activity, VideoPreviewActivity.class);
                        intent.putExtra("template_extra", templates.get(0));
                        activity.startActivity(intent);
                    } else {
                        MainActivity.start(activity);
                    }
                }
                break;
            case R.id.user_fragment_back:
                // Opens MainActivity with "which_tab" set to its home tab index.
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("which_tab", MainActivity.homeTabIndex);
                getContext().startActivity(intent);
            default:
                break;

        }
    }

    @Override
    public void showFiles(List<FileNameComparator> list, int count) {
        Bundle loggingbundle = new Bundle();
        loggingbundle.putString("index", String.valueOf(count));
        EventTracker.trackEvent("event_user_photo", loggingbundle);
        // The adapter keeps the given list itself and redraws only when isSameList reports a
        // difference.
        if (!UserItemAdapter.isSameList(adapter.items, list)) {
            adapter.items = list;
            adapter.notifyDataSetChanged();
        }
        // The empty layout follows count, not the list, so zero shown works means an empty page.
        if (count == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean getUserVisibleHint() {
        Log.d("vision_tag", "user faragment getUserVisibleHint ---");
        return super.getUserVisibleHint();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible the screen is logged and the works are scanned again,
        // so files saved since the last scan appear.
        if (isVisibleToUser) {
            EventTracker.trackScreen(getActivity(),"page_user");
            checkPermissionAndLoad();
        }
        Log.d("vision_tag", "user faragment setUserVisibleHint ---" + isVisibleToUser);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void loadWorks() {
        // Hidden first; showFiles sets it again from the count.
        if (null != emptyView) {
            emptyView.setVisibility(View.GONE);
        }
        if (null != presenter) {
            // The scan result is used as soon as scanFiles returns, on the calling thread.
            List<FileNameComparator> works = presenter.scanFiles(FileUtils.rootDir);
            int len = works.size();
            // Sorted by FileNameComparator's natural order; lists of 0 or 1 items skip the sort.
            if (len > 1) {
                Collections.sort(works);
            }
            // Caps the shown works at 60 on Android O and later and 30 before. Example: 45 works
            // show 30 items on API 25 and all 45 on API 28.
            int showLimit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 60 : 30;
            len = Math.min(showLimit, works.size());
            // subList is a view over works, so the adapter's list and later removals act on that
            // backing list.
            List<FileNameComparator> subList = works.subList(0, len);
            presenter.view.showFiles(subList, len);
        }
    }

    private void checkPermissionAndLoad() {
        Log.d("vision_tag", "user fragment check permission");
        // Nothing loads when IntentUtils.canStart rejects the current activity.
        if (!IntentUtils.canStart(getActivity())) {
            return;
        }

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadWorks();
        } else {
            final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The request goes through the activity with code 1300, so the answer reaches the
            // activity's callback. Loading is tried again the next time the page becomes visible.
            ActivityCompat.requestPermissions(getActivity(),
                    permissions, 1300);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with request code 1000, result code 999 and data is handled. A missing
        // position reads as -1 and is ignored.
        if (requestCode == 1000
                && resultCode == 999
                && null != data) {
            int position = data.getIntExtra("video_work_pos_extra", -1);
            if (position != -1) {
                EventTracker.trackEvent("event_works_delete", null);
                // The position must be below the list size. Example: with 5 items, position 2
                // removes the third item and leaves 4.
                if (adapter != null && adapter.items != null && adapter.items.size() > position) {
                    adapter.items.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    /**
     * Scroll callbacks that only defer to RecyclerView.OnScrollListener's defaults.
     */
    final class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    }
}
