package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistub.ApiServer;
import com.bravedex.lyrix.Lyrix;
import hoststub.AndroidKeyStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The app's start: does the host's part (the API stand-in on this machine, the device keystore),
 * launches Lyrix, then saves the screen on top as a PNG and prints its texts.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port.
        ApiServer server = ApiServer.start(0);
        System.setProperty("lyrix.api", server.baseUrl());
        System.setProperty("lyrix.upload", server.uploadPrefix());
        // Registered before the launch, so the app's first keystore use finds the provider.
        AndroidKeyStoreProvider.register();
        // A device draws frames as time passes: the spinning loaders would otherwise never let the
        // looper go idle.
        ShadowChoreographer.setPaused(true);
        Activity top = Robolectric.buildActivity(Lyrix.class).setup().get();
        // 30 rounds of 100 ms: the sleep lets background threads finish, and idleFor moves the
        // main looper clock by the same amount.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric hands the started activities back newest first; the device starts them in order.
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // Intents with no component cannot be built as activities and are skipped.
                // Inserting at 0 restores start order.
                if (next.getComponent() != null) started.add(0, next);
            }
            for (Intent next : started) {
                // Each started activity in turn becomes top, so the last one started ends on top.
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }
        View root = top.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/lyrix-start.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value does not matter.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen on top: " + top.getClass().getSimpleName() + ", saved to " + png);
        printTexts(root);
        server.stop();
    }

    private static void printTexts(View v) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
