/*
 * Covers the withdraw tab: the minimum withdrawal for each plan, saving a payout address, each
 * check made on a request, and a successful request being written to withdrawal_requests and
 * listed in the history screen. Before each test a new account is signed up, given 100000 satoshi
 * and the tab opened. tab holds that fragment's view, so openTab must run again after switching
 * away to read the new view.
 */
package com.alsarel.cloudminer;

import static com.alsarel.cloudminer.Screens.click;
import static com.alsarel.cloudminer.Screens.follow;
import static com.alsarel.cloudminer.Screens.idle;
import static com.alsarel.cloudminer.Screens.newEmail;
import static com.alsarel.cloudminer.Screens.read;
import static com.alsarel.cloudminer.Screens.rows;
import static com.alsarel.cloudminer.Screens.signUp;
import static com.alsarel.cloudminer.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.cloudminer.activity.DashboardActivity;
import com.alsarel.cloudminer.activity.WithdrawalHistoryActivity;
import com.alsarel.cloudminer.fragments.UpgradeFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {
    DashboardActivity dashboard;
    String uid;
    View tab;

    @Before
    public void signedInWithBalance() {
        dashboard = signUp("mallory", newEmail(), "");
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // 100000 is the balance every amount check below is measured against.
        write("mining/" + uid + "/satoshi", 100000);
        openTab();
    }

    private void openTab() {
        click(dashboard, R.id.withdrawBTCLinearLayout);
        tab = dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    /**
     * Fills both fields and taps withdraw. idle then lets any database reads the button starts
     * come back before the test looks at errors or dialogs.
     */
    private void request(String amount, String address) {
        ((EditText) tab.findViewById(R.id.edSatoshi)).setText(amount);
        ((EditText) tab.findViewById(R.id.edBlockChainAddress)).setText(address);
        tab.findViewById(R.id.btnWithdrawBTC).performClick();
        idle();
    }

    /**
     * Joins the latest dialog's title and content as "title: content", the form every alert
     * assertion uses. Throws ClassCastException if the latest dialog is not a SweetAlertDialog.
     */
    private static String alert() {
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        return dialog.getTitleText() + ": " + dialog.getContentText();
    }

    @Test
    public void showsPlanMinimumAndBalanceForEachPlan() {
        assertEquals("Active Plan: Basic", text(R.id.tvHashPowerPlan));
        // On Basic the minimum is 40000. The loop expects 30000 for Standard, 15000 for Platinum,
        // and the text "Instant Withdrawal" for Gold and Diamond.
        assertEquals("40000", text(R.id.tvMinWithdraw));
        assertEquals("100000 SAT", text(R.id.txt_satoshi));
        String[][] plans = {{"Standard", "30000"}, {"Platinum", "15000"}, {"Gold", "Instant Withdrawal"}, {"Diamond", "Instant Withdrawal"}};
        for (String[] plan : plans) {
            // Each write must update the open tab at once, because write runs the looper.
            write("users/" + uid + "/hashPower", plan[0]);
            assertEquals("Active Plan: " + plan[0], text(R.id.tvHashPowerPlan));
            assertEquals(plan[1], text(R.id.tvMinWithdraw));
        }

        // Leaves the tab, then writes a balance of 5 and plan Basic. The kept view must still show
        // 100000 SAT and Diamond, its last values, proving its listeners went away with it.
        View left = tab;
        click(dashboard, R.id.inviteFriendsLinearLayout);
        write("mining/" + uid + "/satoshi", 5);
        write("users/" + uid + "/hashPower", "Basic");
        assertEquals("100000 SAT", ((TextView) left.findViewById(R.id.txt_satoshi)).getText().toString());
        assertEquals("Active Plan: Diamond", ((TextView) left.findViewById(R.id.tvHashPowerPlan)).getText().toString());
    }

    @Test
    public void savesAddressAndShowsItOnNextVisit() {
        tab.findViewById(R.id.btnSave).performClick();
        // Saving with an empty address sets an error on the field instead of saving.
        assertEquals("Please provide BlockChain Address", ((EditText) tab.findViewById(R.id.edBlockChainAddress)).getError());

        ((EditText) tab.findViewById(R.id.edBlockChainAddress)).setText("bc1qexample");
        tab.findViewById(R.id.btnSave).performClick();
        assertEquals("Saved Address: bc1qexample", text(R.id.tvBlockChainAddress));

        click(dashboard, R.id.inviteFriendsLinearLayout);
        // Leaving and reopening builds a new view, which must still show the saved address as
        // visible. So the address has to be kept beyond the old view.
        openTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvBlockChainAddress).getVisibility());
        assertEquals("Saved Address: bc1qexample", text(R.id.tvBlockChainAddress));
    }

    @Test
    public void basicPlanRequestChecksThenOffersUpgrade() {
        // Checks are met in this order: empty amount, empty address, 39999 below the 40000
        // minimum, then 100001 above the 100000 balance.
        request("", "bc1qexample");
        assertEquals("Enter Satoshi", ((EditText) tab.findViewById(R.id.edSatoshi)).getError());
        request("50000", "");
        assertEquals("Enter BTC Address", ((EditText) tab.findViewById(R.id.edBlockChainAddress)).getError());
        request("39999", "bc1qexample");
        assertEquals("Minimum Limit!: Minimum Withdrawal is 40000 SAT", alert());
        request("100001", "bc1qexample");
        assertEquals("Oops...: You don't have enough SAT", alert());

        // Exactly the balance passes every check, but on Basic an upgrade dialog appears instead
        // of a submission. Its button must swap the tab for UpgradeFragment.
        request("100000", "bc1qexample");
        Dialog upgrade = ShadowDialog.getLatestDialog();
        upgrade.findViewById(R.id.btn_upgrade).performClick();
        idle();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UpgradeFragment);
    }

    @Test
    public void paidPlanRequestIsWrittenAndListedInHistory() {
        write("users/" + uid + "/hashPower", "Standard");
        // Another user's request is seeded, so the search below must pick this user's entry by
        // uid, and the history must leave oscar out.
        write("withdrawal_requests/someone-elses", Map.of("uid", "someone-else", "username", "oscar", "status", "Pending", "amount", 30000L));
        // On Standard the minimum is 30000, so 29999 is refused.
        request("29999", "bc1qexample");
        assertEquals("Minimum Limit!: Minimum Withdrawal is 30000 SAT", alert());

        // Mining is started from the home tab's start/stop button before the withdraw tab is
        // reopened. A valid 30000 request must then be refused while mining runs.
        click(dashboard, R.id.recentWithdrawalsLinearLayout);
        click(dashboard, R.id.ivStartStop);
        openTab();
        request("30000", "bc1qexample");
        assertEquals("Oops...: Please stop mining to withdraw SAT", alert());

        // The same button is tapped again to stop mining, after which the request can go through.
        click(dashboard, R.id.recentWithdrawalsLinearLayout);
        click(dashboard, R.id.ivStartStop);
        openTab();
        request("30000", "bc1qexample");
        assertEquals("Submitted Successfully: Your withdrawal request submitted successfully.", alert());
        // A successful submission clears the amount field.
        assertEquals("", text(R.id.edSatoshi));
        Map<?, ?> written = null;
        // Request keys are generated, so this user's entry is found by uid. Its requestId must
        // equal the key it is stored under.
        for (Map.Entry<?, ?> request : ((Map<?, ?>) read("withdrawal_requests")).entrySet()) {
            if (uid.equals(((Map<?, ?>) request.getValue()).get("uid"))) {
                written = (Map<?, ?>) request.getValue();
                assertEquals(request.getKey(), written.get("requestId"));
            }
        }
        assertEquals("mallory", written.get("username"));
        assertEquals("Pending", written.get("status"));
        // Whole numbers come back from the in-memory database as Long, so 30000L is compared, not
        // an int.
        assertEquals(30000L, written.get("amount"));
        assertEquals("bc1qexample", written.get("address"));
        assertTrue((Long) written.get("timestamp") > 0);

        tab.findViewById(R.id.btnViewHistory).performClick();
        WithdrawalHistoryActivity history = follow(dashboard, WithdrawalHistoryActivity.class);
        // The history must list only this user's request, and its second line must start with the
        // status and two spaces.
        assertEquals(List.of("mallory  30000 SAT"), rows(history));
        RecyclerView list = history.findViewById(R.id.recycler_view);
        assertTrue(((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString().startsWith("Pending  "));
    }
}
