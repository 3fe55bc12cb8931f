/*
 * These tests cover launching the app: the agreement screen on first launch, the menu and
 * MainService after agreeing, leaving the app on decline, and the menu's link to the agreement.
 * Each test runs under the same device id set in setUp. MainActivity either finishes and hands
 * over to StartAgreeActivity, or stays and shows the menu, depending on whether the agreement was
 * accepted. next() follows each hand-over with the intent as Android would deliver it.
 */
package com.valvano.smartframe.activity;

import static com.valvano.smartframe.TestHost.next;
import static com.valvano.smartframe.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valvano.ezfun2.R;
import com.valvano.smartframe.TestHost;
import com.valvano.smartframe.innernet.client.AShareClient;
import com.valvano.smartframe.innernet.client.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestHost.deviceId("test-device-start");
    }

    private static Activity launch() {
        // The package manager's launch intent is used, so MainActivity is started the way the home
        // screen would start it.
        Intent launcher = TestHost.app().getPackageManager().getLaunchIntentForPackage(TestHost.app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void firstLaunchAgreeShowsMenuAndStartsServiceThenNextLaunchGoesStraightToMenu() {
        Activity main = launch();
        // Before the agreement is accepted, MainActivity finishes at once and starts
        // StartAgreeActivity.
        assertTrue(main.isFinishing());
        Activity agree = next(main, StartAgreeActivity.class).get();
        assertEquals(agree.getString(R.string.text_agreement), text(agree.findViewById(R.id.tv_agreement)));

        agree.findViewById(R.id.btn_agree).performClick();
        assertTrue(agree.isFinishing());
        Activity menu = next(agree, MainActivity.class).get();
        assertFalse(menu.isFinishing());
        assertEquals("Version: 1.0.6", text(menu.findViewById(R.id.tv_version)));
        // MainService starts only when TestHost.idle delivers the app's startService intents, so
        // the test polls for it.
        TestHost.until("MainService started", () -> TestHost.service() != null);
        // The running service has started the AShareClient UDP side and the StreamServer thread.
        assertTrue(AShareClient.getInstance().isUdpStartNow());
        assertTrue(StreamServer.instance().isAlive());

        Activity again = launch();
        // The acceptance is remembered, so the second launch stays on the menu and starts no other
        // activity.
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("Version: 1.0.6", text(again.findViewById(R.id.tv_version)));
    }

    @Test
    public void decliningLeavesTheApp() {
        Activity agree = next(launch(), StartAgreeActivity.class).get();
        agree.findViewById(R.id.btn_disagree).performClick();
        assertTrue(agree.isFinishing());
        assertNull(shadowOf(agree).getNextStartedActivity());
        // Declining stores nothing, so a new launch finishes again and goes back to the agreement.
        assertTrue(launch().isFinishing());
    }

    @Test
    public void menuOpensTheUserAgreement() {
        // The agreement is accepted beforehand so that launch opens the menu directly.
        TestHost.agreed();
        Activity menu = launch();
        menu.findViewById(R.id.item_buy_now).performClick();
        Activity agreement = next(menu, AgreementActivity.class).get();
        assertEquals(agreement.getString(R.string.text_agreement), text(agreement.findViewById(R.id.tv_agreement)));
    }
}
