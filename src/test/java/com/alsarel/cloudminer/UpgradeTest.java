/*
 * Exercises the upgrade tab: the linked speed and price spinners, the custom-plan dialog's copy
 * and mail buttons, and the plan buttons when Play Billing is unavailable. Before each test a
 * fresh account is signed up and the tab opened from the dashboard. The tab fragment's root view
 * is kept in tab so that lookups stay inside the fragment.
 */
package com.alsarel.cloudminer;

import static com.alsarel.cloudminer.Screens.click;
import static com.alsarel.cloudminer.Screens.idle;
import static com.alsarel.cloudminer.Screens.newEmail;
import static com.alsarel.cloudminer.Screens.read;
import static com.alsarel.cloudminer.Screens.signUp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.alsarel.cloudminer.activity.DashboardActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    DashboardActivity dashboard;
    View tab;

    @Before
    public void onUpgradeTab() {
        dashboard = signUp("peggy", newEmail(), "");
        click(dashboard, R.id.upgradeHashpowerLinearLayout);
        // The view belongs to the fragment shown right now and is only meaningful while that
        // fragment stays on screen.
        tab = dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private Dialog customPlanDialog() {
        tab.findViewById(R.id.btnCustom).performClick();
        idle();
        // Returns whichever dialog was shown last, which the test takes to be the one the custom
        // button opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void speedAndPriceSpinnersMoveTogether() {
        Spinner speed = tab.findViewById(R.id.spinnerSpeed);
        Spinner price = tab.findViewById(R.id.spinnerPrice);
        // Expects selecting speed index 2 to show "Price: $120", and price index 3 to show "250
        // Gh/s".
        speed.setSelection(2);
        // Lets queued selection callbacks run before the other spinner is read.
        idle();
        assertEquals("Price: $120", price.getSelectedItem());
        price.setSelection(3);
        idle();
        assertEquals("250 Gh/s", speed.getSelectedItem());
    }

    @Test
    public void customPlanCopiesShownAddress() {
        Dialog dialog = customPlanDialog();
        dialog.findViewById(R.id.copy_imageview).performClick();
        ClipboardManager clipboard = (ClipboardManager) dashboard.getSystemService(Context.CLIPBOARD_SERVICE);
        // Compares against whatever address the dialog shows, so the test holds for any configured
        // address.
        assertEquals(((TextView) dialog.findViewById(R.id.txt_copy_address)).getText().toString(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Address Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customPlanMailOpensChooserOrSaysNoMailApp() {
        Dialog dialog = customPlanDialog();
        dialog.findViewById(R.id.send_gmail).performClick();
        // The first tap must wrap an ACTION_SEND intent in a chooser, with the support recipient
        // and subject set.
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("I need upgrade my plan!", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent. The second tap must therefore fall back to the no-mail-client
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.send_gmail).performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void planTapWithoutPlayBillingLeavesPlan() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Taps all four plan buttons in turn.
        for (int button : new int[]{R.id.btnStandardPlan, R.id.btnPlatinumPlan, R.id.btnGoldPlan, R.id.btnDiamondPlan}) {
            tab.findViewById(button).performClick();
            idle();
        }
        // None of the four taps may start an activity, change hashPower from the sign-up default
        // Basic, or store a "clicks" preference.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("Basic", read("users/" + uid + "/hashPower"));
        assertFalse(dashboard.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("clicks"));
    }
}
