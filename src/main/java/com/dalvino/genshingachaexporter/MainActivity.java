/*
 * Lets the user type an address and starts ExportActivity with it as the "auth_key_url" extra when
 * the export button is pressed.
 */
package com.dalvino.genshingachaexporter;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        EditText authKeyUrl = findViewById(R.id.authKeyUrl);
        // The text is read when the button is clicked, not when the activity is created, so
        // whatever was typed last is sent.
        findViewById(R.id.buttonExport).setOnClickListener(view -> startActivity(
                new Intent(this, ExportActivity.class).putExtra("auth_key_url", authKeyUrl.getText().toString())));
    }
}
