/*
 * Maps each keyboard layout to the enabled packs that use it, rebuilding the map from the pack
 * manager on every call.
 */
package com.zenrilia.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Groups the enabled language packs by the keyboard layout that they use.
 */
public class LayoutManager {

    private final LanguagePackManager mLanguagePackManager;

    public LayoutManager(LanguagePackManager languagePackManager) {
        mLanguagePackManager = languagePackManager;
    }

    public Map<Layout, Set<LanguagePack>> getLayoutMap() {
        Map<Layout, Set<LanguagePack>> map = new LinkedHashMap<Layout, Set<LanguagePack>>();
        for (LanguagePack pack : mLanguagePackManager.getEnabledLanguagePacks()) {
            // Layout.get hands out one instance per id, so packs with the same layout share one
            // key; for example, enabled de (qwerty), en (qwerty) and fr (azerty) give {qwerty:
            // [de, en], azerty: [fr]}.
            Set<LanguagePack> packs = map.get(pack.getLayout());
            if (packs == null) {
                packs = new LinkedHashSet<LanguagePack>();
                map.put(pack.getLayout(), packs);
            }
            packs.add(pack);
        }
        return map;
    }
}
