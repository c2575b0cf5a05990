/*
 * A downloaded language pack: a folder in the app's files holding pack.properties (name,
 * language, layout id) and words.txt, one word a line, most frequent first.
 */
package com.zenrilia.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public final class LanguagePack {

    private final String mId;
    private final File mDirectory;
    private final Properties mProperties = new Properties();

    /**
     * Throws IOException when the folder has no readable pack.properties, which
     * LanguagePackManager uses to skip folders that are not packs.
     */
    public LanguagePack(File directory) throws IOException {
        // The id is the folder name, so languages/en gives en.
        mId = directory.getName();
        mDirectory = directory;
        InputStream in = new FileInputStream(new File(directory, "pack.properties"));
        try {
            mProperties.load(in);
        } finally {
            in.close();
        }
    }

    public String getID() {
        return mId;
    }

    public String getName() {
        return mProperties.getProperty("name", mId);
    }

    public String getLanguage() {
        return mProperties.getProperty("language", mId);
    }

    public Layout getLayout() {
        // A missing layout key gives 1 (qwerty), and an id with no layout, such as 7, also gives
        // qwerty through Layout.get.
        return Layout.get(Integer.parseInt(mProperties.getProperty("layout", "1")));
    }

    public File getDirectory() {
        return mDirectory;
    }

    public List<String> getWords() throws IOException {
        // Reads the whole file on each call, and every line, blank ones included, becomes one
        // entry.
        return FileUtils.readLines(new File(mDirectory, "words.txt"), "UTF-8");
    }
}
