package com.melrizo.player;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start command, not part of the suite: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app.getMainLooper()).idle();
        System.out.println("START: " + app.getClass().getName() + " created, remote config active="
                + app.remoteConfig.isActive());
        for (File log : new File(app.getFilesDir(), "logs").listFiles()) {
            System.out.println("---- " + log.getName());
            System.out.print(new String(Files.readAllBytes(log.toPath())));
        }
    }
}
