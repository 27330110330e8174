/*
 * Runs a web page inside a WebView as the app's main screen. Shared preferences choose the splash
 * image, the screen orientation, the memory readout and which page variant loads. A background
 * thread fetches a remote version list and a changelog, then posts an update dialog to the UI
 * thread through the shared handler when the installed versionName differs. After the page first
 * finishes loading, a timed run of loading messages hides the splash layout and asks for storage
 * and camera permissions; refusal kills the process. Nested client classes send file choosers,
 * JavaScript dialogs, permission requests, outside links, load errors and downloads back through
 * this activity.
 */
package ge.foreach.photoshop;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The only activity shown: the back key first walks WebView history, then asks before exiting.
 */
public class Photoshop extends ActionBarActivity
{
    private WebView webView;
    private WebSettings webSettings;
    TextView DisplayInfo;
    TextView load;
    ImageButton settings;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the version-check thread run on the UI thread, where dialogs may be shown.
     */
    Handler handler = new Handler();
    int status;
    Thread Progress;
    private String version;
    /**
     * Filled by the version-check thread, one newline-prefixed line at a time, and appended to the
     * update dialog message.
     */
    private String changelog = "";
    public static String fname;
    private TextView versioncode;
    /**
     * Equals INPUT_FILE_REQUEST_CODE (both 1), so onActivityResult tells the two chooser paths
     * apart by SDK level, not by request code.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
       private ValueCallback<Uri> mUploadMessage;
    private String mCameraPhotoPath;
    private static int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Pending callback from onShowFileChooser; it gets one value (a URI array or null) in
     * onActivityResult and is then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
     private Uri mCapturedImageURI = null;
@Override
public void onActivityResult(int requestCode, int resultCode,Intent data){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
                Uri[] results = null;
                // A cancelled or failed result leaves results null, which the page treats as no
                // file chosen; a successful one gives a one-element array parsed from the intent's
                // data string.
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        if(mCameraPhotoPath != null){
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // Delivered even when results is null, so the page's file input is released;
                // clearing the field lets the next onShowFileChooser start fresh.
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                if (requestCode == FILECHOOSER_RESULTCODE &&
                        mUploadMessage != null) {

                    if (requestCode == FILECHOOSER_RESULTCODE &&
                            mUploadMessage != null) {
                        // On older releases a non-OK result gives null; otherwise the result is
                        // the intent's data, or mCapturedImageURI when the intent itself is null.
                        Uri result = null;
                        try{
                            if (resultCode != RESULT_OK) {
                                result = null;
                            } else {
                                result = data == null ? mCapturedImageURI : data.getData();
                            }
                        } catch(Exception e) {
                            // An exception is shown as a toast, and the null or partial result
                            // below is still delivered.
                            Toast.makeText(getApplicationContext(), "activity :" + e,
                                    Toast.LENGTH_LONG).show();
                        }
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
    protected void onCreate(final Bundle savedInstanceState)
    {
        ADRTLogCatReader.onContext(this, "com.aide.lts");
        super.onCreate(savedInstanceState);
        // Defaults from the config XML are written before any preference is read, so first
        // launches see them; false means they are applied only once and never overwrite the user's
        // choices.
        PreferenceManager.setDefaultValues(this, R.xml.config, false);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        try {
            // Read once and later compared with each line of the remote version file, as well as
            // shown in the version label; if the lookup fails the stack trace is printed and
            // version stays null.
            version = this.getPackageManager().getPackageInfo( this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        // The policy from permitAll stops StrictMode from flagging disk or network work on the
        // main thread.
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.photoshop);
        // The Splash preference names a public external storage directory; when that path exists
        // it is decoded into the splashleft view, otherwise the layout's own image stays.
        String splash = preferences.getString("Splash", "");
        File file = new File(Environment.getExternalStoragePublicDirectory(splash),"");

        if(file.exists()) {

            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            ImageView image = (ImageView) findViewById(R.id.splashleft);
            image.setImageBitmap(bitmap);
        }

        settings = (ImageButton) findViewById(R.id.settings);
        // Four values map to fixed orientations; any other value, including the empty default,
        // keeps the manifest's orientation.
        String Orientation = preferences.getString("Orientation", "");
        if (Orientation.equals("Landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (Orientation.equals("Portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (Orientation.equals("Landscape_Reverse")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        else if (Orientation.equals("Portrait_Reverse")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }

        load = (TextView) findViewById(R.id.LoadingText);
        versioncode = (TextView) findViewById(R.id.version);
        versioncode.setText("Version " + version);

        // Runs off the main thread because openStream blocks. Both streams open before any
        // reading, and the whole changelog is read before the version lines, so each dialog
        // carries the full log. A malformed URL or any IO failure is swallowed and no dialog
        // appears.
        new Thread(new Runnable() {
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(UrlVersion).openStream()));
                     BufferedReader log = new BufferedReader(new InputStreamReader(new URL(Urlog).openStream()))) {

                    String logUp;
                    while ((logUp = log.readLine()) != null) {
                        changelog += ("\n" + logUp);
                    }

                    String Line;
                    while ((Line = in.readLine()) != null) {
                        // Each remote line differing from versionName posts its own dialog; a file
                        // holding 2.1 and 2.2 against an installed 2.0 yields two dialogs.
                        if (!(Line.equals(version))) {
                            final String available = Line;
                            handler.post(new Runnable() {
                                public void run() {
                                    // The post may run after the user has left, and showing a
                                    // dialog on a finishing or destroyed activity fails, so it
                                    // returns early.
                                    if (isFinishing() || isDestroyed()) return;
                                    new AlertDialog.Builder(Photoshop.this)
                                        .setTitle("Version " + available + " available now")
                                        .setMessage("The PS Mobile is not the latest version, update it?" + "\n\n" +
                                                    " ChangeLog:" + changelog)
                                        .setCancelable(false).setPositiveButton("Github", new GithubClickListener())
                                        .setNeutralButton("Skip", null)
                                        .setNegativeButton("Google Play", new GooglePlayClickListener()).show();
                                }
                            });
                        }
                    }
                } catch (MalformedURLException MURL) {}
                catch (IOException IO) {}
            }
        }).start();

        // The key is read with the spelling Perfomance. When true, the Ram view shows one memory
        // snapshot taken at creation; otherwise it is hidden but keeps its space, since INVISIBLE
        // is used, not GONE.
        boolean performance = preferences.getBoolean("Perfomance", false);
        if (performance) {
            DisplayInfo = (TextView) findViewById(R.id.Ram);
            DisplayInfo.setText(getMemoryInfo());
        } else {
            DisplayInfo = (TextView) findViewById(R.id.Ram);
            DisplayInfo.setVisibility(View.INVISIBLE);
        }

        webView = (WebView) findViewById(R.id.webView);
        webSettings = webView.getSettings();
        // Script, DOM storage and databases are on, and zoom is off; with a wide viewport and
        // overview mode the page's own viewport decides its width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // File URLs may not read other files or cross-origin content, while content URI access
        // stays enabled.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowContentAccess(true);
        // Lets page media start playing without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               // On Lollipop and later an https page may not load http subresources.
               webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Cached resources are used even when stale, and the network only when nothing is cached,
        // which is why the error dialog speaks of a first-time download.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // App cache and database files live under the app's private files directory.
        webSettings.setAppCachePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
        webSettings.setDatabasePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");

        // Page script reaches this Export object as window.Android, through whatever methods
        // Export exposes to script.
        webView.addJavascriptInterface(new Export(getApplicationContext()), "Android");
        webView.setWebViewClient(new Client());
        webView.setInitialScale(0);
        // Makes the WebView draw the whole document rather than only the visible part, at a cost
        // in memory and speed.
        webView.enableSlowWholeDocumentDraw();
        settings.setOnClickListener(new SettingsClickListener());
        // JsChromeClient extends ChromeClient, so this one client handles both the file chooser
        // and the JavaScript dialogs.
        webView.setWebChromeClient(new JsChromeClient());

        boolean hardware = preferences.getBoolean("Hardware", false);
        if (hardware) {
        }

        // API 19 and later render the WebView on a hardware layer; earlier releases use a software
        // layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        // Automatic uses the isTablet resource (phone loads mobile.html, tablet loads
        // tablet.html). Mobile loads mobile.html; Tablet, TV and ChromeBook load tablet.html. Any
        // other value loads nothing, so onPageFinished never runs and the splash stays.
        String mode = preferences.getString("Mode", "");

        if (mode.equals("Automatic")) {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);

            if (!isTablet) {
                if (!isTablet)
                    webView.loadUrl("https://app-host.example/gaoding.com/mobile.html#%7B%22environment%22:%7B%22plugins%22:%5B%7B%22name%22:%22ChartMaker%22,%22url%22:%22https://app-host.example/gaoding.com/chart.html%22,%22width%22:400,%22height%22:440,%22icon%22:%22https://app-host.example/gaoding.com/icon.svg%22%7D%5D%7D%7D");
                else
                    webView.loadUrl("https://app-host.example/gaoding.com/tablet.html#%7B%22environment%22:%7B%22plugins%22:%5B%7B%22name%22:%22ChartMaker%22,%22url%22:%22https://app-host.example/gaoding.com/chart.html%22,%22width%22:400,%22height%22:440,%22icon%22:%22https://app-host.example/gaoding.com/icon.svg%22%7D%5D%7D%7D");
            } else {
                webView.loadUrl("https://app-host.example/gaoding.com/tablet.html#%7B%22environment%22:%7B%22plugins%22:%5B%7B%22name%22:%22ChartMaker%22,%22url%22:%22https://app-host.example/gaoding.com/chart.html%22,%22width%22:400,%22height%22:440,%22icon%22:%22https://app-host.example/gaoding.com/icon.svg%22%7D%5D%7D%7D");
            }
        }

        else if (mode.equals("Mobile"))
            webView.loadUrl("https://app-host.example/gaoding.com/mobile.html#%7B%22environment%22:%7B%22plugins%22:%5B%7B%22name%22:%22ChartMaker%22,%22url%22:%22https://app-host.example/gaoding.com/chart.html%22,%22width%22:400,%22height%22:440,%22icon%22:%22https://app-host.example/gaoding.com/icon.svg%22%7D%5D%7D%7D");
        else if (mode.equals("Tablet"))
            webView.loadUrl("https://app-host.example/gaoding.com/tablet.html#%7B%22environment%22:%7B%22plugins%22:%5B%7B%22name%22:%22ChartMaker%22,%22url%22:%22https://app-host.example/gaoding.com/chart.html%22,%22width%22:400,%22height%22:440,%22icon%22:%22https://app-host.example/gaoding.com/icon.svg%22%7D%5D%7D%7D");
        else if (mode.equals("TV"))
            webView.loadUrl("https://app-host.example/gaoding.com/tablet.html#%7B%22environment%22:%7B%22plugins%22:%5B%7B%22name%22:%22ChartMaker%22,%22url%22:%22https://app-host.example/gaoding.com/chart.html%22,%22width%22:400,%22height%22:440,%22icon%22:%22https://app-host.example/gaoding.com/icon.svg%22%7D%5D%7D%7D");
        else if (mode.equals("ChromeBook"))
            webView.loadUrl("https://app-host.example/gaoding.com/tablet.html#%7B%22environment%22:%7B%22plugins%22:%5B%7B%22name%22:%22ChartMaker%22,%22url%22:%22https://app-host.example/gaoding.com/chart.html%22,%22width%22:400,%22height%22:440,%22icon%22:%22https://app-host.example/gaoding.com/icon.svg%22%7D%5D%7D%7D");

        // loadUrl is asynchronous, so this listener is set before the page can start a download.
        webView.setDownloadListener(new DownloadHandler());
    }

    /**
     * The first two lines are system-wide figures from ActivityManager. The last three describe
     * this process's Java heap: its ceiling, the amount now reserved, and the unused part of that
     * reserve. All are in bytes, and each line ends in a newline.
     */
    private String getMemoryInfo()
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        Runtime rt = Runtime.getRuntime();
        return "Available Memory = " + mi.availMem
       + "\n" + "Total Memory = " + mi.totalMem
       + "\n" + "Runtime Max Memory = " + rt.maxMemory()
       + "\n" + "Runtime Total Memory = " + rt.totalMemory()
       + "\n" + "Runtime Free Memory = " + rt.freeMemory() + "\n";
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through page history while there is any; otherwise default key handling
        // applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Not a lifecycle callback: LoadingRunnable calls it once the splash is hidden. The
     * permissions library shows the rationale and settings dialogs with these titles and reports
     * back to PermissionCallback.
     */
    public void onFinish()
    {
        Permissions.check(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, "PS Mobile needs access to storage to be able write and read the project. Otherwise the Application will exit.", new Permissions.Options()
    .setRationaleDialogTitle("Developer")
    .setSettingsDialogTitle("Warning"), new PermissionCallback());
    }

    public void onBackPressed() {
        // Yes calls the superclass method, which skips this override and runs default back
        // handling; No just closes the dialog.
        new AlertDialog.Builder(Photoshop.this)
            .setMessage("Are you sure you want to exit?")
            .setCancelable(false).setPositiveButton("Yes", new ExitConfirmListener())
            .setNegativeButton("No", null).show();
    }

    class DownloadHandler implements DownloadListener {
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            // The download URL is turned into a string by Export.getBase64StringFromBlobUrl and
            // loaded into the page, then Export.ExportBox runs with this activity.
            webView.loadUrl(Export.getBase64StringFromBlobUrl(url));
            Export.ExportBox(Photoshop.this);
        }
    }

    public class ChromeClient extends WebChromeClient {

        public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
            // A callback still pending from an earlier chooser is answered with null first, so the
            // WebView is never left waiting on it.
            if(mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;
            Intent initialIntent = new Intent(Intent.ACTION_GET_CONTENT);
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            Intent[] intentArray;
            // The chooser lists the openable any-type picker, plus the plain GET_CONTENT intent as
            // an extra initial entry.
            if(initialIntent != null) {
                intentArray = new Intent[]{initialIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "PS Mobile");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Returning true tells the WebView that the app answers through filePathCallback,
            // which onActivityResult does.
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;
        }
    }


    public class Client extends WebViewClient {

        ProgressDialog progressDialog;
        /**
         * Set on the first onPageFinished, so the loading sequence runs once even when more pages
         * or frames finish later.
         */
        boolean loaded;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links with these three prefixes open in an outside app through ACTION_VIEW, and true
            // stops the WebView from loading them; all other URLs load in place.
            if (url.startsWith("https://m.imgur.com/") || url.startsWith("https://home-site.example/") || url.startsWith("https://www.translate-site.example/translate/")) {
                view.getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Swapping in a plain client first means later errors open no more dialogs, and later
            // link handling and onPageFinished no longer run this class's code.
            webView.setWebViewClient(new WebViewClient());
            AlertDialog.Builder Failed=new  AlertDialog.Builder(Photoshop.this);
            Failed.setTitle(" Download Resources Filed..."); 
            Failed.setMessage("PS Mobile need internet access to download the necessary resources (Only for the first time)."); 
            Failed.setPositiveButton("Exit", new ExitClickListener());
            Failed.setIcon(android.R.drawable.ic_dialog_info); 
            Failed.show(); 
        }

        class ExitClickListener implements DialogInterface.OnClickListener {
            /**
             * Exit closes the activity.
             */
            public void onClick(final DialogInterface dialog, final int which) {Photoshop.this.finish();
            }}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog == null) {
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            if (loaded) return;
            loaded = true;
            try
            {
                // Seven messages, each shown for about a second.
                String[] text = { "Loading...", "Reading Performance...",
                "Scanning Plug-ins... ",
                "Scanning Brushes...",
                "Reading Performance...",
                "Starting...",
                "Starting..."};
                // onPageFinished runs on the main thread, so this handler posts to the UI thread,
                // where the views are changed.
                Handler handler = new Handler();
                handler.post(new LoadingRunnable(text, handler));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Steps through the messages on a handler. The first run shows text[0] at once. Each run
         * shows text[i], increments i and reposts after 1000 ms; on the seventh run i reaches 7,
         * equal to the length, so after about six seconds the splash layout is removed and
         * onFinish runs.
         */
        class LoadingRunnable implements Runnable
        {
            private final String text[];
            private final Handler handler;
            int i;

            LoadingRunnable(final String[] text, final Handler handler)
            {
                this.text = text;
                this.handler = handler;
                i = 0;
            }

            public void run()
            {
                load.setText(text[i]);
                i++;
                if (i == text.length) {
                    // Clears any queued copy of this runnable before the sequence ends.
                    handler.removeCallbacks(this);
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.Layout);
                    layout.setVisibility(View.GONE);
                    onFinish();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }

    }

    class JsChromeClient extends ChromeClient {

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Only pages served over https from the exact host in the check get every resource
            // they ask for; any other origin is denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Uri origin = request.getOrigin();
                if ("https".equals(origin.getScheme()) && "app-host.example".equals(origin.getHost())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(view.getContext()).setMessage(message)
            .setCancelable(false).setNegativeButton("No", new JsCancelListener(result))
            .setPositiveButton("Yes", new JsConfirmListener(result))
            .create().show();
            return true;
        }

        class JsCancelListener implements DialogInterface.OnClickListener {
            private final JsResult result;

            JsCancelListener(JsResult result) {
                this.result = result;
            }

            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        }

        class JsConfirmListener implements DialogInterface.OnClickListener {
            private final JsResult result;

            JsConfirmListener(JsResult result) {
                this.result = result;
            }

            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            new AlertDialog.Builder(view.getContext()).setMessage(message)
            .setCancelable(false).setNegativeButton("No", new JsPromptCancelListener(result))
            .setPositiveButton("Yes", new JsPromptConfirmListener(result))
            .create().show();
            return true;
        }

        class JsPromptCancelListener implements DialogInterface.OnClickListener {
            private final JsPromptResult result;

            JsPromptCancelListener(JsPromptResult result) {
                this.result = result;
            }

            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        }

        class JsPromptConfirmListener implements DialogInterface.OnClickListener {
            private final JsPromptResult result;

            JsPromptConfirmListener(JsPromptResult result) {
                this.result = result;
            }

            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(view.getContext()).setMessage(message)
            .setPositiveButton("OK", new JsAlertOkListener(result))
            .create().show();
            result.confirm();
            return true;
        }

        class JsAlertOkListener implements DialogInterface.OnClickListener {
            private final JsResult result;

            JsAlertOkListener(JsResult result) {
                this.result = result;
            }

            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        }
    }

    class SettingsClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Opens the Config activity, which holds the preferences that onCreate reads.
            Intent intent = new Intent(Photoshop.this, Config.class);
            startActivity(intent);
        }
    }

    class GooglePlayClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Opens the store page, then default back handling, which skips the exit prompt.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googleplay)));
            Photoshop.super.onBackPressed();
        }
    }

    class GithubClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Opens the releases page, then default back handling, which skips the exit prompt.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(github)));
            Photoshop.super.onBackPressed();
        }
    }

    class PermissionCallback extends PermissionHandler {

        public void onGranted() {

        }

        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
            // Refusing any of the requested permissions ends the process at once, as the rationale
            // message warns.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    class ExitConfirmListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Uses the superclass method, because calling this class's onBackPressed would show
            // the prompt again.
            Photoshop.super.onBackPressed();
        }
    }

    /**
     * Each line of this remote file is compared with the installed versionName.
     */
    final String UrlVersion = "https://app-host.example/version.txt";
    /**
     * Its lines are appended to changelog for the update dialog.
     */
    final String Urlog = "https://app-host.example/log.txt";
    private String github = "https://github.com/example-user/example-repo/releases";
    private String googleplay = "https://play.google.com/store/apps/details?id=ge.foreach.photoshop";
}
