package com.daldavia.applications.common.configuration;

/**
 * A table of texts by label, for the current language.
 */
public interface InternationalizedStringConf
{
    void registerInternationalString(String label, String value);

    String getInternationalString(String label);

    /**
     * The text of label with its $1, $2, ... placeholders replaced by args.
     */
    String createCustomInternationalString(String label, Object... args);
}
