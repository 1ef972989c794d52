/*
 * Robolectric tests for CustomerServiceWebView: its WebView settings, how its WebViewClient routes
 * links and SSL errors, and the file-input flow behind its WebChromeClient. A file request goes
 * from onShowFileChooser to an explanation popup, then PermissionRequestActivity, then a camera or
 * picker intent, and finally onHandleActivityResult, which answers the page's ValueCallback. The
 * shared answers list records every answer in order, so its size shows how many times the page was
 * answered. setUp builds a fresh host and view for each test and clears FileProvider's static
 * cache, so a camera output URI is resolved against that test's files dir.
 */
package com.galravex.customerservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galravex.customerservice.view.CustomerServiceWebView;
import com.galravex.lib.util.ProxyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import xqx.xqx.xqx.xqx.PermissionRequestActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceWebViewTest {
    private Activity host;
    private CustomerServiceWebView view;
    /** What the page's file input received (null = nothing). */
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * Each call the view makes on the page's callback appends its argument, so answers.get(n) is
     * the (n+1)-th answer and a null entry is an answer with nothing chosen.
     */
    private final ValueCallback<Uri[]> page = answers::add;

    /** A page's file input: capture or not, and what it accepts. */
    public static final class Params extends WebChromeClient.FileChooserParams {
        final boolean capture;
        final String accept;

        public Params(boolean capture, String accept) {
            this.capture = capture;
            this.accept = accept;
        }

        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{accept}; }
        public boolean isCaptureEnabled() { return capture; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the host can start
        // activities and show popups.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CustomerServiceWebView(host);
        view.setMContext(host);
        host.setContentView(view);
        // FileProvider keeps each authority's roots for the process; each test has its own files dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private void choose(boolean capture, String accept) {
        // Calls the chrome client the view installed on itself, just as the page would when its
        // file input is tapped, with the shared page callback.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, page, new Params(capture, accept));
    }

    /** The system answers the helper's permission screen. */
    private void answerPermissions(String[] expected, boolean grant) {
        // The view's helper starts PermissionRequestActivity from the host; building that activity
        // from the recorded intent replays what the system would launch.
        Intent ask = shadowOf(host).getNextStartedActivity();
        PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The helper must ask for exactly these permissions and in this order, e.g. camera alone,
        // or read then write storage.
        assertArrayEquals(expected, request.requestedPermissions);
        // The grant goes to the application before the result is delivered, so any later
        // permission check the view makes sees it.
        if (grant) shadowOf(host.getApplication()).grantPermissions(expected);
        int[] results = new int[expected.length];
        // Every permission gets the same answer, so this drives only the all-granted and
        // all-denied cases.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, expected, results);
        // The permission screen has to finish itself once it gets the answer.
        assertTrue(screen.isFinishing());
    }

    private PopupWindow shownPop() {
        // Runs main-looper tasks due within 300 ms so a delayed popup show takes place; the result
        // is null when no popup was shown at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(host.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void pageOpensCustomerServiceLinksOutsideAndRefusesBadCertificates() {
        // JavaScript must be on, and mixed content is never allowed.
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(view).getWebViewClient();
        String image = "https://res.kf.service.example/im/customer/a.png";
        // A link under the res.kf host's /im/customer/ path is claimed (true) and handed out as
        // ACTION_VIEW with the same URL, while the chat page returns false and loads in the view.
        assertTrue(client.shouldOverrideUrlLoading(view, request(image)));
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(image, opened.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://kf.service.example/chat")));

        // A one-element array, so the anonymous handler can record that cancel() was called.
        boolean[] cancelled = {false};
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://kf.service.example/chat"));
        // An untrusted certificate must end in cancel(), never proceed().
        assertTrue(cancelled[0]);
    }

    @Test
    public void cameraRequestAsksThroughThePopupAndHandsBackThePhoto() throws Exception {
        // Capture is set and images are accepted without the camera permission, so the explanation
        // popup comes first.
        choose(true, "image/*");
        PopupWindow pop = shownPop();
        assertTrue(pop.isShowing());
        // The popup's title view is found by resource name through ProxyUtils.getControl, and it
        // must show the camera explanation text.
        assertEquals("相机权限使用说明", ((TextView) pop.getContentView()
                .findViewById(ProxyUtils.getControl(host, "tv_permission_title"))).getText().toString());

        answerPermissions(new String[]{Manifest.permission.CAMERA}, true);
        // Granting the permission dismisses the explanation popup before the camera starts.
        assertFalse(pop.isShowing());
        ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture is started for a result with the view's image request code, which
        // onHandleActivityResult later uses to recognise it.
        assertEquals(view.getIMAGE_REQUEST_CODE(), camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through a FileProvider content URI under this authority, backed by the
        // view's photo file.
        assertEquals("com.galravex.cloudphone.fileprovider", output.getAuthority());
        assertTrue(view.getPhotoFile().getName().endsWith(".jpg"));

        // Writes three bytes to the photo file, as a camera would have done before it returned.
        try (FileOutputStream out = new FileOutputStream(view.getPhotoFile())) {
            out.write(new byte[]{1, 2, 3});
        }
        // Data is null because the camera returns nothing itself and the photo is in the file it
        // was given.
        view.onHandleActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        // The page receives a file: URI of the photo's absolute path, not the content: URI given
        // to the camera, as its only answer.
        assertEquals(Uri.parse("file:" + view.getPhotoFile().getAbsolutePath()), answers.get(0)[0]);
    }

    @Test
    public void recordedVideoIsHandedBackWhenTheCameraIsAlreadyAllowed() throws Exception {
        // With the camera already granted there is no popup, and the capture starts at once.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose(true, "video/*");

        ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        assertTrue(view.getPhotoFile().getName().endsWith(".mp4"));
        // No explanation popup appears when the permission is already held.
        assertNull(shownPop());

        try (FileOutputStream out = new FileOutputStream(view.getPhotoFile())) {
            out.write(new byte[]{4, 5, 6});
        }
        view.onHandleActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(Uri.parse("file:" + view.getPhotoFile().getAbsolutePath()), answers.get(0)[0]);
    }

    @Test
    public void fileRequestOpensThePickerWhenStorageIsAllowedAndAnswersNothingWhenRefused() {
        // A file request without capture asks for read and then write storage.
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        choose(false, "image/*");
        PopupWindow pop = shownPop();
        assertTrue(pop.isShowing());
        // Refusing dismisses the popup and answers the page once with null, so the input gets an
        // answer even though nothing was picked.
        answerPermissions(storage, false);
        assertFalse(pop.isShowing());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // The second request asks again because the storage permissions were refused the first
        // time.
        choose(false, "image/*");
        answerPermissions(storage, true);
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker is a GET_CONTENT intent started with the view's file request code.
        assertEquals(view.getFILE_REQUEST_CODE(), picker.requestCode);
        // (a picked file goes through the WebView's own parser, which needs the device's WebView)
        view.onHandleActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        // A cancelled picker also answers with null, which makes it the second entry.
        assertNull(answers.get(1));
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a user gesture and no headers; only the URL changes
        // between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
