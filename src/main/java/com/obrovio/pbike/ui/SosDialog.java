/*
 * Activity shown with the SOS layout, offering two actions. Tapping the call area opens the phone
 * dialer prefilled with a fixed number. Tapping the guide area opens WebViewActivity with the
 * guide page id as an extra. Both areas share one click listener that dispatches by view id.
 */
package com.obrovio.pbike.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.obrovio.pbike.R;

public class SosDialog extends AppCompatActivity{

    View.OnClickListener mOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()){
                case R.id.layout_call:
                    callEmergency();
                    break;
                case R.id.layout_guide:
                    openGuide();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sos);

        initScreen();
    }

    private void initScreen(){

        // Set listeners
        View layoutCall = findViewById(R.id.layout_call);
        View layoutGuide = findViewById(R.id.layout_guide);

        layoutCall.setOnClickListener(mOnClick);
        layoutGuide.setOnClickListener(mOnClick);
    }

    private void callEmergency(){

        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialer with the number filled in; the user must still press
        // call, so no call permission is needed.
        intent.setData(Uri.parse("tel:112"));
        startActivity(intent);
    }

    private void openGuide(){

        Intent intent = new Intent(this, WebViewActivity.class);
        // The guide page is selected by putting PAGE_GUIDE under WebViewActivity's page id extra
        // key.
        intent.putExtra(WebViewActivity.EXTRA_PAGE_ID, WebViewActivity.PAGE_GUIDE);
        startActivity(intent);
    }
}
