/*
 * Installs the theme bundled as a raw resource into a separate theme agent app. On create it looks
 * up the agent package: if it is missing it offers a download, if its version code is below 20 it
 * offers an update, and otherwise it asks where to store the theme. Confirming storage starts
 * ThemeDownloadThread, which inserts an empty row into the agent's provider, copies the raw theme
 * into that row's stream and starts the agent's install action for a result. onActivityResult
 * turns the result code into a toast and finishes in every branch. The storage flags that
 * changedRadioButton sets while the dialog is built are read afterwards by onPrepareDialog.
 */
package com.zentavo.themecontents.theme_10000151;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Zentavo Theme Install Activity
 *
 */
public class Theme extends Activity {
    
    /**
     * The agent's package name serves both for the version lookup in onCreate and for the store
     * details link in downloadZentaVo.
     */
    private static final String THEME_AGENT_PKG = "com.skt.sptagentgl";
    private static final int MARKET_DETAIL_ANDROID = 1;
    private static final int MARKET_DETAIL_AU = 2;
    private static final int MARKET_DETAIL_TSTORE = 3;
    private static final int MARKET_DETAIL_JSTORE = 4;
    private static final String THEME_ID = "10000151";
    /**
     * Qualified with the class name because MARKET_ANDROID is declared further down; a simple name
     * here would be an illegal forward reference. The value decides which store branch
     * downloadZentaVo takes and is also sent to the agent as the "market" extra.
     */
    private static final int MARKET = Theme.MARKET_ANDROID;
    private static final int MARKET_DETAIL_TYPE = MARKET_DETAIL_ANDROID;
    private static final String THEME_VERSION = "1.0";
    
    private static final int MARKET_ANDROID = 1;
    private static final int MARKET_TELECOM = 2;
    private static final int MARKET_LOCAL = 3;
    
    /**
     * These ids go to showDialog, and the activity routes them to onCreateDialog and
     * onPrepareDialog.
     */
    private final int DIALOG_SELECT_STORAGE = 1;
    private final int DIALOG_DOWNLOAD_ZENTAVO = 2;
    private final int DIALOG_UPDATE_ZENTAVO = 3;
    
    /**
     * These values are sent to the agent as the "themestorage" extra.
     */
    private final int THEME_STORAGE_INTERNAL = 1;
    private final int THEME_STORAGE_EXTERNAL = 2;
    
    /**
     * Set to true by changedRadioButton when that storage lacks the estimated space or, for
     * external, when it is not usable. They are public state that onPrepareDialog reads each time
     * the storage dialog is shown.
     */
    public boolean internal_flag = false;
    public boolean external_flag = false;
    
    /**
     * The install activity reports through these result codes. -1 is the same value as
     * Activity.RESULT_OK. 0 is the same as RESULT_CANCELED, so backing out of the agent is also
     * reported as a failure.
     */
    private static final int THEME_INSTALL_SUCCESS = -1;
    private static final int THEME_INSTALL_FAIL = 0;
    private static final int THEME_INSTALL_NOT_SUPPORT_DEVICE = 1;
    private static final String THEME_INTENT_ACTION = "com.skt.sptagentgl.ThemeInstaller.INSTALL";
    /**
     * Each install inserts a new row under this URI and writes the theme bytes to the URI that the
     * insert returns.
     */
    private static final String THEME_PROVIDER_URI = "content://com.skt.sptagentgl.ThemeProvider/themes";
    private static final String TSTORE_URL = "http://m.tstore.co.kr";
    
    /**
     * Created only when the agent passes the version check. That is why every use checks it for
     * null, and why it can still be null in onDestroy and onActivityResult.
     */
    private ProgressDialog mProgress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        try {
            // Zentavo IS BASE_VERSION check
            PackageInfo pi = getPackageManager().getPackageInfo(THEME_AGENT_PKG, 0);
            // getPackageInfo throws NameNotFoundException when the agent is not installed, and the
            // catch below turns that into the download prompt. An installed agent with version
            // code 19 or lower gets the update prompt instead.
            if (pi.versionCode < 20) {
                showDialog(DIALOG_UPDATE_ZENTAVO);
            } else {
                mProgress = new ProgressDialog(this);
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.setMessage(getString(R.string.install_progress_message));
                // Returning true consumes only the MENU key. Back and other keys pass through to
                // the dialog's default handling.
                mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Block hard key
                        return keyCode == KeyEvent.KEYCODE_MENU;
                    }
                });
                
                // Show dialog
                showDialog(DIALOG_SELECT_STORAGE);
            }
        } catch (Exception e) {
            // Every exception lands here, not just a missing package, so any failure during setup
            // ends in the download prompt.
            showDialog(DIALOG_DOWNLOAD_ZENTAVO);
        }
    }

    
    @Override
    public void onDestroy() {
        // Dismissing a progress dialog that is still showing before the activity goes away keeps
        // its window from leaking.
        if (mProgress != null) {
            mProgress.dismiss();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mProgress != null) {
            mProgress.dismiss();
        }
        
        // The agent's result decides the toast, and every outcome closes this activity. There is
        // no retry path.
        if (resultCode == THEME_INSTALL_SUCCESS) {
            Toast.makeText(this, getString(R.string.themepackage_progress_message), Toast.LENGTH_LONG).show();
            finish();
        } else if (resultCode == THEME_INSTALL_NOT_SUPPORT_DEVICE) {
            Toast.makeText(this, getString(R.string.toast_install_not_support_device), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The failure toast is built from three strings: the theme label, the theme name in
            // parentheses, then the failure text.
            Toast.makeText(
                    this,
                    getString(R.string.theme) + "(" + getString(R.string.theme_name) + ")"
                            + getString(R.string.toast_install_fail), Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_SELECT_STORAGE:
            // Runs on every show of the storage dialog, after onCreateDialog has run
            // changedRadioButton. When both flags are set, neither storage has room, so the
            // positive button is disabled along with the out-of-memory toast.
            if (internal_flag && external_flag) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON1).setEnabled(false);
                Toast.makeText(this, getString(R.string.toast_out_of_memory), Toast.LENGTH_LONG).show();
            }
            break;
        }
        // The flags are checked before this call, so they must already be set by the time the
        // dialog is first shown.
        super.onPrepareDialog(id, dialog);
    }

    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_SELECT_STORAGE:
            // The storage dialog is built once per id. Free space labels and button states are
            // worked out at this point and not refreshed when the dialog is shown again.
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // storage internal or external
            final View v = mInflater.inflate(R.layout.storage_select_dialog, null);

            final RadioGroup rg = (RadioGroup) v.findViewById(R.id.theme_storage_radiogroup);

            // internal
            final RadioButton internal = (RadioButton) v.findViewById(R.id.theme_storage_internal);
            internal.setText(getString(R.string.theme_storage_internal));

            TextView tv_internal = (TextView) v.findViewById(R.id.theme_storage_internal_text);
            // Each label shows the residual-memory caption with the currently free bytes,
            // formatted by Theme_Utils, below it in parentheses.
            tv_internal.setText(getString(R.string.theme_storage_residual_memory) + "\n("
                    + Theme_Utils.formatSize(Theme_Utils.getAvailableInternalMemorySize()) + ")");

            // external
            final RadioButton external = (RadioButton) v.findViewById(R.id.theme_storage_external);
            external.setText(getString(R.string.theme_storage_external));

            TextView tv_external = (TextView) v.findViewById(R.id.theme_storage_external_text);
            tv_external.setText(getString(R.string.theme_storage_residual_memory) + "\n("
                    + Theme_Utils.formatSize(Theme_Utils.getAvailableExternalMemorySize()) + ")");

            // setting button
            changedRadioButton(internal, external);

            // changedRadioButton has already run above, so the radio buttons are enabled, disabled
            // or checked, and the flags are set, before this dialog exists.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.theme_storage_title)
                    .setView(v)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The spinner is shown before the thread starts and is dismissed
                            // either by the thread's error paths or in onActivityResult.
                            mProgress.show();
                            ThemeDownloadThread tdt = new ThemeDownloadThread(getApplicationContext());
                            // If no radio button is checked, the id matches neither case and the
                            // thread keeps its default of external storage.
                            switch (rg.getCheckedRadioButtonId()) {
                            case R.id.theme_storage_internal:
                                tdt.setStorageType(THEME_STORAGE_INTERNAL);
                                break;
                            case R.id.theme_storage_external:
                                tdt.setStorageType(THEME_STORAGE_EXTERNAL);
                                break;
                            }
                            // The copy and the install request run off the UI thread. This click
                            // handler returns right away.
                            tdt.start();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // User clicked cancel: close the activity
                                    finish();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // User clicked Back: close the activity
                            finish();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Block hard key
                            return keyCode == KeyEvent.KEYCODE_MENU;
                        }
                    }).create();
            break;
        case DIALOG_DOWNLOAD_ZENTAVO:
            dialog = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.zentavo_progress_message))
            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                // Both prompts send the user to a store page for the agent and then close this
                // activity. The install is not resumed afterwards.
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* Zentavo download */
                    downloadZentaVo(MARKET);
                    finish();
                }
            })
            .setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked cancel: close the activity
                            finish();
                        }
                    })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // User clicked Back: close the activity
                    finish();
                }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Block hard key
                    return keyCode == KeyEvent.KEYCODE_MENU;
                }
            })
            .create();
            break;
        case DIALOG_UPDATE_ZENTAVO:
            dialog = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.zentavo_update_message))
            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* Zentavo update */
                    downloadZentaVo(MARKET);
                    finish();
                }
            })
            .setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked cancel: close the activity
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // User clicked Back: close the activity
                            finish();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Block hard key
                            return keyCode == KeyEvent.KEYCODE_MENU;
                        }
                    })
                    .create();
            break;
        default:
            // Ids not handled here fall back to the framework's default.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }
    

    public void downloadZentaVo(int market) {
        // The telecom value shares the platform market branch. The two calls in this class pass
        // MARKET, which is MARKET_ANDROID.
        switch(market) {
        case MARKET_ANDROID:
        case MARKET_TELECOM:
            Uri uri = Uri.parse("market://details?id="+THEME_AGENT_PKG);
            Intent androidMarket  = new Intent(Intent.ACTION_VIEW, uri);
            androidMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(androidMarket);
            break;
        case MARKET_LOCAL:
            PackageManager pm = getPackageManager();
            // For the local case, a store app is launched by package name. If that app is not
            // installed, the method opens the store's web address instead and returns.
            if (pm == null) return;
            Intent tstoreMarket = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
            if (tstoreMarket == null) {
                Intent tstoreWeb = new Intent (Intent.ACTION_VIEW, Uri.parse(TSTORE_URL));
                tstoreWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(tstoreWeb);
                return;
            }
            
            // The product id and grade are joined into a slash-separated request, for example
            // "PRODUCT_VIEW/<pid>/1". The request is sent as bytes in an extra, and the intent is
            // pointed at an explicit class and action.
            String strPid = "0000070500";
            String strGrade = "1";
            String strMsg = "PRODUCT_VIEW/"+strPid+"/"+strGrade;
            tstoreMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tstoreMarket.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            tstoreMarket.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
            tstoreMarket.setAction("COLLAB_ACTION");
            tstoreMarket.putExtra( "com.skt.skaf.COL.URI", strMsg.getBytes() );
            tstoreMarket.putExtra( "com.skt.skaf.COL.REQUESTER", "A000Z00040" );
            startActivity(tstoreMarket);
            break;
        }
    }
    
    class ThemeDownloadThread extends Thread {
        /**
         * Defaults to external storage, and that default is used when setStorageType is never
         * called.
         */
        private int mStorageType = THEME_STORAGE_EXTERNAL;
        private int mMarketType;
        
        private Context mContext;
        
        private String mThemeID;
        private String mThemeName;
        private String mSPVersion;
        
        /**
         * The constructor copies the fixed theme id, market and version, and reads the display
         * name from resources, so every value in the install intent is set before run.
         */
        public ThemeDownloadThread(Context context) {
            mContext = context;
            mThemeID = THEME_ID;
            mThemeName = mContext.getString(R.string.theme_name);
            mMarketType = MARKET;
            mSPVersion = THEME_VERSION;
        }
        
        public void setStorageType(int storageType) {
            mStorageType = storageType;
        }
        
        public void run() {
            // The insert, the copy and the install request follow a fixed order. The copy needs
            // the URI the insert returns, and the install intent carries that URI.
            Uri CONTENT_URI = Uri.parse(THEME_PROVIDER_URI);
            Uri uri;
            try {
                ContentValues values = new ContentValues();
                // The values are empty. The provider is expected to create an entry and return its
                // URI, and any exception it throws ends the install with the provider error toast.
                uri = getContentResolver().insert(CONTENT_URI, values);
            } catch (Exception e) {
                if (mProgress != null) {
                    mProgress.dismiss();
                }
                // A toast needs the UI thread's Looper.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, mContext.getString(R.string.toast_error_provider), Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                return;
            }
            // This writes into the entry just inserted. If the insert above failed, the method
            // has already returned. Both streams are closed on the error path too.
            try (InputStream inStream = getResources().openRawResource(R.raw.theme);
                    OutputStream outStream = getContentResolver().openOutputStream(uri)) {
                BufferedInputStream bin = new BufferedInputStream(inStream);
                BufferedOutputStream bout = new BufferedOutputStream(outStream);
                // Copies in chunks of up to 10240 bytes until read returns -1. For example, a
                // 25000-byte theme is copied as 10240, 10240 and 4520 bytes.
                byte[] buffer = new byte[10240];
                int bytesTotal = 0;
                while (true) {
                    int bytesRead = bin.read(buffer, 0, 10240);
                    if (bytesRead == -1) {
                        break;
                    }
                    bout.write(buffer, 0, bytesRead);
                    bytesTotal += bytesRead;
                }
                // Closing the buffered output first flushes its remaining bytes to the provider
                // stream. This must happen before the agent is asked to read the entry.
                bout.close();
                bin.close();
                outStream.close();
                inStream.close();
                // The agent receives the entry URI as a string, plus the theme id, name, market,
                // version and chosen storage. Its answer comes back to onActivityResult with
                // request code 0.
                Intent intent = new Intent();
                intent.setAction(THEME_INTENT_ACTION);
                intent.putExtra("uri", uri.toString());
                intent.putExtra("themeid", mThemeID);
                intent.putExtra("themename", mThemeName);
                intent.putExtra("market", mMarketType);
                intent.putExtra("version", mSPVersion);
                intent.putExtra("themestorage", mStorageType);
                startActivityForResult(intent, 0);
            } catch (IOException e) {
                if (mProgress != null) {
                    mProgress.dismiss();
                }
                // A toast needs the UI thread's Looper.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, mContext.getString(R.string.toast_error_io), Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Estimates the needed space as three times the raw theme size. For example, a 2 MB theme
     * needs 6 MB; with 5 MB internal and 10 MB external free, internal is disabled, internal_flag
     * is set, external is checked, and the internal error toast is shown.
     */
    public void changedRadioButton(RadioButton internal, RadioButton external) {
        // Required space is taken as three times the raw theme size
        long THEME_ASSET_SIZE = 0;
        InputStream inStream = getResources().openRawResource(R.raw.theme);
        try {
            // available() on the raw resource stream is used as its size. If the call throws, the
            // estimate stays 0, and then no storage is disabled for lack of space.
            THEME_ASSET_SIZE = inStream.available()*3;
            inStream.close();
        } catch (Exception e) {

        }
        
        // External storage counts as usable only when it is available and reports more than 0 free
        // bytes. Otherwise it is disabled no matter how big the theme is.
        if (Theme_Utils.externalMemoryAvailable() && (Theme_Utils.getAvailableExternalMemorySize() > 0)) {
            // If Theme ASSET_SIZE is bigger than Internal Memory size disable Internal Button 
            if (THEME_ASSET_SIZE > Theme_Utils.getAvailableInternalMemorySize()) {
                internal_flag = true;
                internal.setEnabled(false);
            }
            
            // If Theme ASSET_SIZE is bigger than External Memory size disable External Button 
            if (THEME_ASSET_SIZE > Theme_Utils.getAvailableExternalMemorySize()) {
                external_flag = true;
                external.setEnabled(false);
            }
        } else {
            // No usable external memory: disable External Button
            external_flag = true;
            external.setEnabled(false);
            
            // If Theme ASSET_SIZE is bigger than Internal Memory size disable Internal Button
            if (THEME_ASSET_SIZE > Theme_Utils.getAvailableInternalMemorySize()) {
                internal_flag = true;
                internal.setEnabled(false);
            }
        }
        
        // if theme_storage_internal_flag == true and theme_storage_external_flag == false, set external button default
        if (internal_flag && !external_flag) {
            // When only internal storage is ruled out, external is pre-selected so that the OK
            // handler gets a valid choice.
            external.setChecked(true);
        }
        
        // Toast message
        if (!Theme_Utils.externalMemoryAvailable()) {
            // An unavailable external storage gets its own toast, and the per-storage toasts are
            // skipped. When both flags are set, no toast is shown here; onPrepareDialog shows the
            // out-of-memory toast instead.
            Toast.makeText(this, getString(R.string.toast_error_external_memory), Toast.LENGTH_LONG).show();
        } else if (!internal_flag || !external_flag) {
            if (internal_flag) {
                Toast.makeText(this, getString(R.string.toast_error_internal), Toast.LENGTH_LONG).show();
            }
            if (external_flag) {
                Toast.makeText(this, getString(R.string.toast_error_external), Toast.LENGTH_LONG).show();
            }
        }
    }
}
