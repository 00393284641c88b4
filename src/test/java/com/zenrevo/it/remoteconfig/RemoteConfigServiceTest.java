/*
 * Checks the app-update offer RemoteConfigService shows when the remote config names a newer store
 * version. start writes that version to a temp JSON file, points the device's remoteConfig at it
 * and starts the host; updateDialogs counts shown dialogs whose description starts with the update
 * title. The tests show the offer returns on each resume after an answer, follows a recreated
 * activity, and stays hidden for an older or malformed version.
 */
package com.zenrevo.it.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.zenrevo.it.host.CordovaHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app update check that SecureTokenPlugin runs on every resume. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigServiceTest {

    private static CordovaHost start(String storeVersion) throws Exception {
        File config = File.createTempFile("remote-config", ".json");
        Files.writeString(config.toPath(), "{\"android_current_version\": \"" + storeVersion + "\"}");
        CordovaHost.Device device = new CordovaHost.Device();
        device.remoteConfig = config.getPath();
        CordovaHost host = new CordovaHost(device, System.out);
        host.start();
        return host;
    }

    private static int updateDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            count += CordovaHost.describe(dialog).startsWith("title: Update available") ? 1 : 0;
        return count;
    }

    @Test
    public void aNewerVersionIsOfferedOnceUntilTheUserAnswers() throws Exception {
        CordovaHost host = start("4.0.0");
        host.resume();
        host.settle();
        // A single offer stands before the user answers.
        assertEquals(1, updateDialogs());
        host.click("positive");
        host.resume();
        host.settle();
        // After the positive answer the next resume offers again, so two offers have been shown in
        // total.
        assertEquals(2, updateDialogs());
    }

    @Test
    public void anActivityMadeAgainShowsTheOffer() throws Exception {
        CordovaHost host = start("4.0.0");
        host.click("positive");
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        RemoteConfigService.getInstance(recreated, 0).startRemoteConfig();
        host.settle();
        Context owner = ShadowDialog.getLatestDialog().getContext();
        // Unwraps the dialog's context down to its Activity, which must be the recreated one
        // rather than the first.
        while (!(owner instanceof Activity))
            owner = ((ContextWrapper) owner).getBaseContext();
        assertSame(recreated, owner);
    }

    @Test
    public void anOlderOrMalformedVersionIsNotOffered() throws Exception {
        start("3.2.9");
        // Neither 3.2.9 nor the two-part 3.3 leads to an offer.
        start("3.3");
        assertEquals(0, updateDialogs());
    }
}
