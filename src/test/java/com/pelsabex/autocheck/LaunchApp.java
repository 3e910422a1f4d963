package com.pelsabex.autocheck;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric, follows
 * the screens it opens, prints the one shown and saves a PNG of it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Activity screen = new AppDriver().launch();
        File png = new File("target/screen.png");
        AppDriver.savePng(screen, png);
        System.out.println("Screen shown: " + screen.getClass().getName() + " (" + screen.getTitle() + "); picture: " + png.getAbsolutePath());
    }
}
