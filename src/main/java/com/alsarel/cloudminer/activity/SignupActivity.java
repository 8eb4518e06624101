/*
 * Validates the signup form, creates a Firebase email/password account, and then opens
 * DashboardActivity and finishes. Account creation is asynchronous, so signup shows the
 * BaseActivity progress dialog first and hides it in the completion callback. A uid exists only
 * once creation succeeds, so the User profile (with ANDROID_ID as deviceId and "Basic" as the
 * plan) is written to users/<uid> only from inside that callback.
 */
package com.alsarel.cloudminer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.alsarel.cloudminer.BaseActivity;
import com.alsarel.cloudminer.R;
import com.alsarel.cloudminer.model.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import es.dmoral.toasty.Toasty;

/**
 * Creates an account and its users/<uid> profile on the "Basic" plan, then opens the dashboard.
 */
public class SignupActivity extends BaseActivity {
    /**
     * These are bound in onCreate, and signup reads them, so it must not run before onCreate.
     */
    EditText edtUsername, edtEmail, edtPass, edtInvitationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        edtUsername = findViewById(R.id.edt_username);
        edtEmail = findViewById(R.id.edt_email);
        edtPass = findViewById(R.id.edt_pass);
        edtInvitationCode = findViewById(R.id.edt_invitation_code);
    }

    /**
     * The button handler. Inputs are trimmed first, so a password of only spaces counts as empty.
     * Fields are checked as username, then email, then password; the first empty one gets the
     * error and focus, and the method returns before any network call. The invitation code may be
     * empty and is stored as "".
     */
    public void signup(View view) {
        String username = edtUsername.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String pass = edtPass.getText().toString().trim();
        String invitedBy = edtInvitationCode.getText().toString().trim();
        if (username.isEmpty()) {
            edtUsername.setError("Please provide username");
            edtUsername.requestFocus();
            return;
        }
        if (email.isEmpty()) {
            edtEmail.setError("Please provide email");
            edtEmail.requestFocus();
            return;
        }
        if (pass.isEmpty()) {
            edtPass.setError("Please provide password");
            edtPass.requestFocus();
            return;
        }
        showProgressDialog();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, pass)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Hiding first closes the dialog on both the failure and the success path.
                        hideProgressDialog();
                        if (!task.isSuccessful()) {
                            // The Firebase message is shown unchanged, for example the in-use text
                            // AccountsTest expects. Nothing is written and this screen stays open.
                            Toasty.error(SignupActivity.this, task.getException().getMessage()).show();
                            return;
                        }
                        // A successful createUserWithEmailAndPassword signs the new account in, so
                        // the current user here is the account just made.
                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        User user = new User(uid, username, email, deviceId, "Basic", invitedBy);
                        // The write is not awaited: the dashboard starts at once while setValue
                        // completes in the background.
                        FirebaseDatabase.getInstance().getReference("users").child(uid).setValue(user);
                        startActivity(new Intent(SignupActivity.this, DashboardActivity.class));
                        finish();
                    }
                });
    }
}
