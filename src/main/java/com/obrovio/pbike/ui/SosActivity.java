/*
 * Bare activity that only calls the superclass onCreate and sets no layout or views.
 */
package com.obrovio.pbike.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
