/*
 * Launches the app's main activity under Robolectric and checks its behaviour end to end. The Mode
 * and display preferences decide the page and the screen state. The tests also cover the update
 * check, settings, page downloads saved to storage, the file chooser, page dialogs, permission
 * grants, link handling, load errors, the loading screen and back navigation. Each test starts a
 * fresh activity, and setPreference must run before launch for a value to take effect. HTTPS reads
 * are answered from the served map, and readBy lets awaitUpdateCheck wait for the background check
 * before it drains the main looper.
 */
package ge.foreach.photoshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The shadow listed in Config replaces Environment for every test here, so public folders such as
 * Download resolve under the emulated external storage root.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PhotoshopTest.NamingEnvironment.class)
public class PhotoshopTest {

    /** Names a public folder under external storage, as a phone does, without making it. */
    @Implements(Environment.class)
    public static class NamingEnvironment extends ShadowEnvironment {
        /**
         * Only builds the path and never creates the folder, so code that writes there has to make
         * the folders itself; the export test then lists what ended up inside.
         */
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    /** What the stand-in update host serves, by path; nothing else answers. */
    static final Map<String, String> served = new HashMap<String, String>();
    /** The thread that last read a served file. */
    static volatile Thread readBy;

    /**
     * The JVM accepts one URL stream handler factory per process and throws an Error on a second
     * call, so it is installed once for the class rather than before each test.
     */
    @BeforeClass
    public static void standInForTheUpdateHost() {
        // Returning null for every protocol except https leaves those protocols to the default
        // handlers; only https reads go through the served map.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws FileNotFoundException {
                        // The lookup uses only the URL path, so host and query are ignored; a path
                        // missing from served fails the read like an absent file.
                        String text = served.get(url.getPath());
                        if (text == null) throw new FileNotFoundException(url.toString());
                        // Set only after a path is found, so a failed read never tells
                        // awaitUpdateCheck that the check has run.
                        readBy = Thread.currentThread();
                        return new ByteArrayInputStream(text.getBytes());
                    }
                };
            }
        });
    }

    /**
     * Only Boolean and String values are expected; any other type fails the String cast.
     */
    private static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the next launch in the same test already sees the value.
        editor.commit();
    }

    /**
     * Uses the package's launcher intent so the activity starts as it would from the home screen;
     * setup drives it through create, start and resume.
     */
    private static Photoshop launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ge.foreach.photoshop");
        return Robolectric.buildActivity(Photoshop.class, launch).setup().get();
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    /**
     * Idling the main looper after the click lets handlers that post work finish before the caller
     * asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launcherStartsAndLoadsTheMobileEditor() {
        Photoshop activity = launch();

        // Only the path segment and the trailing hash are checked, so the host can change without
        // breaking the test.
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().contains("/gaoding.com/mobile.html#"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(activity).getSettings().getMixedContentMode());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void modeChoosesThePage() {
        // Each pair is a Mode preference value and the page it must load; three of the four values
        // share the tablet page.
        String[][] pages = {{"Mobile", "mobile"}, {"Tablet", "tablet"}, {"TV", "tablet"}, {"ChromeBook", "tablet"}};
        for (String[] page : pages) {
            setPreference("Mode", page[0]);
            assertTrue(page[0], shadowOf(webView(launch())).getLastLoadedUrl().contains("/" + page[1] + ".html#"));
        }
        // With Mode set to Automatic, the page follows the device: a smallest width of 600dp must
        // select the tablet page.
        setPreference("Mode", "Automatic");
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertTrue(shadowOf(webView(launch())).getLastLoadedUrl().contains("/tablet.html#"));
    }

    @Test
    public void displayPreferencesApplyAtStart() throws Exception {
        // The two arrays are read in step by index, so each orientation name must stay at the same
        // position as its ActivityInfo constant.
        String[] orientations = {"Landscape", "Portrait", "Landscape_Reverse", "Portrait_Reverse"};
        int[] requested = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT};
        for (int i = 0; i < orientations.length; i++) {
            setPreference("Orientation", orientations[i]);
            assertEquals(orientations[i], requested[i], launch().getRequestedOrientation());
        }

        // The splash path points at a file that does not exist yet and Perfomance is unset, so the
        // memory label stays invisible and no splash image is drawn.
        setPreference("Splash", "Pictures/splash.png");
        Photoshop plain = launch();
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.Ram).getVisibility());
        assertNull(((ImageView) plain.findViewById(R.id.splashleft)).getDrawable());

        // The preference key keeps its spelling as it stands; turning it on, together with a real
        // image file at the splash path, makes the memory label and the bitmap appear.
        setPreference("Perfomance", true);
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        Files.write(new File(pictures, "splash.png").toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        Photoshop activity = launch();
        TextView ram = (TextView) activity.findViewById(R.id.Ram);
        assertEquals(View.VISIBLE, ram.getVisibility());
        assertTrue(ram.getText().toString().startsWith("Available Memory = "));
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.splashleft)).getDrawable()).getBitmap());
    }

    /** Waits for the update check's reads to end off the main thread, then runs what they posted. */
    private static void awaitUpdateCheck() throws InterruptedException {
        // Polls at most 500 times at 10 ms each, about five seconds, for the background read to
        // happen.
        for (int waited = 0; readBy == null && waited < 500; waited++) Thread.sleep(10);
        assertNotNull("the update host was never read", readBy);
        // Fails if the update host was read on the main thread, which would block the UI during
        // launch.
        assertNotSame(Looper.getMainLooper().getThread(), readBy);
        // Joining the reading thread makes sure every read and every post it made has finished
        // before the main looper is drained.
        readBy.join();
        // Cleared so the next call waits for a fresh read instead of returning at once.
        readBy = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateCheckOffersANewerVersion() throws InterruptedException {
        // A served version equal to the installed one must produce no dialog at all.
        served.put("/version.txt", "1.0\n");
        served.put("/log.txt", "");
        launch();
        awaitUpdateCheck();
        assertNull(latestDialog());

        served.put("/version.txt", "2.0\n");
        served.put("/log.txt", "Faster export\nNew brushes\n");
        Photoshop activity = launch();
        awaitUpdateCheck();
        // Emptied so later launches in other tests find no file and show no update dialog.
        served.clear();
        AlertDialog dialog = latestDialog();
        assertEquals("Version 2.0 available now", shadowOf(dialog).getTitle().toString());
        // The changelog lines are joined with newlines after the label, and the trailing newline
        // of the served text does not appear at the end.
        assertTrue(message(dialog).endsWith(" ChangeLog:\nFaster export\nNew brushes"));

        // The positive button must open the releases page in another app and finish the activity.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent github = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, github.getAction());
        assertEquals("https://github.com/example-user/example-repo/releases", github.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreShownSavedAndRelaunchTheApp() {
        Photoshop activity = launch();
        activity.findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Config.class.getName(), settings.getComponent().getClassName());

        Config config = Robolectric.buildActivity(Config.class, settings).setup().get();
        // The settings screen holds six preferences, and Mode shows Automatic when nothing has
        // been saved.
        assertEquals(6, config.getPreferenceScreen().getPreferenceCount());
        assertEquals("Automatic", ((android.preference.ListPreference) config.findPreference("Mode")).getValue());

        // Leaving the settings screen shows a confirmation, and accepting it relaunches the main
        // activity with the launcher category.
        config.onBackPressed();
        AlertDialog saved = latestDialog();
        assertEquals("Settings saved successfully.", message(saved));
        click(saved, DialogInterface.BUTTON_POSITIVE);
        Intent relaunch = shadowOf(config).getNextStartedActivity();
        assertEquals(Photoshop.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void pageDownloadsAreExportedUnderTheStorageFolder() throws Exception {
        WebView webView = webView(launch());
        // A blob URL cannot be fetched from outside the page, so the listener loads script that
        // reads the blob with XMLHttpRequest and hands it to the bridge.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://app-host.example/f1", "", "", "", 0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("xhr.open('GET', \"blob:https://app-host.example/f1\""));
        assertEquals("File exported successfully in Download/PS Mobile", message(latestDialog()));
        // Any URL not starting with blob only logs to the page console and saves nothing.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app-host.example/f.png", "", "", "", 0);
        assertEquals("javascript: console.log('It is not a Blob URL');", shadowOf(webView).getLastLoadedUrl());

        // The page reaches the export code through the object registered under the name Android.
        Export android = (Export) shadowOf(webView).getJavascriptInterface("Android");
        // Bytes starting with the PNG signature must land in the png folder; plain text has no
        // known signature and must land in raw.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13};
        android.getBase64FromBlobData(Base64.getEncoder().encodeToString(png));
        android.getBase64FromBlobData(Base64.getEncoder().encodeToString("plain text".getBytes()));
        android.getMimeType("image/png");

        // Each folder must hold exactly one file, whose bytes match the decoded input.
        File exports = new File(Environment.getExternalStorageDirectory(), "Download/PS Mobile");
        File[] pngs = new File(exports, "png").listFiles();
        assertEquals(1, pngs.length);
        assertArrayEquals(png, Files.readAllBytes(pngs[0].toPath()));
        File[] raws = new File(exports, "raw").listFiles();
        assertEquals(1, raws.length);
        assertArrayEquals("plain text".getBytes(), Files.readAllBytes(raws[0].toPath()));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        Photoshop activity = launch();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A one-slot array lets the lambda store the delivered value for the asserts.
        final Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;

        assertTrue(chrome.onShowFileChooser(webView, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // A successful pick hands the page an array holding only the chosen URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        chrome.onShowFileChooser(webView, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick must still call the callback, with null, so the page is not left
        // waiting.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void pageDialogsAnswerThePage() {
        WebView webView = webView(launch());
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The receiver counts every time a page dialog finishes with a result.
        final int[] confirmed = {0};
        JsResult.ResultReceiver receiver = result -> confirmed[0]++;

        chrome.onJsConfirm(webView, "", "Delete the layer?", new JsResult(receiver));
        assertEquals("Delete the layer?", message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, confirmed[0]);
        JsResult cancelled = new JsResult(receiver);
        chrome.onJsConfirm(webView, "", "Delete the layer?", cancelled);
        // The negative button must cancel the result rather than confirm it.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());

        chrome.onJsPrompt(webView, "", "Name?", "", new JsPromptResult(receiver));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, confirmed[0]);
        JsPromptResult prompt = new JsPromptResult(receiver);
        chrome.onJsPrompt(webView, "", "Name?", "", prompt);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(prompt).wasCancelled());

        chrome.onJsAlert(webView, "", "Saved", new JsResult(receiver));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // An alert also reports back to the page once OK is pressed, so the count rises above the
        // two earlier confirmations.
        assertTrue(confirmed[0] > 2);
    }

    @Test
    public void cameraAndMicrophoneRequestIsGrantedToTheEditorAlone() {
        // The same camera and microphone request comes from an https origin and an http one; the
        // slot written records which origin was granted.
        final String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        final String[][] granted = new String[2][];
        WebChromeClient chrome = shadowOf(webView(launch())).getWebChromeClient();
        for (final String origin : new String[]{"https://app-host.example/", "http://app-host.example/"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return asked; }
                public void grant(String[] resources) { granted[origin.startsWith("https") ? 0 : 1] = resources; }
                public void deny() { }
            });
        }
        // The https origin is granted exactly the resources it asked for, and the http one is
        // granted nothing.
        assertArrayEquals(asked, granted[0]);
        assertNull(granted[1]);
    }

    @Test
    public void outsideLinksLeaveTheApp() {
        Photoshop activity = launch();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true keeps an outside URL out of the WebView and opens it in another app
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.imgur.com/a/picture"));
        assertEquals("https://m.imgur.com/a/picture", shadowOf(activity).getNextStartedActivity().getDataString());
        // Pages on the app's own host return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app-host.example/gaoding.com/chart.html"));
    }

    @Test
    public void loadErrorOffersExit() {
        Photoshop activity = launch();
        WebView webView = webView(activity);
        // A failed load shows a dialog, and its positive button closes the activity.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "");
        AlertDialog failed = latestDialog();
        assertTrue(message(failed).startsWith("PS Mobile need internet access"));
        click(failed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingScreenGoesAndChecksPermissions() {
        // All three permissions are granted here, so the loading sequence runs to the end and the
        // process keeps running.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Photoshop activity = launch();
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        // Four seconds after the page finishes, the loading text has moved on; by seven seconds
        // the loading layout is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Scanning Brushes...", ((TextView) activity.findViewById(R.id.LoadingText)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, activity.findViewById(R.id.Layout).getVisibility());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // With the camera permission denied, the same seven seconds end with the app killing its
        // own process.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        webView = webView(launch());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void backGoesBackInThePageThenAsksToExit() {
        Photoshop activity = launch();
        WebView webView = webView(activity);
        // Two history entries make going back possible, so the first Back goes back in the page
        // instead of asking to exit.
        shadowOf(webView).pushEntryToHistory("https://app-host.example/gaoding.com/mobile.html");
        shadowOf(webView).pushEntryToHistory("https://app-host.example/gaoding.com/mobile.html#layers");
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // The next Back shows the exit prompt; No keeps the activity and Yes finishes it.
        pressBack(activity);
        AlertDialog exit = latestDialog();
        assertEquals("Are you sure you want to exit?", message(exit));
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        pressBack(activity);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Both key down and key up are sent, since Back handling can act on either, and then the
     * looper is idled so the dialog appears.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
