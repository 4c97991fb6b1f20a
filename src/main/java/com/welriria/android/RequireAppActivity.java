/*
 * Prompts the user to get a required app. The download button opens a link built from a fixed base
 * plus the gameCode extra, falling back to the store listing for the package in RALVITEC when no
 * activity can open that link. The remind-later text just closes the screen, and both actions
 * finish this activity.
 */
package com.welriria.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class RequireAppActivity extends AppCompatActivity {

    Button downloadBtn;
    private static final String DYNAMIC_LINK  = "https://app-link.example/";
    private static final String RALVITEC = "com.ralvitec.mobileapp";
    /**
     * Read from the launching intent's "gameCode" extra; it stays null when the intent carries no
     * extras.
     */
    private String gameCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.require_app_layout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            gameCode = extras.getString("gameCode");
        }
        bindLayoutView();
    }

    private void bindLayoutView()
    {
        downloadBtn = (Button) findViewById(R.id.downloadBtn);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // startActivity throws ActivityNotFoundException when no installed activity
                    // handles the link, which sends control to the store fallback.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DYNAMIC_LINK + gameCode)));
                    finish();
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ RALVITEC)));
                    finish();
                }

            }
        });

        final TextView mTextRemindLater= (TextView) findViewById(R.id.textRemindLater);
        mTextRemindLater.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

    }

}
