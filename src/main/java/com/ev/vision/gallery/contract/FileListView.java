package com.ev.vision.gallery.contract;

import com.ev.vision.model.FileNameComparator;
import com.ev.vision.view.BaseView;

import java.util.List;

public interface FileListView extends BaseView {
    /**
     * Receives the scanned works list and how many it holds.
     */
    void showFiles(List<FileNameComparator> list, int count);
}
