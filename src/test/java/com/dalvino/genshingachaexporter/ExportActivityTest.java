/*
 * Robolectric tests that drive ExportActivity through its WebView shadow. They check when the
 * bundled script is injected, how JavaScript alerts, blob downloads and the toolbar are handled,
 * and where the exported workbook is saved. Each test gets a fresh activity that was started with
 * URL as its "auth_key_url" extra.
 */
package com.dalvino.genshingachaexporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {
    private static final String URL = "https://example.org/log/index.html?authkey=k";

    /**
     * JUnit creates a new instance for each test method, so every test starts with its own
     * activity that has already been through setup().
     */
    private final ExportActivity activity = Robolectric.buildActivity(ExportActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class).putExtra("auth_key_url", URL)).setup().get();
    private final WebView webView = activity.findViewById(R.id.webview);
    private final ShadowWebView shadowWebView = shadowOf(webView);
    private final Toolbar toolbar = activity.findViewById(R.id.toolbarExportActivity);

    /**
     * The path is relative to the working directory, so these tests expect to be run from the
     * module root.
     */
    private static String script() throws Exception {
        return Files.readString(Paths.get("src/main/res/raw/index.js"));
    }

    /**
     * The script must be evaluated only when progress reaches 100. After "0" is evaluated by hand,
     * a second 100 must leave "0" as the last script, which shows the script is injected once and
     * not on every completed load.
     */
    @Test
    public void loadsTheUrlAndInjectsTheScriptOnceLoaded() throws Exception {
        assertEquals(URL, shadowWebView.getLastLoadedUrl());
        WebChromeClient client = shadowWebView.getWebChromeClient();
        client.onProgressChanged(webView, 60);
        assertNull(shadowWebView.getLastEvaluatedJavascript());
        client.onProgressChanged(webView, 100);
        assertEquals(script(), shadowWebView.getLastEvaluatedJavascript());

        webView.evaluateJavascript("0", null);
        client.onProgressChanged(webView, 100);
        assertEquals("0", shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void withoutUrlToastsAndFinishes() {
        ExportActivity started = Robolectric.buildActivity(ExportActivity.class).setup().get();
        assertEquals("auth_key_url is null", ShadowToast.getTextOfLatestToast());
        assertTrue(started.isFinishing());
    }

    /**
     * The menu action posts its work, so the main looper is idled before the test expects a
     * javascript: probe for window.gachaExport and a fresh injection of the script.
     */
    @Test
    public void infoChecksTheLibrariesAndInjectsAgain() throws Exception {
        toolbar.getMenu().performIdentifierAction(R.id.info, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowWebView.getLastLoadedUrl().matches("(?s)javascript:.*typeof window.gachaExport.*"));
        assertEquals(script(), shadowWebView.getLastEvaluatedJavascript());
    }

    /**
     * The lambda runs when the JsResult is completed, so the flag turns true only if the dialog's
     * OK button confirms the result. The alert message is expected as the dialog title.
     */
    @Test
    public void alertShowsADialogWhoseOkConfirms() {
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = true);
        assertTrue(shadowWebView.getWebChromeClient().onJsAlert(webView, URL, "authkey timeout", result));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("authkey timeout", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    /**
     * A blob URL cannot be fetched from Java, so the test expects a javascript: URL that quotes
     * the blob address and passes its data to Android.getBase64FromBlobData.
     */
    @Test
    public void blobDownloadIsReadBackThroughTheInterface() {
        shadowWebView.getDownloadListener().onDownloadStart("blob:https://example.org/1", "", "", "application/octet-stream", 9);
        assertTrue(shadowWebView.getLastLoadedUrl().matches(".*'blob:https://example.org/1'.*Android.getBase64FromBlobData.*"));
    }

    @Test
    public void savesTheWorkbookInDownloads() throws Exception {
        // A seeded generator gives the same 3000 bytes on every run, so a mismatch can be
        // reproduced.
        byte[] bytes = new byte[3000];
        new Random(1).nextBytes(bytes);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The test expects the save to open this first row of the downloads collection, so writes
        // to it are captured in `written`.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/downloads/1"), written);

        save(bytes);
        assertArrayEquals(bytes, written.toByteArray());
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        assertTrue(name.matches("原神祈愿记录_\\d+\\.xlsx"));
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("导出成功，文件已保存在内部存储：Download/" + name, ShadowToast.getTextOfLatestToast());

        // With SDK_INT set to 28, the save is expected to write a file straight into the public
        // Downloads directory. The finally block restores 35 even if the save throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            save(bytes);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Exactly one file is expected because the earlier MediaStore save wrote only through the
        // content resolver and not to this directory.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, files.length);
        assertEquals("导出成功，文件已保存在：" + files[0], ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes, Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void navigationFinishes() {
        // The toolbar's navigation icon is an ImageButton child, so clicking every ImageButton
        // triggers navigation.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Calls the "Android" interface with a data URL, as the page would after reading a blob.
     * NO_WRAP keeps the Base64 payload on one line.
     */
    private void save(byte[] bytes) {
        ((ExportActivity.JavaScriptInterface) shadowWebView.getJavascriptInterface("Android"))
                .getBase64FromBlobData("data:application/octet-stream;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
    }
}
