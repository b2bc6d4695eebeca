package com.melrizo.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import core.PlayerController;

/** The player screen: starts the player's parts and stops them when it is finished. */
public class PlayerActivity extends Activity {
    private PlayerController playerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerController = App.fromActivity(this).playerController;
        playerController.start();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.screenBrightness = playerController.brightness.get();
        getWindow().setAttributes(attributes);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            playerController.stop();
        }
        super.onDestroy();
    }
}
