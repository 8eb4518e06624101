/*
 * Checks the dashboard's recent-withdrawals and referral lists and the settings screen's referral
 * list. Accounts are signed up through the real screens, and data is written straight into the
 * in-memory database. Each test reads the visible rows through Screens.rows, then holds a list's
 * adapter, leaves or removes that screen and writes again. It expects the held adapter to keep its
 * old count, which shows the screen stopped listening when it went away.
 */
package com.alsarel.cloudminer;

import static com.alsarel.cloudminer.Screens.click;
import static com.alsarel.cloudminer.Screens.follow;
import static com.alsarel.cloudminer.Screens.idle;
import static com.alsarel.cloudminer.Screens.newEmail;
import static com.alsarel.cloudminer.Screens.rows;
import static com.alsarel.cloudminer.Screens.signIn;
import static com.alsarel.cloudminer.Screens.signUp;
import static com.alsarel.cloudminer.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.cloudminer.activity.DashboardActivity;
import com.alsarel.cloudminer.activity.SettingsActivity;
import com.alsarel.cloudminer.fragments.YourReferalsFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Builds a withdrawal record with a fixed Paid status and timestamp. Only username and amount
     * vary, and a row shows them as "username  amount SAT".
     */
    private static Map<String, Object> withdrawal(String username, long amount) {
        return Map.of("username", username, "amount", amount, "status", "Paid", "timestamp", 1700000000000L);
    }

    @Test
    public void homeTabListsRecentWithdrawals() {
        DashboardActivity dashboard = signUp("alice", newEmail(), "");
        // Deleting the whole node first drops rows written by earlier tests, because the in-memory
        // tree lasts for the whole process.
        write("recent_withdrawals", null);
        write("recent_withdrawals/a", withdrawal("frank", 50000));
        write("recent_withdrawals/b", withdrawal("grace", 31000));
        // Rows come in key order a then b, because children are kept in a sorted map.
        assertEquals(List.of("frank  50000 SAT", "grace  31000 SAT"), rows(dashboard));
        write("recent_withdrawals/c", withdrawal("heidi", 16000));
        // A write after the tab is shown must reach the live list, so two rows become three.
        assertEquals(3, rows(dashboard).size());

        // The Home adapter is kept before switching to the invite tab. A fourth write must leave
        // it at 3, proving the Home tab's listener was removed.
        RecyclerView.Adapter<?> left = ((RecyclerView) dashboard.findViewById(R.id.recycler_view)).getAdapter();
        click(dashboard, R.id.inviteFriendsLinearLayout);
        write("recent_withdrawals/d", withdrawal("ivan", 15000));
        assertEquals(3, left.getItemCount());
    }

    /** Signs up an inviter and three others; only the one with the inviter's code is a referral. */
    private static String inviterWithReferrals() {
        String email = newEmail();
        signUp("ivan", email, "");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The invitation code is the last six characters of the uid.
        String code = uid.substring(uid.length() - 6);
        signUp("judy", newEmail(), code);
        signUp("ken", newEmail(), "abcdef");
        signUp("leo", newEmail(), "");
        // The email is returned rather than a dashboard because leo signed up last and is the
        // current user, so the caller must sign ivan in again.
        return email;
    }

    @Test
    public void inviteTabSharesCodeAndListsOwnReferrals() {
        DashboardActivity dashboard = signIn(inviterWithReferrals());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        click(dashboard, R.id.inviteFriendsLinearLayout);
        // Only judy counts, because ken gave a code no one has and leo gave none.
        assertEquals(List.of("judy"), rows(dashboard));

        // The invite button's share chooser is left queued and checked after the tab test below.
        click(dashboard, R.id.btnInvite);
        RecyclerView.Adapter<?> left = ((RecyclerView) dashboard.findViewById(R.id.recycler_view)).getAdapter();
        click(dashboard, R.id.recentWithdrawalsLinearLayout);
        // Writes a new referral carrying ivan's code after the invite tab is gone. The held
        // adapter must stay at 1.
        write("users/late", Map.of("username", "mia", "invitedBy", uid.substring(uid.length() - 6)));
        assertEquals(1, left.getItemCount());
        // Switching tabs is expected to start nothing, so the next started activity is still the
        // chooser from the invite button.
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("My code is:" + uid.substring(uid.length() - 6)));
    }

    @Test
    public void settingsWaitsForProfileThenShowsUsernameAndReferrals() {
        String email = inviterWithReferrals();
        signIn(email);
        // This dashboard is only created, and the looper has not run, so its profile load has not
        // been delivered yet. The dashboard from signIn is not used here.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).create().get();
        dashboard.settingsClick(null);
        // Tapping settings before the profile arrives must start no activity.
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // Running the main looper delivers the profile. After that, the settings button opens
        // SettingsActivity.
        idle();
        click(dashboard, R.id.btnSettings);
        SettingsActivity settings = follow(dashboard, SettingsActivity.class);
        assertEquals("ivan", ((TextView) settings.findViewById(R.id.tvUsername)).getText().toString());
        // The settings screen must host the referral fragment by default and show the same single
        // referral, judy.
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof YourReferalsFragment);
        assertEquals(List.of("judy"), rows(settings));

        RecyclerView.Adapter<?> left = ((RecyclerView) settings.findViewById(R.id.recycler_view)).getAdapter();
        // Removing the fragment directly, and then writing another referral, checks that the
        // fragment stops listening once it is removed, not only when its activity ends.
        settings.getSupportFragmentManager().beginTransaction()
                .remove(settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).commitNow();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        write("users/later", Map.of("username", "nina", "invitedBy", uid.substring(uid.length() - 6)));
        assertEquals(1, left.getItemCount());
    }
}
