package com.pelsabex.autocheck;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * AlertDialogs.askYesNo waits for the user in a nested main loop, which Robolectric's main looper
 * cannot run (it hangs); here the user's answers come from the test, one per question asked.
 * Registered with AlertDialogs instrumented in robolectric.properties, so every test shares one
 * sandbox.
 */
@Implements(AlertDialogs.class)
public class ShadowAlertDialogs {
    public static final Deque<Boolean> answers = new ArrayDeque<>();
    public static final List<String> asked = new ArrayList<>();

    @Implementation
    public static boolean askYesNo(CharSequence message, Context context) {
        asked.add(message.toString());
        assertFalse("unexpected question: " + message, answers.isEmpty());
        return answers.poll();
    }

    @Resetter
    public static void reset() {
        answers.clear();
        asked.clear();
    }
}
