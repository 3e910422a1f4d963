package com.pelsabex.autocheck;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.AutoCheckServer;

/**
 * The README's start command: starts the stand-in server, launches the manifest's launcher
 * activity under Robolectric, follows the screens it opens, prints the one shown and saves a PNG
 * of it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AutoCheckServer server = AutoCheckServer.start(0, null);
        System.out.println("Stand-in server: type 127.0.0.1:" + server.getPort() + " as the server address");
        Activity screen = new AppDriver().launch();
        File png = new File("target/screen.png");
        AppDriver.savePng(screen, png);
        System.out.println("Screen shown: " + screen.getClass().getName() + " (" + screen.getTitle() + "); picture: " + png.getAbsolutePath());
        server.stop();
    }
}
