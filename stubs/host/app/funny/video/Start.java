/*
 * The app's start here, with Robolectric as its host: starts the feed stub, creates the manifest's Picasso
 * provider, launches MainActivity with the id given (-Did=, 1 by default), starts the activity that it asked
 * for, waits for the feed, prints what the player shows page by page and saves the first page's screen to
 * target/screen.png. Not a test: run it with mvn test -Dtest=Start -Did=1
 */
package app.funny.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.squareup.picasso.PicassoProvider;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Runs the main looper and the clock, as a device would, until done holds (5 s at most). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static PlayerActivity launch(String id) throws Exception {
        FeedServer.start();
        PlayerActivity.vidView = null;
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("id", id)).setup().get();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager2 pager = player.findViewById(R.id.viewPagerVideos);
        idleUntil(() -> pager.getAdapter() != null && PlayerActivity.vidView != null);
        return player;
    }

    @Test
    public void start() throws Exception {
        PlayerActivity player = launch(System.getProperty("id", "1"));
        ViewPager2 pager = player.findViewById(R.id.viewPagerVideos);
        for (int page = 0; page < pager.getAdapter().getItemCount(); page++) {
            pager.setCurrentItem(page, false);
            idleUntil(() -> false);
            System.out.println("page " + page + ": " + text(player, R.id.txtTitle) + " | " + text(player, R.id.txtDesc)
                    + " | video " + MainActivity.vID + " " + MainActivity.vUrl);
            if (page == 0) save(player.getWindow().getDecorView());
        }
    }

    static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static void save(View root) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
    }
}
