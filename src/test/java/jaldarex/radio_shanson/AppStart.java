/*
 * Starts the app through Host, runs it for a number of seconds taken from the "seconds" system
 * property (8 by default), and then lays out the window at a fixed 480x800. It prints the text of
 * every visible, non-empty TextView in depth-first order and draws the decor view into a PNG under
 * target.
 */
package jaldarex.radio_shanson;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric on the stand-in server (not part of the test run):
 * mvn -B test -Dtest=AppStart -Dseconds=8. Prints the texts that the screen shows and writes
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        try (Host host = new Host()) {
            MainActivity activity = host.launch();
            // Integer.getInteger reads a JVM system property, so -Dseconds=8 gives 8000 ms, which
            // idle runs as 80 steps of 100 ms.
            host.idle(Integer.getInteger("seconds", 8) * 1000);
            View root = activity.getWindow().getDecorView();
            // The EXACTLY specs and the layout at 0,0 fix the view tree to 480x800, whatever size
            // it had before, so the bitmap below matches the tree that gets drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/app-start.png");
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with all of its children, so text inside a
        // hidden panel is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order and recursively, so texts print in tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
