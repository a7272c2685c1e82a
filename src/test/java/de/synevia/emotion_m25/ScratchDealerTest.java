package de.synevia.emotion_m25;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.time.Duration;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchDealerTest {
    @Test
    public void open() {
        Robolectric.buildActivity(M25MainActivity.class).setup();
        M25DealerActivity a = Robolectric.buildActivity(M25DealerActivity.class).create().start().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        System.out.println("finishing=" + a.isFinishing());
    }
}
