package com.daldavia.applications.common.components.resizecomp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.LinkedHashMap;

/**
 * The components of a window that follow its size, each with its rule (flags) and its bounds at the
 * window's original size. Entries are applied in the order they were put, so parents go first.
 */
public class MapResizeRelocateComponentItem
        extends LinkedHashMap<Component, MapResizeRelocateComponentItem.ResizeRelocateComponentItem> {
    public static final int RESIZE_X = 1;
    public static final int MOVE_X = 2;
    public static final int RESIZE_Y = 4;
    public static final int MOVE_Y = 8;
    public static final int FILL_PARENT = 65536;

    public void putResizeRelocateComponentItem(Component component, int flags) {
        putResizeRelocateComponentItem(component, flags, false);
    }

    /**
     * With postponeInitialization the original bounds are taken at the first resize, for components not
     * placed yet.
     */
    public void putResizeRelocateComponentItem(Component component, int flags, boolean postponeInitialization) {
        put(component, new ResizeRelocateComponentItem(component, flags,
                                postponeInitialization ? null : component.getBounds()));
    }

    /**
     * Applies every rule for a window that is now dx wider and dy higher than at its original size.
     */
    public void resizeRelocate(int dx, int dy) {
        for( ResizeRelocateComponentItem item: values() )
            item.resizeRelocate(dx, dy);
    }

    public static class ResizeRelocateComponentItem {
        protected Component _component;
        protected int _flags;
        protected Rectangle _originalBounds;

        public ResizeRelocateComponentItem(Component component, int flags, Rectangle originalBounds) {
            _component = component;
            _flags = flags;
            _originalBounds = originalBounds;
        }

        public void resizeRelocate(int dx, int dy) {
            Container parent = _component.getParent();
            if( (_flags & FILL_PARENT) != 0 ) {
                if( parent != null )
                    _component.setBounds(0, 0, parent.getWidth(), parent.getHeight());
                return;
            }
            if( _originalBounds == null )
                _originalBounds = _component.getBounds();

            Rectangle r = new Rectangle(_originalBounds);
            if( (_flags & RESIZE_X) != 0 ) r.width = Math.max(0, r.width + dx);
            if( (_flags & MOVE_X) != 0 ) r.x += dx;
            if( (_flags & RESIZE_Y) != 0 ) r.height = Math.max(0, r.height + dy);
            if( (_flags & MOVE_Y) != 0 ) r.y += dy;
            _component.setBounds(r);
            _component.validate();
        }
    }
}
