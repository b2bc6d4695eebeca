package com.melrizo.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.melrizo.player.crash.AppRecoverManager;

import core.PlayerController;

/** The player screen: starts the player's parts and stops them when it is finished. */
public class PlayerActivity extends Activity {
    private PlayerController playerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerController = App.fromActivity(this).playerController;
        startPlayer();
    }

    // A relaunch reaches the running screen here (singleTask) and starts the parts afresh.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startPlayer();
    }

    private void startPlayer() {
        playerController.start();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.screenBrightness = playerController.brightness.get();
        getWindow().setAttributes(attributes);
    }

    // The watchdog runs only while the player is not in front; coming back to the front ends it.
    @Override
    protected void onStart() {
        super.onStart();
        AppRecoverManager.cancelRecover(this);
    }

    @Override
    protected void onStop() {
        if (!isFinishing()) {
            AppRecoverManager.armRecover(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            playerController.stop();
        }
        super.onDestroy();
    }
}
