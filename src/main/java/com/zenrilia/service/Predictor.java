/*
 * The app's predictor: loads the enabled language packs and the user model into the prediction
 * engine and answers the keyboard's requests for predictions. The user model is kept in the app's
 * files.
 */
package com.zenrilia.service;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import com.zenrilia.LanguageModel;
import com.zenrilia.Prediction;
import com.zenrilia.Sequence;

import java.io.File;
import java.io.IOException;
import java.util.List;

@Singleton
public class Predictor {

    private static final String TAG = "Predictor";
    public static final String USER_MODEL_FILE = "user_model.txt";

    private final LanguageModel mModel = new LanguageModel();
    private final File mUserModelFile;
    private volatile boolean mReady;

    @Inject
    public Predictor(Application context) {
        mUserModelFile = new File(context.getFilesDir(), USER_MODEL_FILE);
    }

    /** Loads the words of the given packs and the saved user model. */
    public void load(List<LanguagePack> packs) {
        mModel.clearStatic();
        for (LanguagePack pack : packs) {
            try {
                mModel.addStaticWords(pack.getWords());
            } catch (IOException e) {
                LogUtil.w(TAG, "Could not read the words of " + pack.getID());
            }
        }
        try {
            mModel.loadUser(mUserModelFile);
        } catch (IOException e) {
            LogUtil.w(TAG, "Could not read the user model");
        }
        mReady = true;
    }

    public boolean isReady() {
        return mReady;
    }

    private void checkReady() throws PredictorNotReadyException {
        if (!mReady) {
            throw new PredictorNotReadyException();
        }
    }

    public List<Prediction> getPredictions(String verbatim, int max) throws PredictorNotReadyException {
        checkReady();
        return mModel.predict(verbatim, max);
    }

    public void batchAddToUserModel(String text, Sequence.Type type) throws PredictorNotReadyException {
        checkReady();
        mModel.learn(text, type);
    }

    public void saveUserModel() throws PredictorNotReadyException {
        checkReady();
        try {
            mModel.saveUser(mUserModelFile);
        } catch (IOException e) {
            LogUtil.e(TAG, "Could not save the user model");
        }
    }

    /** Forgets what the user model learned, in memory and on disk. */
    public boolean clearUserModel() {
        mModel.clearUser();
        return !mUserModelFile.exists() || mUserModelFile.delete();
    }
}
