/*
 * Checks that launching MainActivity loads the bundled index.html into the WebView, and that the
 * bridge answers both an unknown plugin and an unknown action of a known plugin with an error.
 */
package com.garvalio.fm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher shows the page, and the bridge answers what it cannot run with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsThePageAndAnswersUnknownCallsWithAnError() throws Exception {
        Page page = new Page();
        assertEquals("file:///android_asset/index.html", page.webView.getLastLoadedUrl());
        // Reading the first byte shows that the asset exists and starts with '<'.
        assertEquals('<', page.activity.getAssets().open("index.html").read());

        // fm.none is not a plugin, while fm.push exists but has no action "none", so the two calls
        // give different errors.
        page.call("fm.none", "getClientId", "{}");
        assertEquals("unknown plugin", page.answer(false));
        page.call("fm.push", "none", "{}");
        assertEquals("unknown action", page.answer(false));
    }
}
