/*
 * Helpers that drive screens under Robolectric the way a user would: open an activity, type, tap,
 * then run the main looper so posted work and database callbacks land before the test looks.
 * signUp and signIn chain these from the launcher, with follow turning each started intent into a
 * running activity. write and read go straight to the in-memory database, and rows lays a
 * RecyclerView out so its bound rows can be read.
 */
package com.alsarel.cloudminer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.cloudminer.activity.DashboardActivity;
import com.alsarel.cloudminer.activity.LoginActivity;
import com.alsarel.cloudminer.activity.SignupActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drives the app's screens as a user does, from the launcher screen.
 */
final class Screens {
    /**
     * Shared by every test in the process, so each newEmail is unique and never meets an account
     * already held in memory.
     */
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    /**
     * The in-memory database posts listener calls to the main looper, so nothing a test writes is
     * visible until this runs.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before the looper
        // is drained.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the activity that {@code from} started last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the next
        // one. If nothing was started, the getComponent call below throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        // The same intent is passed on, so extras set by the starting activity reach the new one.
        return open(expected, intent);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String newEmail() {
        // Numbers grow by one per call, starting at 1.
        return "user" + ACCOUNTS.incrementAndGet() + "@example.com";
    }

    /** Signs a new account up from the launcher screen and returns the dashboard it opens. */
    static DashboardActivity signUp(String username, String email, String code) {
        LoginActivity login = launcher();
        click(login, R.id.btn_signup);
        Activity signup = follow(login, SignupActivity.class);
        type(signup, R.id.edt_username, username);
        type(signup, R.id.edt_email, email);
        // Every account gets the same password, so signIn can reuse it.
        type(signup, R.id.edt_pass, "secret1");
        // An empty code means the account has no inviter.
        type(signup, R.id.edt_invitation_code, code);
        click(signup, R.id.btn_signup);
        // Throws AssertionError if signup opened anything other than the dashboard, such as when a
        // validation error keeps the user on the form.
        return follow(signup, DashboardActivity.class);
    }

    /** Signs an account made by signUp in from the launcher screen and returns the dashboard. */
    static DashboardActivity signIn(String email) {
        // A fresh launcher is opened each time, independent of any screen the test already holds.
        LoginActivity login = launcher();
        type(login, R.id.edt_email, email);
        type(login, R.id.edt_pass, "secret1");
        click(login, R.id.btn_login);
        return follow(login, DashboardActivity.class);
    }

    static LoginActivity launcher() {
        return open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** The first line of each row the list shows. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Measuring and laying out at 1000 by 2000 px makes the RecyclerView bind its rows; before
        // layout it has no children. Only rows that fit in that height are read, so a long list
        // comes back cut short.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must contain a TextView with android.R.id.text1, or this throws.
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    static void write(String path, Object value) {
        // The returned task is ignored. The value is applied at once, and idle then delivers
        // listener calls.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    static Object read(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        // The listener first receives the current value posted to the main looper, so idle must
        // run before the value is taken. A missing path yields null.
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value.get();
    }
}
