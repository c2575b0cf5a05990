/*
 * Deletes a disabled language pack's directory when the user picks it from the deletion dialog. It
 * then has the ManagerActivity recompute its packs, rebuild its widgets and drop the dialog. The
 * clicked index is looked up in a fresh call to getDisabledLanguages, so that list must keep the
 * same order as the one the dialog was built from.
 */
package com.zenrilia.service;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

/**
 * Class to handle the language pack deletion from within the Language Manager
 * The listener is used for the deletion dialog, which only appears for disabled languages.
 */
public final class ManagerActivityDeleteLangListener implements DialogInterface.OnClickListener {

    /**
     * reference to the Manager activity so that we can access its methods
     */
    private ManagerActivity mActivity;

    /**
     * dialogId
     */
    private int mDialogId;

    /**
     * Constructor
     * @param parent reference to the Manager activity
     */
    public ManagerActivityDeleteLangListener(ManagerActivity parent, int dialogId) {
        mActivity = parent;
        mDialogId = dialogId;
    }

    /**
     * Selecting a disabled language pack for deletion will cause it to be permanently removed from the device.
     * 
     * Regardless of whether the operation succeeds, the stored language packs are reselected and
     * the UI repainted.
     * 
     * @param dialog the dialog calling this method
     * @param item the index within the listview of the item clicked
     */
    @Override
    public void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();

        boolean removalSuccess = false;
        Vector<LanguagePack> notActivePacks = mActivity.getDisabledLanguages();

        // An index past the end of the list skips both the deletion and the refresh, which leaves
        // removalSuccess false, so only the failure toast appears.
        if (item < notActivePacks.size()) {
            File languagePath = notActivePacks.get(item).getDirectory();

            try {
                FileUtils.deleteDirectory(languagePath);
                removalSuccess = true;
            } catch (IOException exception) {
                LogUtil.w(
                    "ManagerActivity",
                    "Could not delete the directory " + languagePath.getPath());
            }
            //regardless of whether removal is successful, we want to
            // recalculate which language packs we have, and restart the main UI
            mActivity.mLanguagePackManager.onCreate();
            mActivity.createWidgets();
            // Removing the managed dialog, rather than just dismissing it, makes the activity
            // build it again on the next showing, so the item list matches the packs that remain.
            mActivity.removeDialog(mDialogId);
        }

        // Reached both when deleteDirectory threw and when the index was out of range.
        if (!removalSuccess) {
            Toast.makeText(mActivity.getApplicationContext(), R.string.menu_delete_fail,
                Toast.LENGTH_LONG).show();
        }
    }


}
