/*
 * Base for classes that keep the editor application context given at construction and expose it to
 * subclasses through a protected getter.
 */
package com.daldavia.applications.libmorphing.contexts.holder;

import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;

public class ApplicationCtxHolder
{
    protected MorphingEditorApplicationContext appliCtx;

    public ApplicationCtxHolder(MorphingEditorApplicationContext appliCtx) {
        this.appliCtx = appliCtx;
    }

    protected MorphingEditorApplicationContext getAppliCtx() {
        return appliCtx;
    }
}
