/*
 * Signs a user in with email and password through Firebase Authentication, then opens
 * DashboardActivity and closes itself. Handlers wired from the layout also open SignupActivity and
 * ForgotPasswordActivity.
 */
package com.alsarel.cloudminer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alsarel.cloudminer.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import es.dmoral.toasty.Toasty;

public class LoginActivity extends AppCompatActivity {
    EditText edtEmail, edtPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        edtEmail = findViewById(R.id.edt_email);
        edtPass = findViewById(R.id.edt_pass);

    }

    /**
     * Opens SignupActivity and keeps this screen underneath it, so Back from signup returns to
     * login.
     */
    public void sigup(View view) {
        startActivity(new Intent(this, SignupActivity.class));
    }

    /**
     * The spinner dialog is shown before validation and is dismissed on every path: at once for an
     * empty email or password, or when the sign-in task completes. Email is checked first, so when
     * both fields are empty only the email field shows an error.
     */
    public void login(View view) {
        String email = edtEmail.getText().toString().trim();
        String pass = edtPass.getText().toString().trim();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.custom_spin, null));
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        if (email.isEmpty()) {
            edtEmail.setError("Please provide email");
            edtEmail.requestFocus();
            alertDialog.dismiss();
        } else if (pass.isEmpty()) {
            edtPass.setError("Please provide password");
            edtPass.requestFocus();
            alertDialog.dismiss();
        } else {
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, pass)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            alertDialog.dismiss();
                            if (task.isSuccessful()) {
                                Toasty.success(LoginActivity.this, "success").show();
                                startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
                                // finish removes the login screen, so Back from the dashboard does
                                // not return here.
                                finish();
                            } else {
                                // Every failed task gets the same message, whatever the cause.
                                Toasty.error(LoginActivity.this, "Email or Password are invalid").show();
                            }
                        }
                    });
        }

    }

    public void forgotPasswordClicked(View view) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));

    }
}
