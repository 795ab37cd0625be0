/*
 * Loads a page whose URL arrives as the "auth_key_url" intent extra into a WebView, then runs a
 * bundled script (the raw resource index) once, the first time the page reports full progress.
 * Downloads the page starts with a blob URL are answered by loading a JavaScript snippet that
 * reads the blob as a data URL and passes it to the "Android" bridge. The bridge decodes the
 * Base64 and writes an .xlsx file to Downloads, directly below Android Q and through
 * FileSaverByMediaStore from Q on. Page alerts appear as Material dialogs, and the toolbar's Info
 * item checks for and reloads missing libraries.
 */
package com.dalvino.genshingachaexporter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ExportActivity extends AppCompatActivity {
    /**
     * Set the first time progress reaches 100, so the chrome client runs the bundled script once
     * per activity instance; the toolbar Info action runs it again whatever this flag says.
     */
    boolean isScriptInjected = false;

    /**
     * Reads the stream in 100 KB chunks and decodes everything as UTF-8 once at the end, so
     * multi-byte characters split across chunks stay intact. try-with-resources closes the stream
     * on every path. On any failure it returns an alert snippet instead, so the caller still gets
     * code to evaluate and the error shows as a dialog through onJsAlert.
     */
    private String inputStreamToString(InputStream inputStream) {
        try (inputStream) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 100];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            return result.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "alert(\"加载出错\")";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);


        Intent intent = getIntent();
        String url = intent.getStringExtra("auth_key_url");
        Log.d("ExportActivity", "intent extra auth_key_url is " + url);
        // Without the extra there is nothing to load, so finish and return end onCreate before any
        // WebView setup.
        if (url == null) {
            Toast.makeText(this, "auth_key_url is null", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Read once here and shared by the toolbar listener and the chrome client.
        String jsCode = inputStreamToString(getResources().openRawResource(R.raw.index));

        Toolbar toolbar = findViewById(R.id.toolbarExportActivity);
        toolbar.setNavigationOnClickListener(view -> finish());
        toolbar.setOnMenuItemClickListener(item -> {
            WebView webView = findViewById(R.id.webview);
            String title = item.toString();
            // Matches the menu item by its string form, so any other item only returns true and
            // does nothing.
            if (title.equals("Info")) {
                // The check tests ExcelJS, then FileSaver, then window.gachaExport, and on each
                // click it reloads only the first one that is undefined; it reports success only
                // when all three exist.
                String checkScriptsJsCode = "function addjs(src) {\n" +
                        "    var head = document.querySelector(\"head\");\n" +
                        "    var script = document.createElement(\"script\");\n" +
                        "    script.src = src + \"\";\n" +
                        "    script.type = \"text/javascript\";\n" +
                        "    head.appendChild(script);\n" +
                        "}\n" +
                        "if (typeof ExcelJS === \"undefined\") {\n" +
                        "    alert(\"ExcelJS加载失败，尝试重新加载\");\n" +
                        "    addjs(\"https://lf6-cdn-tos.bytecdntp.com/cdn/expire-1-M/exceljs/4.2.1/exceljs.min.js\");\n" +
                        "} else if (typeof FileSaver === \"undefined\") {\n" +
                        "    alert(\"FileSaver加载失败，尝试重新加载\");\n" +
                        "    addjs(\"https://lf3-cdn-tos.bytecdntp.com/cdn/expire-1-M/FileSaver.js/2.0.5/FileSaver.min.js\");\n" +
                        "} else if (typeof window.gachaExport === \"undefined\") {\n" +
                        "    alert(\"脚本加载失败，尝试重新加载\");\n" +
                        "    addjs(\"https://ghproxy.com/https://raw.githubusercontent.com/example-dev/genshin-gacha-export-js/main/index.user.js\");\n" +
                        "} else {\n" +
                        "    alert(\"全部加载成功\");\n" +
                        "}";
                // Posted, so this javascript: load is queued and the evaluateJavascript call below
                // has already been issued when it runs.
                webView.post(() -> {
                    webView.loadUrl("javascript:" + checkScriptsJsCode);
                });
                webView.evaluateJavascript(jsCode, null);
            }
            return true;
        });

        final WebView mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(true);
        // JavaScript must be on for evaluateJavascript, javascript: URLs and the bridge to work.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Exposes the bridge as window.Android; the name must match the
        // Android.getBase64FromBlobData call in the snippet from getBase64StringFromBlobUrl. It
        // holds the application context, not the activity.
        mWebView.addJavascriptInterface(new JavaScriptInterface(getApplicationContext()), "Android");
        // A blob URL only resolves inside the page, so the page itself is told to fetch it and
        // hand the data back through the bridge.
        mWebView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            mWebView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(downloadUrl));
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new MaterialAlertDialogBuilder(ExportActivity.this)
                        .setTitle(message)
                        .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.confirm()
                        ).create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Inject the export script once, after the first full page load
                if (newProgress == 100 && !ExportActivity.this.isScriptInjected) {
                    ExportActivity.this.isScriptInjected = true;
                    // Runs at most once through this path because the flag is set first; later
                    // loads that also reach 100 do not run the script again.
                    mWebView.evaluateJavascript(jsCode, null);
                }
            }
        });

        // Loaded last so the settings, bridge and clients are in place before the first page load
        // starts.
        mWebView.loadUrl(url);
    }

    public static class JavaScriptInterface {
        private final Context context;

        public JavaScriptInterface(Context context){
            this.context = context;
        }

        /**
         * Any URL starting with "blob" is pasted into a single-quoted JavaScript string; the
         * snippet sends the FileReader data URL to getBase64FromBlobData only when the request
         * returns status 200.
         */
        public static String getBase64StringFromBlobUrl(String blobUrl) {
            if (blobUrl.startsWith("blob")) {
                return "javascript: var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '" + blobUrl + "', true);" +
                        "xhr.setRequestHeader('Content-type','aapplication/octet-stream');" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobFile = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobFile);" +
                        "        reader.onloadend = function() {" +
                        "            base64data = reader.result;" +
                        "            Android.getBase64FromBlobData(base64data);" +
                        "        }" +
                        "    }" +
                        "};" +
                        "xhr.send();";
            }
            // Non-blob downloads only get a console log, so nothing is saved for them.
            return "javascript: console.log('It is not a Blob URL');";
        }

        /**
         * The annotation is required for the page to call this method through the "Android"
         * interface.
         */
        @JavascriptInterface
        public void getBase64FromBlobData(String base64Data) {
            convertBase64StringToFileBytesAndStoreIt(base64Data);
        }

        private void convertBase64StringToFileBytesAndStoreIt(String base64Data) {
            // readAsDataURL prefixes the payload with a data URL header; replaceFirst removes it
            // for an octet-stream blob so only Base64 text reaches decode.
            final byte[] fileBytes = Base64.decode(base64Data.replaceFirst(
                    "^data:application/octet-stream;base64,", ""), Base64.DEFAULT);
            // The millisecond timestamp gives each export a distinct name.
            String fileName = "原神祈愿记录_" + System.currentTimeMillis() + ".xlsx";
            // Below Android 10 the file goes straight into the public Downloads path; from 10 on
            // it goes through MediaStore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                File file = new File(dirPath + File.separator + fileName);
                try {
                    // The mkdirs result is only logged; it is false when the folder already
                    // exists, so it is not treated as an error.
                    Log.d("mkdir", Boolean.toString(new File(dirPath).mkdirs()));
                } catch (Exception e) {
                    Log.d("mkdir", e.toString());
                }
                // The false argument means an existing file of the same name is overwritten, not
                // appended to.
                try (OutputStream output = new FileOutputStream(file, false)) {
                    output.write(fileBytes, 0, fileBytes.length);
                    output.flush();
                } catch (Exception e) {
                    // On a write failure the error is shown and return skips the success message.
                    Toast.makeText(context, "读写出错" + e.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                if(file.exists()){
                    Toast.makeText(context, "导出成功，文件已保存在：" + file.toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                String pathName = FileSaverByMediaStore.save(
                        fileName,
                        fileBytes,
                        "application/octet-stream",
                        context
                );
                // An empty path means save failed; save has already shown its own message for I/O
                // errors.
                if (!pathName.isEmpty()) {
                    Toast.makeText(context, "导出成功，文件已保存在内部存储："+pathName, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
