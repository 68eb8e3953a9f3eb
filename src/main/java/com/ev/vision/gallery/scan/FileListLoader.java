/*
 * Builds the works list by walking a directory tree, tagging each non-empty file by its name and
 * deleting files with no size as it goes. Results keep the order File.listFiles gives, with each
 * subdirectory's files inserted where that subdirectory is met.
 */
package com.ev.vision.gallery.scan;

import com.ev.vision.gallery.contract.FileListView;
import com.ev.vision.model.FileNameComparator;
import com.ev.vision.presenter.BasePresenter;
import com.ev.vision.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileListLoader extends BasePresenter<FileListView> {
    public FileListLoader(FileListView fileListView) {
        super(fileListView);
    }

    /**
     * Recursively collects non-empty files under dir. Names containing "video" get mode 2;
     * otherwise names containing "img" get mode 1; all other names are skipped.
     */
    public final List<FileNameComparator> scanFiles(String dir) {
        List<FileNameComparator> arrayList = new ArrayList();
        try {
            File file = new File(dir);
            if (file.exists()) {
                if (!file.canWrite()) {
                    file.setWritable(true);
                }
                // listFiles returns null when dir is not a directory or cannot be read; the
                // exception this causes is caught below, and the list gathered so far is returned.
                for (File child : file.listFiles()) {
                    if (child.isDirectory()) {
                        // Each recursive call has its own try, so a failing subfolder drops only
                        // its own files.
                        arrayList.addAll(scanFiles(child.getAbsolutePath()));
                    } else {
                        file = child.getAbsoluteFile();
                        if (FileUtils.fileSize(file.getAbsolutePath()) > 0) {
                            FileNameComparator item = new FileNameComparator();
                            item.filePath = file.getAbsolutePath();
                            if (child.getName().contains("video")) {
                                item.suffixMode = 2;
                            } else if (child.getName().contains("img")) {
                                item.suffixMode = 1;
                            }
                            if (item.suffixMode != 0) {
                                arrayList.add(item);
                            }
                        } else {
                            // Files reported with no size are removed from disk, not just skipped.
                            FileUtils.deleteFile(file.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }
}
