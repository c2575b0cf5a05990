/*
 * Builds the alert dialogs that the ManagerActivity shows for language pack deletion, chosen by an
 * integer id. Id 1 lists the names of the disabled packs as single-choice items and passes clicks
 * to the listener the caller supplies. Id 2 tells the user there are no disabled packs to delete
 * and offers only an OK button. Any other id returns null.
 */
package com.zenrilia.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;

import java.util.Vector;

/**
 * Manages dialogs associated with the ManagerActivity
 */
public final class ManagerActivityDialog {

    /** Reference to calling activity, so that ManagerActivity can reference the methods
     * we write here
     */
    private ManagerActivity mActivity;

    /**
     * reference for calculating which packs are enabled
     */
    private LanguagePackManager mLanguagePackManager;

    /**
     * Constructor
     * @param parent reference to calling activity (ManagerActivity)
     * @param lpm reference to the LanguagePackManager which we have opened up 
     *     within the calling Activity, necessary for knowing which packs are currently
     *     enabled/disabled
     */
    public ManagerActivityDialog(ManagerActivity parent, LanguagePackManager lpm) {
        mActivity = parent;
        mLanguagePackManager = lpm;
    }

    /**
     * Generates a dialog widget to appear while the ManagerActivity is painted.
     * @param id the unique ID of the dialog to paint
     * @param onClick a listener for user clicks
     * @return a dialog to be painted
     */
    public AlertDialog getDialog(int id, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder;
        AlertDialog alert = null;

        builder = new AlertDialog.Builder(mActivity);
        switch (id) {
            case 1:
                // dialog listing the disabled language packs to choose one for deletion
                Vector<LanguagePack> notActivePacks = mActivity.getDisabledLanguages();
                // Item positions follow the order of this vector, and that position is the index
                // the click listener later receives.
                CharSequence[] items = new CharSequence[notActivePacks.size()];
                int i = 0;
                for (LanguagePack pack : notActivePacks) {
                    items[i++] = pack.getName();
                }

                builder.setTitle(R.string.menu_choose_lang_to_delete);
                // A checked index of -1 means no pack starts out selected, so a tap on any row
                // reports that row's index to the listener.
                builder.setSingleChoiceItems(items, -1, onClick);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back removes dialog 1 from the activity's managed dialogs and consumes
                        // the key, so the next showing rebuilds the list from the current disabled
                        // packs. Other keys return false and get default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            mActivity.removeDialog(1);
                            return true;
                        }
                        return false;
                    };
                });
                alert = builder.create();
                break;
            case 2:
                Resources r = mActivity.getResources();
                builder.setTitle(r.getString(R.string.menu_no_disabled_title));
                // The disabled label is lowercased and passed as the format argument of the
                // message string.
                builder.setMessage(r.getString(R.string.menu_no_disabled,
                    r.getString(R.string.pref_lang_disabled).toLowerCase()));
                builder.setCancelable(true);
                // The listener does nothing, and the button press alone closes the dialog.
                builder.setNeutralButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                });
                alert = builder.create();
                break;
            // Unknown ids fall through with alert still null, and that null is returned.
            default:
                break;
        }
        return alert;
    }

}
