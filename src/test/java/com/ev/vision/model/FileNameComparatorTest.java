package com.ev.vision.model;

import com.ev.vision.gallery.scan.FileListLoader;
import com.ev.vision.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileNameComparatorTest {

    @Test
    public void worksAreNewestFirstByTheNumberInTheName() throws Exception {
        File videos = new File(FileUtils.videoWorkDir);
        videos.mkdirs();
        for (String name : new String[]{"img_1000.jpg", "video12_9r16_3000.mp4", "img_2000.jpg", "notes.txt"}) {
            File file = new File(name.startsWith("video") ? videos : new File(FileUtils.rootDir), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(1);
            }
        }
        new File(FileUtils.rootDir, "img_500.jpg").createNewFile();

        List<FileNameComparator> works = new FileListLoader(null).scanFiles(FileUtils.rootDir);
        Collections.sort(works);

        List<String> names = new ArrayList<>();
        for (FileNameComparator work : works) {
            names.add(new File(work.filePath).getName());
        }
        // Empty files are dropped (and deleted), names without img or video are not works.
        assertEquals("[video12_9r16_3000.mp4, img_2000.jpg, img_1000.jpg]", names.toString());
        assertEquals(false, new File(FileUtils.rootDir, "img_500.jpg").exists());
    }
}
