/*
 * Checks PrefsStore's typed get and put against its SharedPreferences, and that getInstance keeps
 * one store. setUp clears the static instance so each test builds a fresh one.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    @Before
    public void setUp() {
        PrefsStore.instance = null;
    }

    @Test
    public void missingKeysGiveTheirDefaultsAndOtherTypesNothing() {
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        // Missing keys give "" for String, false for Boolean and -1 for Float, Integer and Long.
        // Any other type, even the primitive int.class token, gives null.
        assertEquals("", prefs.get("k", String.class));
        assertFalse(prefs.get("k", Boolean.class));
        assertEquals(-1.0f, prefs.get("k", Float.class), 0);
        assertEquals(-1, (int) prefs.get("k", Integer.class));
        assertEquals(-1L, (long) prefs.get("k", Long.class));
        assertNull(prefs.get("k", Double.class));
        assertNull(prefs.get("k", int.class));
    }

    @Test
    public void putStoresTheFiveTypesAndSkipsOthers() {
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.put("s", "text");
        prefs.put("b", true);
        prefs.put("f", 2.5f);
        prefs.put("i", 7);
        // 1L << 40 is 1099511627776, beyond int range, so the value must round-trip as a long.
        prefs.put("l", 1L << 40);
        prefs.put("d", 3.0);
        prefs.put("n", null);
        assertEquals("text", prefs.get("s", String.class));
        assertTrue(prefs.get("b", Boolean.class));
        assertEquals(2.5f, prefs.get("f", Float.class), 0);
        assertEquals(7, (int) prefs.get("i", Integer.class));
        assertEquals(1L << 40, (long) prefs.get("l", Long.class));
        // Double and null values are not written at all, so their keys stay absent.
        assertFalse(prefs.prefs.contains("d"));
        assertFalse(prefs.prefs.contains("n"));
        // One file, private to the app.
        assertEquals(7, RuntimeEnvironment.getApplication().getSharedPreferences("AssistantMenu", Context.MODE_PRIVATE).getInt("i", 0));
    }

    @Test
    public void theFirstContextBuildsTheOneStore() {
        PrefsStore first = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        // A different Context still gets the first store; the context given later is not used.
        assertSame(first, PrefsStore.getInstance(new ContextWrapper(RuntimeEnvironment.getApplication())));
    }
}
