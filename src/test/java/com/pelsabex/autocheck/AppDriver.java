package com.pelsabex.autocheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the device for the tests: keeps the activity stack, starts the activities the app fires
 * and hands a finished activity's result back to the one that started it, as Android would.
 */
public final class AppDriver {
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();

    /**
     * Each test is a fresh start of the app's process: the app's own singletons, which the JVM
     * keeps between tests, start empty again.
     */
    public AppDriver() {
        try {
            Object current = session.AppSession.getInstance();
            Object fresh = session.AppSession.class.getDeclaredConstructor().newInstance();
            for (Field field : session.AppSession.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(current, field.get(fresh));
            }
            for (String[] singleton : new String[][] {{"database.AutoCheckDatabase", "instance"}, {"app.sync.RequestQueueProvider", "instance"}}) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            ShadowAlertDialogs.reset();
            // FileProvider keeps the folders it resolved (an earlier test's) in a static cache.
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity the manifest names as the launcher and runs the app until it settles. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        ResolveInfo info = context().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        push(main, -1);
        return settle();
    }

    /**
     * The device turns while that screen is in the stack: it is destroyed and made anew from its
     * saved state, in the stage it was in. Returns the new screen.
     */
    public Activity turn(Activity screen) {
        for (Screen entry : stack)
            if (entry.controller.get() == screen) return entry.controller.recreate().get();
        throw new AssertionError(screen + " is not open");
    }

    /** The screen on top. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** An activity of that type in the stack, or null. */
    public <A extends Activity> A find(Class<A> type) {
        for (Screen screen : stack)
            if (type.isInstance(screen.controller.get())) return type.cast(screen.controller.get());
        return null;
    }

    /**
     * The top screen starts the activity for that request code and gets its result back; with no
     * screen yet, it is the first one.
     */
    public Activity open(Intent intent, int requestCode) {
        if (top() == null) push(intent, requestCode);
        else top().startActivityForResult(intent, requestCode);
        return settle();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(new Screen(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, starts what the top screen started and closes what finished, until
     * nothing changes; returns the screen then on top. Intents for other apps and libraries'
     * activities (a browser, AppAuth's) are left queued for the test.
     */
    public Activity settle() {
        for (boolean changed = true; changed; ) {
            idle();
            changed = false;
            Activity top = top();
            if (top == null) break;
            ShadowActivity shadow = shadowOf(top);
            if (top.isFinishing()) {
                Screen done = stack.pop();
                done.controller.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.peek().controller;
                    below.restart();
                    if (done.requestCode >= 0)
                        shadowOf(below.get()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
                    below.resume();
                }
                changed = true;
            } else {
                ShadowActivity.IntentForResult next = shadow.peekNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() != null
                        && next.intent.getComponent().getClassName().startsWith(context().getPackageName() + ".")) {
                    shadow.getNextStartedActivityForResult();
                    push(next.intent, next.requestCode);
                    changed = true;
                }
            }
        }
        return top();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until the condition holds, as background work (sync) posts back. */
    public Activity waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            settle();
        }
        return settle();
    }

    public static void savePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
