/*
 * Builds a zip that holds a folder, a file, a __MACOSX metadata entry and two entries whose paths
 * climb out of the target with "..". Then checks that FileUtils.unzip extracts only the material
 * under the target.
 */
package com.ev.vision.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unzipWritesTheMaterialButNotMacMetadataOrEntriesOutsideTheTarget() throws Exception {
        File zip = folder.newFile("material.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"template_1/", "template_1/input_image_0.jpg",
                    "__MACOSX/template_1/._input_image_0.jpg", "../escaped.txt", "template_1/../../out2/x.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    // Each file's content is its own entry name, so the read below shows which
                    // entry was written.
                    out.write(name.getBytes());
                }
                out.closeEntry();
            }
        }
        File target = new File(folder.getRoot(), "out");

        // Skipping the bad entries still counts as success.
        assertTrue(FileUtils.unzip(zip, target.getPath()));

        assertEquals("template_1/input_image_0.jpg",
                new String(java.nio.file.Files.readAllBytes(new File(target, "template_1/input_image_0.jpg").toPath())));
        assertFalse(new File(target, "__MACOSX").exists());
        // target is root/out, so "../escaped.txt" would land in root and
        // "template_1/../../out2/x.txt" in root/out2.
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
        assertFalse(new File(folder.getRoot(), "out2").exists());
    }
}
