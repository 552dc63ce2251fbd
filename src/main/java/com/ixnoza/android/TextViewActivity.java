/*
 * Displays the string passed in the "text" intent extra in the editText view of the
 * activity_text_view layout; a missing extra gives null, which the TextView shows as empty text.
 */
package com.ixnoza.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class TextViewActivity  extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_view);

        TextView textView = findViewById(R.id.editText);

        Intent intent = getIntent();
        String text = intent.getStringExtra("text");
        textView.setText(text);

    }
}
