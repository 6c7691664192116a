package com.daldavia.applications.morphing.context;

import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContextBase;
import com.daldavia.applications.morphing.configuration.ApplicationConfiguration;
import com.daldavia.delaunay.triangulation.quadedge.builder.impl.QuadEdgeDelaunayBuilderImpl;

import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The morphing editor's context. Call init() after construction.
 */
public class ApplicationContextImp extends MorphingEditorApplicationContextBase
{
    public ApplicationContextImp() {
        setDelaunayBuilder(QuadEdgeDelaunayBuilderImpl.instance());
    }

    @Override
    public ApplicationContextImp init() {
        super.init();
        return this;
    }

    @Override
    public ApplicationConfiguration getAppliConf() {
        return ApplicationConfiguration.instance();
    }

    /**
     * The component the About box shows above its text. The animation's art is missing here, so it
     * is a blank placeholder.
     */
    public Supplier<? extends JComponent> getAnimationForAboutFactory() {
        return JPanel::new;
    }
}
