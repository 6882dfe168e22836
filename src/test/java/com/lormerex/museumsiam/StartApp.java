package com.lormerex.museumsiam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormerex.museumsiam.Phone.Activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): launches HomeActivity as the launcher does, lets the web service
 * answer, prints what the screen shows and saves a screenshot under target/.
 * -Dstart.tablet=true runs it on a tablet screen; -Dstart.press=id,id,… then taps those views in
 * turn (in the open dialog, else on the screen in front), following the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        boolean tablet = Boolean.getBoolean("start.tablet");
        RuntimeEnvironment.setQualifiers(tablet ? "sw800dp-w800dp-h1280dp-port-mdpi" : "w360dp-h640dp-port-xhdpi");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        show(activity, tablet ? " (tablet)" : " (phone)");
        for (String name : System.getProperty("start.press", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View view = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                    ? dialog.findViewById(id) : activity.findViewById(id);
            view.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            show(activity, " after pressing " + name);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + (tablet ? "tablet" : "phone") + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }

    // Lets the web service answer, drawing the screen each step as a display would (views such as
    // the map load their image when first drawn), then prints the screen and its open dialog.
    private static void show(Activity activity, String how) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Canvas scratch = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(scratch);
            Thread.sleep(100);
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + how);
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.getId() == View.NO_ID ? "text" : view.getResources().getResourceEntryName(view.getId())) + ": "
                    + ((TextView) view).getText().toString().replace('\n', ' ')
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
