/*
 * Shows the policy layout, with a back button that runs the same handling as the system back key.
 */
package com.teltavel.modpixelmon;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class PolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(view -> super.onBackPressed());
    }
}
