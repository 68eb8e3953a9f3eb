/*
 * Finds template cards in a two-span staggered grid that are at least 70% visible, and reports
 * each id once until reset. checkExposure fills two reused arrays with each span's first and last
 * visible positions. reportExposure then scans the range they cover, measures each view's visible
 * share and maps positions straight into adapter.items. It drops duplicates and ids already in
 * exposedIds, sends the rest in one event_template_exposure event through EventTracker, and adds
 * them to exposedIds. recyclerView, adapter and channelId must be set before anything is reported.
 */
package com.ev.vision.analytics;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ev.vision.home.adapter.TemplateAdapter;
import com.ev.vision.model.Template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ExposureTracker {

    public RecyclerView recyclerView;

    public TemplateAdapter adapter;
    // 已经上报过的曝光模板的id
    private List<String> exposedIds = new ArrayList<>();

    /**
     * Defaults to empty, and reportExposure does nothing while it is empty, so it must be set
     * before any exposure is reported. It only gates reporting and is not put in the event.
     */
    public String channelId = "";

    /**
     * Reused on every check and sized for exactly two spans; reportExposure rejects arrays of any
     * other length.
     */
    private int[] startPositions = new int[2];
    private int[] endPositions = new int[2];

    public final void checkExposure() {
        if (recyclerView == null) {
            return;
        }

        if (!(recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)) {
            return;
        }

        StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        if (manager == null) {
            return;
        }

        // startPositions is never null here, so a span count above 2 throws instead of reporting.
        // 每个span中第一个可见item的位置
        manager.findFirstVisibleItemPositions(startPositions);
        manager.findLastVisibleItemPositions(endPositions);

        reportExposure(manager, startPositions, endPositions);

    }

    private void reportExposure(final StaggeredGridLayoutManager manager, int[] startPositions, int[] endPositions) {
        if (TextUtils.isEmpty(channelId) || adapter == null) {
            return;
        }

        List<String> currentExposuredIds = new ArrayList<>();

        if (startPositions != null && startPositions.length == 2 && endPositions != null && endPositions.length == 2) {
            // Any NO_POSITION (-1), as in an empty span, or a span whose first position is past
            // its last, cancels the whole check with nothing reported.
            if (startPositions[0] < 0 || endPositions[0] < 0 || startPositions[0] > endPositions[0]
                    || startPositions[1] < 0 || endPositions[1] < 0|| startPositions[1]  > endPositions[1]) {
                return;
            }

            // Scans from the smaller first position to the larger last position, so both spans are
            // covered; for example, firsts [3, 4] and lasts [9, 8] give positions 3 through 9.
            int innerStart = startPositions[0] <= startPositions[1] ? startPositions[0] : startPositions[1];
            int innerEnd = endPositions[0] <= endPositions[1] ? endPositions[1] : endPositions[0];

            // 通过position获取当前屏幕可见内容对应的数据，然后从数据中获取到对应的id
            for (int index = innerStart; index <= innerEnd; index++) {
                boolean flag = false;

                final View view = manager.findViewByPosition(index);
                if (view != null) {
                    Rect r = new Rect();
                    boolean isLocalVisible = view.getLocalVisibleRect(r);
                    int visibleHeight = 0;
                    if (isLocalVisible) {
                        int height = view.getHeight();
                        // r.top above 0 means the top is clipped, so the share is the part below
                        // r.top: with height 200 and r.top 50, that is 150 * 100 / 200 = 75.
                        // Integer division floors, so 139 visible of 200 gives 69 and misses the
                        // 70 cutoff.
                        if (r.top > 0 ) {
                            visibleHeight = (height - r.top) * 100/height;
                        } else if (r.bottom > 0 && r.bottom < height) {
                            visibleHeight = r.bottom * 100/height;
                        } else {
                            // Reached when neither edge is clipped, which counts as fully visible.
                            visibleHeight = 100;
                        }
                    } else {
                        visibleHeight = 0;
                    }

                    if (visibleHeight >= 70) {
                        flag = true;
                    } else {
                        flag = false;
                    }

                } else {
                    flag = false;
                }
                if (flag) {
                    // 获取
                    final List<Template> templates = adapter.items;
                    // index is used directly as a position in adapter.items. Positions past the
                    // end and entries with empty ids are skipped.
                    if (templates != null && templates.size() > index && !TextUtils.isEmpty(templates.get(index).templateId)) {
                        currentExposuredIds.add(templates.get(index).templateId);
                    }
                }

            }

            if (exposedIds == null) {
                exposedIds = new ArrayList<>();
            }

            // 1.去重复的
            if (currentExposuredIds.size() > 0) {
                // The HashSet round trip drops duplicates but does not keep scan order, so ids may
                // appear in any order in the report.
                final HashSet<String> temp = new HashSet<>(currentExposuredIds);
                currentExposuredIds.clear();
                currentExposuredIds.addAll(temp);
            }

            int currentSize = currentExposuredIds.size();
            int exposuredSize = exposedIds.size();
            // 开始比较
            if (currentSize > 0) {
                // exposedIds不为空，这个才有比较的意义
                if (exposuredSize > 0) {
                    // 2.去除本次曝光已经上报过的模板数据
                    final List<String> removeStrs = new ArrayList<>();
                    for (int i = 0; i < currentSize; i++) {
                        final String str = currentExposuredIds.get(i);
                        for (int j = 0; j < exposuredSize; j++) {
                            final String exposuredId = exposedIds.get(j);
                            if (!TextUtils.isEmpty(exposuredId) && exposuredId.equals(str)) {
                                // 说明已经上报过了，那么本次就要将其清除掉
                                removeStrs.add(str);
                                break;
                            }
                        }
                    }
                    if (removeStrs.size() > 0) {
                        currentExposuredIds.removeAll(removeStrs);
                    }
                }

                // Recounted because ids already in exposedIds were just removed; if all of them
                // were, nothing is sent.
                currentSize = currentExposuredIds.size();
                // 进行上报数据
                if (currentSize > 0) {
                    final StringBuilder strB = new StringBuilder();

                    for (int i = 0; i < currentSize ; i++) {
                        final String value = currentExposuredIds.get(i);
                        strB.append(value);
                        // Each reported id is remembered, so later checks skip it until reset. The
                        // event's param_template_id holds the ids joined by ';', such as a;b;c.
                        exposedIds.add(value);
                        if (i != currentSize - 1) {
                            strB.append(";");
                        }
                    }

                    final Bundle bundle = new Bundle();
                    bundle.putString("param_template_id", strB.toString());
                    EventTracker.trackEvent("event_template_exposure", bundle);

                }
            }

        }
    }

    /**
     * Forgets every reported id, so each visible template can be reported once more by the next
     * check.
     */
    public final void reset() {
        if (exposedIds != null) {
            exposedIds.clear();
        } else {
            exposedIds = new ArrayList<>();
        }
    }
}
