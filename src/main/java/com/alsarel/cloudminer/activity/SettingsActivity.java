/*
 * Puts the USERNAME extra from the launching intent into tvUsername and hosts a
 * YourReferalsFragment in fragment_container.
 */
package com.alsarel.cloudminer.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alsarel.cloudminer.R;
import com.alsarel.cloudminer.fragments.YourReferalsFragment;

/**
 * Shows the USERNAME it is given and the users who signed up with this user's code.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        TextView tvUsername = findViewById(R.id.tvUsername);
        tvUsername.setText(getIntent().getStringExtra("USERNAME"));
        // This runs on a fresh start only. After recreation the fragment manager already restores
        // the earlier fragment, and replacing it again would throw away that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new YourReferalsFragment())
                    .commit();
        }
    }
}
