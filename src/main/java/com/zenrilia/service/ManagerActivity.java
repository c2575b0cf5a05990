/*
 * The language manager: lists the downloaded packs, each with a box that enables or disables it,
 * and the packs that the language-pack server offers, each with a button that downloads it. Its
 * menu deletes a disabled pack. On leaving, the prediction service loads the enabled packs again.
 */
package com.zenrilia.service;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import roboguice.activity.RoboActivity;

public class ManagerActivity extends RoboActivity {

    private static final String TAG = "ManagerActivity";

    @Inject
    LanguagePackManager mLanguagePackManager;

    private LinearLayout mList;
    /**
     * Maps the server's packs by id to their names; it stays empty until the background fetch
     * returns and is replaced only on the UI thread.
     */
    private Map<String, String> mAvailable = new LinkedHashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has RoboGuice inject mLanguagePackManager, which createWidgets needs just
        // below.
        super.onCreate(savedInstanceState);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(mList);
        setContentView(scroll);
        // The first build shows the downloaded packs at once, with no available ones yet.
        createWidgets();
        // The server list is a network call, so it is fetched off the UI thread; the result is
        // handed to the UI thread, where views may be touched, and the list is rebuilt there.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final Map<String, String> available = mLanguagePackManager.getAvailableLanguagePacks();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mAvailable = available;
                            createWidgets();
                        }
                    });
                } catch (IOException e) {
                    // On failure the screen keeps showing only the downloaded packs.
                    LogUtil.w(TAG, "Could not list the packs of the server: " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause asks the service to reload, starting it if needed, so enabling, disabling,
        // downloads and deletes take effect in the predictor.
        startService(new Intent(FluencyServiceImpl.ACTION_RELOAD, null, this, FluencyServiceImpl.class));
    }

    /** The downloaded packs that the user disabled, in the order of the list. */
    public Vector<LanguagePack> getDisabledLanguages() {
        Vector<LanguagePack> disabled = new Vector<LanguagePack>();
        for (LanguagePack pack : mLanguagePackManager.getDownloadedLanguagePacks()) {
            if (!mLanguagePackManager.isEnabled(pack)) {
                disabled.add(pack);
            }
        }
        return disabled;
    }

    /** Builds the list again from the downloaded and the available packs. */
    public void createWidgets() {
        // Every rebuild starts from an empty list, so it can run after each change without
        // duplicating rows.
        mList.removeAllViews();
        addHeading(R.string.manager_downloaded);
        // These ids are taken before the loops and used to hide server packs that are already
        // downloaded.
        Vector<String> downloaded = mLanguagePackManager.getDownloadedLanguagePackIDs();
        for (final LanguagePack pack : mLanguagePackManager.getDownloadedLanguagePacks()) {
            CheckBox box = new CheckBox(this);
            box.setText(pack.getName());
            // The box is checked before the listener is attached, so setting its first state
            // doesn't write the preference.
            box.setChecked(mLanguagePackManager.isEnabled(pack));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Only the preference changes here, and the predictor picks it up at the
                    // reload in onPause.
                    mLanguagePackManager.setEnabled(pack, checked);
                }
            });
            mList.addView(box);
        }
        addHeading(R.string.manager_available);
        for (final Map.Entry<String, String> pack : mAvailable.entrySet()) {
            if (downloaded.contains(pack.getKey())) {
                continue;
            }
            final Button button = new Button(this);
            button.setText(pack.getValue());
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Disabling the button keeps a second tap from starting the same download
                    // again, and the rebuild after the download replaces it.
                    button.setEnabled(false);
                    download(pack.getKey());
                }
            });
            mList.addView(button);
        }
    }

    private void addHeading(int text) {
        TextView heading = new TextView(this);
        heading.setText(text);
        mList.addView(heading);
    }

    private void download(String id) {
        // A one-element array lets the callback read the Downloader that download returns. The
        // callback runs on the download thread and posts to the UI thread, while this method runs
        // on the UI thread, so the posted code runs only after downloader[0] is assigned.
        final Downloader[] downloader = new Downloader[1];
        downloader[0] = mLanguagePackManager.download(id, new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A failed download shows a toast, and either way the list is rebuilt, so
                        // a new pack appears with its box.
                        if (!downloader[0].getSuccess()) {
                            Toast.makeText(ManagerActivity.this, R.string.manager_download_fail,
                                    Toast.LENGTH_LONG).show();
                        }
                        createWidgets();
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.menu_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The dialog id is 1 when at least one downloaded pack is disabled and 2 when none is.
        showDialog(getDisabledLanguages().isEmpty() ? 2 : 1);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return new ManagerActivityDialog(this, mLanguagePackManager).getDialog(id,
                new ManagerActivityDeleteLangListener(this, id));
    }
}
