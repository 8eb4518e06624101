package com.alsarel.cloudminer;

import static com.alsarel.cloudminer.Screens.click;
import static com.alsarel.cloudminer.Screens.idle;
import static com.alsarel.cloudminer.Screens.newEmail;
import static com.alsarel.cloudminer.Screens.open;
import static com.alsarel.cloudminer.Screens.read;
import static com.alsarel.cloudminer.Screens.signUp;
import static com.alsarel.cloudminer.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alsarel.cloudminer.activity.DashboardActivity;
import com.alsarel.cloudminer.fragments.InviteFragment;
import com.alsarel.cloudminer.fragments.RecentWithdrawalsFragment;
import com.alsarel.cloudminer.fragments.UpgradeFragment;
import com.alsarel.cloudminer.fragments.WithdrawFragment;
import com.alsarel.cloudminer.util.MiningService;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records which resource id each drawable was created from, so icons compare
     * directly with R.drawable ids.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int icon(Activity activity, int id) {
        return icon((ImageView) activity.findViewById(id));
    }

    /**
     * A fresh Basic account must show its name, device id, plan and "20 Gh/s", a zero balance, and
     * a progress dialog that has already been closed.
     */
    @Test
    public void showsProfileBalanceAndAnnouncement() {
        DashboardActivity dashboard = signUp("alice", newEmail(), "");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Hello, alice", text(dashboard, R.id.tvUsername));
        assertEquals("Device ID: " + Settings.Secure.getString(dashboard.getContentResolver(), Settings.Secure.ANDROID_ID),
                text(dashboard, R.id.tvDeviceId));
        assertEquals("Basic", text(dashboard, R.id.tvHashpowerPlan));
        assertEquals("20 Gh/s", text(dashboard, R.id.tvSpeed));
        assertEquals("0.0000000 BTC", text(dashboard, R.id.tvBTCBalance));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        write("mining/" + uid + "/satoshi", 12345);
        // The shown balance is the stored count over 10^7 with seven decimals: 12345 gives
        // 0.0012345, and 2 later gives 0.0000002.
        assertEquals("0.0012345 BTC", text(dashboard, R.id.tvBTCBalance));

        // The announcement view follows the child written under announcement. A change to a single
        // nested field must update it too.
        write("announcement/latest", Map.of("title", "Maintenance", "description", "Tonight at 10"));
        assertEquals("Maintenance", text(dashboard, R.id.txt_title));
        assertEquals("Tonight at 10", text(dashboard, R.id.txt_details));
        write("announcement/latest/description", "Moved to 11");
        assertEquals("Moved to 11", text(dashboard, R.id.txt_details));
    }

    /**
     * Deleting the profile must close the dialog and make a withdrawal show an error. A partial
     * profile written back must show again. After the screen is destroyed, no later write may
     * change its views.
     */
    @Test
    public void lostProfileAndClosedScreenLeaveItAlone() {
        signUp("dave", newEmail(), "");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // This dashboard is built directly so the test holds its controller and can destroy it
        // later.
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        idle();
        DashboardActivity dashboard = screen.get();
        // Writing null deletes the users/<uid> node.
        write("users/" + uid, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(dashboard, R.id.withdrawBTCLinearLayout);
        click(dashboard, R.id.btnWithdrawBTC);
        assertEquals("Something went wrong!", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());

        // This map has no uid, email or deviceId, yet the name must still appear.
        write("users/" + uid, Map.of("username", "erin", "hashPower", "Gold", "invitedBy", ""));
        assertEquals("Hello, erin", text(dashboard, R.id.tvUsername));
        // After destroy, the views keep their last content: name erin, zero balance although 12345
        // was written, and the same title. This shows every listener was detached.
        screen.destroy();
        String title = text(dashboard, R.id.txt_title);
        write("users/" + uid + "/username", "frank");
        write("mining/" + uid + "/satoshi", 12345);
        write("announcement/later", Map.of("title", "Closed", "description", "Unseen"));
        assertEquals("Hello, erin", text(dashboard, R.id.tvUsername));
        assertEquals("0.0000000 BTC", text(dashboard, R.id.tvBTCBalance));
        assertEquals(title, text(dashboard, R.id.txt_title));
    }

    @Test
    public void showsBtcRateFromTicker() throws Exception {
        // The first body has USD.last and a symbol, giving "$43210.5".
        serveTicker("{\"USD\":{\"last\":43210.5,\"symbol\":\"$\"}}");
        DashboardActivity dashboard = signUp("bob", newEmail(), "");
        // Waits up to 300 rounds of 10 ms, about 3 s, for the asynchronous fetch to fill the rate.
        for (int i = 0; i < 300 && text(dashboard, R.id.tvBTCRate).isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("$43210.5", text(dashboard, R.id.tvBTCRate));

        // This body has no USD entry, so the new screen must leave the rate empty.
        serveTicker("{\"EUR\":{\"last\":40000.0}}");
        Activity second = open(DashboardActivity.class, null);
        // ticker.served is set only after this body has been sent, so the loop ends once the
        // second screen's request has been answered.
        for (int i = 0; i < 300 && System.getProperty("ticker.served") == null; i++) {
            idle();
            Thread.sleep(10);
        }
        // A further 20 rounds give the answered response time to reach the view before the
        // assertion that it stayed empty.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("", text(second, R.id.tvBTCRate));
        // The server and URL handler outlive this test, so a USD body is put back for any later
        // fetch.
        serveTicker("{\"USD\":{\"last\":43210.5}}");
    }

    /**
     * Checks the switch's stored flag, icon and service intent. The service is then run and must
     * write one increment per DELAY. After stopping, the count must stay put.
     */
    @Test
    public void miningAddsIncrementEveryDelayUntilStopped() {
        DashboardActivity dashboard = signUp("carol", newEmail(), "");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Context app = RuntimeEnvironment.getApplication();

        click(dashboard, R.id.ivStartStop);
        assertTrue(app.getSharedPreferences("mining_prefs", Context.MODE_PRIVATE).getBoolean("MINING_STARTED", false));
        assertEquals(R.drawable.off, icon(dashboard, R.id.ivStartStop));
        Intent started = shadowOf(dashboard).getNextStartedService();
        assertEquals(MiningService.class.getName(), started.getComponent().getClassName());
        assertEquals(15000, started.getIntExtra("DELAY", 0));
        assertEquals(1, started.getIntExtra("INCREMENT", 0));
        assertEquals(uid, started.getStringExtra("UID"));

        // Robolectric only records startService, so the test runs the service itself from the
        // recorded intent.
        ServiceController<MiningService> service = Robolectric.buildService(MiningService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Each 15000 ms step fires one tick: the first writes 0+1, the second 1+1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        assertEquals(2L, read("mining/" + uid + "/satoshi"));
        assertEquals("0.0000002 BTC", text(dashboard, R.id.tvBTCBalance));

        click(dashboard, R.id.ivStartStop);
        assertFalse(app.getSharedPreferences("mining_prefs", Context.MODE_PRIVATE).getBoolean("MINING_STARTED", true));
        assertEquals(R.drawable.on, icon(dashboard, R.id.ivStartStop));
        assertEquals(MiningService.class.getName(), shadowOf(dashboard).getNextStoppedService().getComponent().getClassName());
        // After destroy, the 60000 ms below would have been four more ticks if the tick were still
        // posted.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals(2L, read("mining/" + uid + "/satoshi"));
    }

    /**
     * After the plan changes to Gold, the dashboard must show 150 Gh/s and start the service with
     * 14000 ms and 3. One tick writes 0+3. A new dashboard must read the stored flag and show the
     * running icon.
     */
    @Test
    public void paidPlanMinesFasterAndIconFollowsStoredFlag() {
        DashboardActivity dashboard = signUp("dave", newEmail(), "");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        write("users/" + uid + "/hashPower", "Gold");
        assertEquals("150 Gh/s", text(dashboard, R.id.tvSpeed));
        click(dashboard, R.id.ivStartStop);
        Intent started = shadowOf(dashboard).getNextStartedService();
        assertEquals(14000, started.getIntExtra("DELAY", 0));
        assertEquals(3, started.getIntExtra("INCREMENT", 0));
        Robolectric.buildService(MiningService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14000));
        assertEquals(3L, read("mining/" + uid + "/satoshi"));

        Activity reopened = open(DashboardActivity.class, null);
        assertEquals(R.drawable.off, icon(reopened, R.id.ivStartStop));
    }

    /**
     * For each tab, clicking either its icon or its row must show that tab's fragment. It must
     * also turn only that tab's icon yellow and the others white, and show linearContainer only
     * for the recent-withdrawals tab.
     */
    @Test
    public void tabsSwapFragmentHighlightAndHeader() {
        DashboardActivity dashboard = signUp("erin", newEmail(), "");
        // Each row holds its icon; the withdraw tab's own button reuses the id btnWithdrawBTC.
        int[][] tabs = {
                {R.id.inviteFriendsLinearLayout, R.drawable.invite_yellow},
                {R.id.withdrawBTCLinearLayout, R.drawable.wallet_yellow},
                {R.id.upgradeHashpowerLinearLayout, R.drawable.upgrade_yellow},
                {R.id.recentWithdrawalsLinearLayout, R.drawable.home_yellow}};
        Class<?>[] fragments = {InviteFragment.class, WithdrawFragment.class, UpgradeFragment.class, RecentWithdrawalsFragment.class};
        int[] white = {R.drawable.invite_white, R.drawable.wallet_white, R.drawable.upgrade_white, R.drawable.home_white};
        for (int t = 0; t < tabs.length; t++) {
            ViewGroup row = dashboard.findViewById(tabs[t][0]);
            // Both the icon view and the row are clicked, so both must carry the listener.
            for (View target : new View[]{row.getChildAt(0), row}) {
                target.performClick();
                idle();
                Fragment shown = dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                assertEquals(fragments[t], shown.getClass());
                for (int o = 0; o < tabs.length; o++) {
                    ImageView navIcon = (ImageView) ((ViewGroup) dashboard.findViewById(tabs[o][0])).getChildAt(0);
                    assertEquals(o == t ? tabs[o][1] : white[o], icon(navIcon));
                }
                assertEquals(t == 3 ? View.VISIBLE : View.GONE, dashboard.findViewById(R.id.linearContainer).getVisibility());
            }
        }
    }

    /** Routes every https URL of this JVM to a local server that serves body. */
    private static void serveTicker(String body) throws IOException {
        // The handler reads this property on every request, so a later call changes the reply
        // without a new server.
        System.setProperty("ticker.body", body);
        // Cleared so the wait loops count only replies sent after this call.
        System.clearProperty("ticker.served");
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call. The server and factory are therefore made on the first call and reused
        // afterwards.
        if (System.getProperty("ticker.port") != null) return;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = System.getProperty("ticker.body").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            // Set after the body is fully written, so a waiting test never sees served before the
            // reply is complete.
            System.setProperty("ticker.served", "true");
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        System.setProperty("ticker.port", port);
        // Returning null for other protocols keeps the JDK's own handlers. Only https is rewritten
        // to http on the local port, keeping the path and query from getFile.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http://127.0.0.1:" + port + url.getFile()).openConnection();
            }
        });
    }
}
