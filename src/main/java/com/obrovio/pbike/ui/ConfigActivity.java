/*
 * Shows the configuration layout with an action bar titled from config_title, and holds no other
 * logic.
 */
package com.obrovio.pbike.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obrovio.pbike.R;
import com.obrovio.pbike.helper.UIHelper;

public class ConfigActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_configuration);

        UIHelper.setActionBar(this, R.string.config_title);
    }
}
