package com.daldavia.general.copyable;

/**
 * Copier that builds copies through the default constructor and init.
 */
public class DefaultConstructorInitCopier {
    protected static final DefaultConstructorInitCopier INSTANCE = new DefaultConstructorInitCopier();

    public static DefaultConstructorInitCopier instance() {
        return INSTANCE;
    }
}
