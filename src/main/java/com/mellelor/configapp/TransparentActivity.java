/*
 * Entry point for VIEW intents that carry a uri. It checks the intent and reads the content once
 * to get a MIME type from AppUtils.getConfigMimeType. It then either forwards the uri with that
 * type to MainActivity2 or shows a failure toast, and finishes after either. A malformed intent
 * throws a RuntimeException instead.
 */
package com.mellelor.configapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

import logging.Logger;
import app.data.AppUtils;

public final class TransparentActivity extends AppCompatActivity {
    private void showToast(
        String message
    ) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void openWithViewer(
        Uri uri,
        String mimeType
    ) {
        // An explicit target, so only MainActivity2 receives the uri, whatever filters other apps
        // declare.
        Intent intent = new Intent(this, MainActivity2.class);

        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The value from getConfigMimeType is set as the intent type next to the uri. The read
        // grant lets MainActivity2 open the uri after this activity has finished.
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);
    }

    @Override
    protected void onCreate(
        Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent == null) {
            throw new RuntimeException("Incoming intent is null");
        }

        String action = intent.getAction();

        if (action == null) {
            throw new RuntimeException("Incoming intent action is null");
        } else if (!action.equals(Intent.ACTION_VIEW)) {
            throw new RuntimeException("Incoming intent action is not " + Intent.ACTION_VIEW);
        }

        Uri uri = intent.getData();

        if (uri == null) {
            throw new RuntimeException("Incoming intent Uri is null");
        }

        Logger.info(TransparentActivity.class.getSimpleName(), "Incoming intent uri: " + uri);

        // The stream is closed when the block ends, before MainActivity2 opens the uri itself; a
        // missing file surfaces here as FileNotFoundException, which is an IOException.
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            String mimeType = AppUtils.getConfigMimeType(stream, getResources());

            // A null from getConfigMimeType means the content isn't recognised, and the user sees a
            // toast.
            if (mimeType == null) {
                showToast(getString(R.string.config_open_fail));
                finish();
            } else {
                openWithViewer(uri, mimeType);
                finish();
            }
        } catch (IOException e) {
            Logger.error(TransparentActivity.class.getSimpleName(), "", e);
            showToast(getString(R.string.config_open_fail));
            finish();
        }
    }
}
