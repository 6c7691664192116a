package com.daldavia.general.desktop.view.menus;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Popup menu whose item texts are read again from their suppliers each time it is shown.
 */
public class BaseJPopupMenu extends JPopupMenu {

    protected Map<JMenuItem, Supplier<String>> _textSuppliers = new LinkedHashMap<>();

    public void init() {
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                preparePopupMenuItems();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    /**
     * Refreshes the texts of the items.
     */
    protected void preparePopupMenuItems() {
        _textSuppliers.forEach((item, supplier) -> item.setText(supplier.get()));
    }

    /**
     * Adds item, named key, running action when chosen; iconResource is a classpath path or null.
     */
    public void addMenuComponent(String key, JMenuItem item, Supplier<String> textSupplier,
                                 Runnable action, String iconResource) {
        item.setName(key);
        item.setText(textSupplier.get());
        if(iconResource != null) {
            URL url = getClass().getClassLoader().getResource(iconResource);
            if(url != null)
                item.setIcon(new ImageIcon(url));
        }
        item.addActionListener(e -> action.run());
        _textSuppliers.put(item, textSupplier);
        add(item);
    }
}
