/*
 * Gathers into one sorted, read-only set of language names: the basic languages, the ones listed
 * as bundled in the jar, and the name of each subfolder of the language configuration folder. All
 * the work happens in the constructor. create is the public way to get an instance. The finished
 * set stays in a protected field for subclasses and classes in the package.
 */
package com.daldavia.generic.languages;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The languages a program can show: the basic ones, those bundled in the jar and those with a folder in
 * the language configuration folder.
 */
public class ObtainAvailableLanguages_base {
    protected Set<String> _availableLanguages = new TreeSet<>();

    protected ObtainAvailableLanguages_base(String[] basicLanguages, String[] availableLanguagesInJar,
                                            String languageConfigurationFolder) {
        _availableLanguages.addAll(Arrays.asList(basicLanguages));
        _availableLanguages.addAll(Arrays.asList(availableLanguagesInJar));
        // listFiles returns null when the folder is missing or cannot be read; the loop then runs
        // over an empty array, so only the two arrays count.
        File[] folders = new File(languageConfigurationFolder).listFiles(File::isDirectory);
        for( File folder: folders == null ? new File[0] : folders )
            _availableLanguages.add(folder.getName());
        // Wrapped only after every add. The TreeSet keeps names sorted and drops duplicates, so a
        // folder named like a basic language adds nothing.
        _availableLanguages = Collections.unmodifiableSet(_availableLanguages);
    }

    public static ObtainAvailableLanguages_base create(String[] basicLanguages, String[] availableLanguagesInJar,
                                                       String languageConfigurationFolder) {
        return( new ObtainAvailableLanguages_base(basicLanguages, availableLanguagesInJar, languageConfigurationFolder) );
    }
}
