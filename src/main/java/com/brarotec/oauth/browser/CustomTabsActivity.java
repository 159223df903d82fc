/*
 * A trampoline activity that launches the wrapped auth intent once and finishes when the user
 * returns to it. createStartIntent stores the auth intent as an extra, onCreate reads it from
 * saved state or from those extras, and onResume starts it on the first resume and finishes on the
 * next. onDestroy reports the close through CustomTabs.onClose. authStarted is saved with the
 * instance state, so a recreated activity finishes instead of launching the intent again.
 */
package com.brarotec.oauth.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CustomTabsActivity extends Activity {
    private static final String TAG = "CustomTabsActivity";
    private static final String KEY_AUTH_INTENT = "authIntent";
    private static final String KEY_AUTH_STARTED = "authStarted";

    /**
     * Stays false until the auth intent has started; the next resume after that ends the activity.
     */
    private boolean authStarted = false;
    private Intent authIntent = null;

    public static Intent createStartIntent(Context context, Intent authIntent) {
        Intent startIntent = new Intent(context, CustomTabsActivity.class);
        startIntent.putExtra(KEY_AUTH_INTENT, authIntent);
        return startIntent;
    }

    /**
     * A missing bundle or a missing auth intent finishes the activity at once, and onDestroy still
     * reports the close.
     */
    private void extractState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            finish();
            return;
        }

        authIntent = savedInstanceState.getParcelable(KEY_AUTH_INTENT);
        if (authIntent == null) {
            Log.i(TAG, "Unable to extract auth intent");
            finish();
            return;
        }

        authStarted = savedInstanceState.getBoolean(KEY_AUTH_STARTED, false);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch has no saved state, so the start-intent extras serve as the bundle;
        // authStarted is absent there and reads as false.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        extractState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CustomTabs.onClose();
    }

    /**
     * The first resume launches the auth intent and returns. A later resume means the user came
     * back, so the activity finishes. If no activity handles the intent, it finishes immediately.
     * A null authIntent returns early because extractState has already called finish.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!authStarted) {
            if (authIntent == null) {
                return;
            }

            try {
                startActivity(authIntent);
                authStarted = true;
                return;
            } catch(ActivityNotFoundException e) {
                Log.i(TAG, "Activity not found for auth intent");
            }
        }

        finish();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_AUTH_STARTED, authStarted);
        outState.putParcelable(KEY_AUTH_INTENT, authIntent);
    }
}
