/*
 * Shows the deactivated-account screen, whose single button opens the login activity chosen by
 * Helper and then closes this screen.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import su.ynd.kate81.R;

/**
 * Opened from DeactivatedNotification: says the account is deactivated and offers to sign in again.
 */
public class DeactivatedActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deactivated);
        setHeaderTitle(R.string.account_deactivated);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DeactivatedActivity.this, Helper.getLoginActivity()));
                // Finishing here keeps Back on the login screen from returning to the deactivated
                // notice.
                finish();
            }
        });
    }
}
