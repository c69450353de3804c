/*
 * Starts MainActivity through Host.start and checks the first URL its WebView loads: the relay
 * address for null, the start page for Host.DEVICE, and the relay address again for a device-style
 * address on another host.
 */
package com.ralvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void withNothingStoredLoadsThePairingHost() {
        MainActivity activity = Host.start(null);
        assertEquals("https://relay.example", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void withAPairedDeviceStoredLoadsItsStartPage() {
        MainActivity activity = Host.start(Host.DEVICE);
        assertEquals(Host.START_PAGE, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void aStoredAddressOffThePairingHostIsDropped() {
        MainActivity activity = Host.start("https://elsewhere.example/d/0123456789abcdef01234567");
        assertEquals("https://relay.example", shadowOf(activity.webView).getLastLoadedUrl());
        // Falling back to the relay page is not enough; the rejected address must also be gone
        // from the server_url preference.
        assertFalse(Host.prefs().contains("server_url"));
    }
}
