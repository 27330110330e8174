package ge.foreach.photoshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoshopTest {

    private static Photoshop launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ge.foreach.photoshop");
        return Robolectric.buildActivity(Photoshop.class, launch).setup().get();
    }

    @Test
    public void launcherStartsAndLoadsTheMobileEditor() {
        Photoshop activity = launch();

        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl().contains("/gaoding.com/mobile.html#"));
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }
}
