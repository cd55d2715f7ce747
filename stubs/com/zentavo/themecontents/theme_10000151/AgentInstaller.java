package com.zentavo.themecontents.theme_10000151;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the theme agent app's installer, the activity of Theme's THEME_INTENT_ACTION. It
 * reads the theme through the "uri" extra and answers RESULT_OK when it read bytes, RESULT_CANCELED
 * when it read none.
 */
public class AgentInstaller extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long read = 0;
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("uri")))) {
            byte[] buffer = new byte[10240];
            for (int n; (n = in.read(buffer)) != -1; ) {
                read += n;
            }
        } catch (IOException e) {
            read = 0;
        }
        setResult(read > 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
