/*
 * Robolectric tests that drive the login, signup and password-reset screens through the Screens
 * helpers. They check what the user and the database see: field errors, toasts, the dialog state,
 * which activity starts or finishes, and the profile at users/<uid>. Each test takes a fresh
 * address from newEmail so accounts from other tests never collide. signUp leaves that account
 * signed in, and launcher yields the LoginActivity.
 */
package com.alsarel.cloudminer;

import static com.alsarel.cloudminer.Screens.click;
import static com.alsarel.cloudminer.Screens.follow;
import static com.alsarel.cloudminer.Screens.launcher;
import static com.alsarel.cloudminer.Screens.newEmail;
import static com.alsarel.cloudminer.Screens.open;
import static com.alsarel.cloudminer.Screens.read;
import static com.alsarel.cloudminer.Screens.signUp;
import static com.alsarel.cloudminer.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.alsarel.cloudminer.activity.DashboardActivity;
import com.alsarel.cloudminer.activity.ForgotPasswordActivity;
import com.alsarel.cloudminer.activity.LoginActivity;
import com.alsarel.cloudminer.activity.SignupActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The manifest's launch intent must resolve to LoginActivity, and its two fields must carry
     * the "Email" and "Password" hints.
     */
    @Test
    public void launcherOpensLoginScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = open(LoginActivity.class, intent);
        assertEquals("Email", ((EditText) login.findViewById(R.id.edt_email)).getHint());
        assertEquals("Password", ((EditText) login.findViewById(R.id.edt_pass)).getHint());
    }

    /**
     * The stored profile must hold the new uid, the inputs, the device's ANDROID_ID and the
     * "Basic" plan.
     */
    @Test
    public void signUpWritesProfileAndOpensDashboard() {
        String email = newEmail();
        signUp("alice", email, "");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> profile = (Map<?, ?>) read("users/" + uid);
        assertEquals(uid, profile.get("uid"));
        assertEquals("alice", profile.get("username"));
        assertEquals(email, profile.get("email"));
        assertEquals(Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID), profile.get("deviceId"));
        assertEquals("Basic", profile.get("hashPower"));
        // An empty invitation code is stored as "", not left out of the profile.
        assertEquals("", profile.get("invitedBy"));
    }

    /**
     * Each click fills one more field, so the errors must appear in the order username, email,
     * password. The complete form then reuses the first account's email, and Firebase must reject
     * it.
     */
    @Test
    public void signUpRejectsEmptyFieldsAndTakenEmail() {
        String email = newEmail();
        signUp("bob", email, "");
        String firstUid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        SignupActivity signup = open(SignupActivity.class, null);
        click(signup, R.id.btn_signup);
        assertEquals("Please provide username", ((EditText) signup.findViewById(R.id.edt_username)).getError());
        type(signup, R.id.edt_username, "bob2");
        click(signup, R.id.btn_signup);
        assertEquals("Please provide email", ((EditText) signup.findViewById(R.id.edt_email)).getError());
        type(signup, R.id.edt_email, email);
        click(signup, R.id.btn_signup);
        assertEquals("Please provide password", ((EditText) signup.findViewById(R.id.edt_pass)).getError());

        // "other1" differs from the first account's password, so the rejection can only come from
        // the email.
        type(signup, R.id.edt_pass, "other1");
        click(signup, R.id.btn_signup);
        assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());
        // No dashboard is started, the session still belongs to the first account, and its profile
        // is unchanged.
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertEquals(firstUid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("bob", ((Map<?, ?>) read("users/" + firstUid)).get("username"));
    }

    /**
     * "secret1" is the password signUp gave the account, so this login must succeed.
     */
    @Test
    public void signInOpensDashboardAndFinishesLogin() {
        String email = newEmail();
        signUp("carol", email, "");
        LoginActivity login = launcher();
        type(login, R.id.edt_email, email);
        type(login, R.id.edt_pass, "secret1");
        click(login, R.id.btn_login);
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        // The dialog must be closed once the result arrives, before the screen finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(login.isFinishing());
        follow(login, DashboardActivity.class);
    }

    /**
     * Both the local validation failures and the rejected credentials must leave the dialog closed
     * and the login screen open.
     */
    @Test
    public void signInErrorsCloseTheSpinner() {
        String email = newEmail();
        signUp("dave", email, "");
        LoginActivity login = launcher();
        click(login, R.id.btn_login);
        assertEquals("Please provide email", ((EditText) login.findViewById(R.id.edt_email)).getError());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(login, R.id.edt_email, email);
        click(login, R.id.btn_login);
        assertEquals("Please provide password", ((EditText) login.findViewById(R.id.edt_pass)).getError());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(login, R.id.edt_pass, "wrong-password");
        click(login, R.id.btn_login);
        // A wrong password must show this fixed message rather than the text Firebase gives.
        assertEquals("Email or Password are invalid", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * An address with a real account must get the confirmation toast and close the reset screen.
     */
    @Test
    public void resetPasswordSendsForKnownEmail() {
        String email = newEmail();
        signUp("erin", email, "");
        Activity reset = openReset();
        type(reset, R.id.emailTIL, email);
        click(reset, R.id.btn_reset);
        assertEquals("We have sent you mail to reset your password", ShadowToast.getTextOfLatestToast());
        assertTrue(reset.isFinishing());
    }

    /**
     * An empty field must be caught on the screen without closing it. An unknown address must
     * produce both failure toasts and no confirmation. showedToast searches every toast shown, not
     * only the latest.
     */
    @Test
    public void resetPasswordRejectsEmptyAndUnknownEmail() {
        Activity reset = openReset();
        click(reset, R.id.btn_reset);
        assertEquals("Please enter email", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());

        type(reset, R.id.emailTIL, "nobody@example.com");
        click(reset, R.id.btn_reset);
        assertTrue(ShadowToast.showedToast("Failed to send reset email"));
        assertTrue(ShadowToast.showedToast("Faild"));
        assertFalse(ShadowToast.showedToast("We have sent you mail to reset your password"));
    }

    /**
     * Reaches ForgotPasswordActivity as a user would, through the link on the login screen, and
     * returns the activity that link started.
     */
    private static Activity openReset() {
        LoginActivity login = launcher();
        click(login, R.id.tv_forgot_password);
        return follow(login, ForgotPasswordActivity.class);
    }
}
