package com.daldavia.general.desktop.view.painter.impl;

import com.daldavia.general.desktop.view.painter.ExternalPainter;

import java.awt.Component;
import java.awt.Graphics;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Paints every child painter in insertion order. A second put with the same key replaces the
 * painter in its original position.
 */
public class ComposedExternalPainter<K> implements ExternalPainter
{
    protected Map<K, ExternalPainter> _painters = new LinkedHashMap<>();

    public void put( K key, ExternalPainter painter ) {
        _painters.put( key, painter );
    }

    @Override
    public void paintComponent( Component comp, Graphics grp ) {
        for( ExternalPainter painter: _painters.values() )
            painter.paintComponent( comp, grp );
    }
}
