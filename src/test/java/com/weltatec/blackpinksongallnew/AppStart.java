/*
 * Runs the app on the JVM against a local audio server: a shell script is started as a child
 * process, and the test polls until local port 8765 accepts connections. It then launches the
 * launcher activity through Services, waits for its list to fill, prints each row and renders the
 * window to a PNG. The child process is destroyed in the finally block whether or not these steps
 * pass.
 */
package com.weltatec.blackpinksongallnew;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric from its launcher activity, with the audio server of stubs/
 * running, prints what the screen shows and writes target/screenshot.png. Run by name:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Process server = new ProcessBuilder("sh", "stubs/serve.sh").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // At most 100 polls 100 ms apart, about ten seconds; if the port never opens the loop
            // simply ends and the launch goes ahead.
            for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
            Services services = new Services();
            // A null intent makes Services use the package's launch intent and bind the audio
            // cache service first.
            Activity activity = services.launch(null).get();
            RecyclerView list = services.awaitTracks(activity);

            System.out.println("Screen: " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                        + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
            View screen = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size; createBitmap rejects a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.destroy();
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
