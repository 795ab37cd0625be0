/*
 * Writes a byte array as a new entry in the shared Downloads collection through MediaStore and
 * returns its relative path, or "" on failure. It inserts a row carrying the relative path,
 * display name and MIME type, opens an output stream on the new URI and copies the bytes in.
 * RELATIVE_PATH and MediaStore.Downloads exist only from Android Q, the case ExportActivity uses
 * it for.
 */
package com.dalvino.genshingachaexporter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSaverByMediaStore {
    public static String save(String fileName, byte[] data, String mimeType, Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

        // insert returns null when the provider creates no row; the caller reads "" as failure.
        if (uri == null) {
            return "";
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            outputStream = contentResolver.openOutputStream(uri);
            // Up to 1024 bytes are written in one call; larger data is copied in 1024-byte chunks,
            // so 2500 bytes go out as 1024, 1024 and 452.
            if (data.length <= 1024) {
                outputStream.write(data);
            }
            else{
                inputStream = new ByteArrayInputStream(data);
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return "";
        } finally {
            // Flushing and closing happen here; an IOException at this point returns "" from
            // finally, which replaces any earlier result.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                return "";
            }
        }

        // The path is built from the inputs, not read back from the inserted row.
        return Environment.DIRECTORY_DOWNLOADS + File.separator + fileName;
    }
}
