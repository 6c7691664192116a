package com.daldavia.applications.common.configuration.imp;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts by label. Subclasses register a default text for every label they serve.
 */
public class InternationalizedStringConfImp implements InternationalizedStringConf
{
    protected Map<String, String> _texts = new ConcurrentHashMap<>();

    @Override
    public void registerInternationalString(String label, String value) {
        _texts.put(label, value);
    }

    /**
     * An unknown label is returned as it is.
     */
    @Override
    public String getInternationalString(String label) {
        return _texts.getOrDefault(label, label);
    }

    @Override
    public String createCustomInternationalString(String label, Object... args) {
        String result = getInternationalString(label);
        // from the last, so that $1 does not eat the start of $10
        for (int i = (args == null) ? 0 : args.length; i > 0; i--)
            result = result.replace("$" + i, String.valueOf(args[i - 1]));
        return result;
    }
}
