/*
 * Collects an email address and asks Firebase Authentication to send a password-reset mail to it,
 * showing a progress bar while the request runs.
 */
package com.alsarel.cloudminer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alsarel.cloudminer.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import es.dmoral.toasty.Toasty;

public class ForgotPasswordActivity extends AppCompatActivity {
    EditText emailTIL;
    ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        emailTIL=findViewById(R.id.emailTIL);
        progressBar=findViewById(R.id.progressBar);
    }

    public  void  resetButtonClicked(View view)
    {
        // Leading and trailing spaces are trimmed, and an empty entry stops here with an error
        // toast before any request is sent.
        String email=emailTIL.getText().toString().trim();
        if (email.isEmpty()){
            Toasty.error(this, "Please enter email").show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
               // The completion listener runs on both success and failure, so it hides the
               // progress bar and closes the screen in either case. A failed task shows its own
               // toast here, and the failure listener registered below also runs for it.
               if (task.isSuccessful())
               {
                   Toasty.success(ForgotPasswordActivity.this, "We have sent you mail to reset your password").show();

               }else {
                   Toasty.error(ForgotPasswordActivity.this, "Failed to send reset email").show();
               }
               progressBar.setVisibility(View.GONE);
               finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toasty.error(ForgotPasswordActivity.this, "Faild").show();
            }
        });

    }
}
