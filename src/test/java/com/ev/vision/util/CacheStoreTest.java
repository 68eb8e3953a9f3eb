/*
 * Checks CacheStore's save and load through the shared preferences it writes, which Robolectric
 * starts empty for each test.
 */
package com.ev.vision.util;

import com.ev.vision.model.CacheItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    static CacheItem item(String id, int useCount) {
        CacheItem item = new CacheItem();
        item.itemId = id;
        item.useCount = useCount;
        // Ties lastUseTime to useCount, so a read-back shows which save won: the second 1001 gives
        // 1002.
        item.lastUseTime = 1000L + useCount;
        return item;
    }

    @Test
    public void saveReplacesTheItemWithTheSameIdAndLoadReadsThemBack() {
        CacheStore.save(item("1001", 1));
        CacheStore.save(item("1002", 1));
        CacheStore.save(item("1001", 2));
        // Items without an id never match, so each is appended.
        CacheStore.save(item("", 1));
        CacheStore.save(item("", 1));

        List<CacheItem> items = CacheStore.load();

        assertEquals(4, items.size());
        // The replaced 1001 keeps its first position instead of moving to the end.
        assertEquals("1001", items.get(0).itemId);
        assertEquals(2, items.get(0).useCount);
        assertEquals(1002L, items.get(0).lastUseTime);
        assertEquals("1002", items.get(1).itemId);
    }

    @Test
    public void unreadableStoreLoadsEmpty() {
        // Writes the raw store that CacheStore reads; broken JSON must load as an empty list, not
        // throw.
        PrefsUtils.saveString("hooah_file", "cache_management_file", "{not json");
        assertEquals(0, CacheStore.load().size());
    }
}
