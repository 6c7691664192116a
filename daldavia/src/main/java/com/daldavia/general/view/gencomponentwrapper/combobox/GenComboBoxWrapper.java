/*
 * Wraps a combo box whose items come from a supplier and reports item selections as wrapper
 * events. On update, fillCombo asks the subclass whether the supplied items differ from the
 * current ones. Only when they differ are the items replaced, and the previous selection is
 * restored by matching a key produced by _functionForEquals. Subclasses supply the
 * toolkit-specific parts: reading and setting the selection, adding items, detecting changes, and
 * attaching listeners, which can call fireNewItemSelected.
 */
package com.daldavia.general.view.gencomponentwrapper.combobox;

import com.daldavia.general.ArrayFunctions;
import com.daldavia.general.view.evt.wrapper.impl.combobox.GenComboBoxWrapperEventBase;
import com.daldavia.general.view.evt.wrapper.impl.combobox.impl.ComboBoxWrapperEventBuilderBase;
import com.daldavia.general.view.evt.wrapper.impl.combobox.impl.ComboBoxWrapperNewItemSelectedEvt;
import com.daldavia.general.view.gencomponentwrapper.GenComponentWrapperBase;
import com.daldavia.general.view.gencomponentwrapper.GuiSystemDependingFunctions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComboBox;

public abstract class GenComboBoxWrapper<CB, RR>
                extends GenComponentWrapperBase<CB, GenComboBoxWrapperEventBase> {

    protected Supplier<RR[]> _arrayBuilderForFillingCombo;

    protected Class<RR> _itemClass;
    
    protected Function<RR, ?> _functionForEquals;

    /**
     * Uses Function.identity(), so items are compared directly with equals when the selection is
     * restored.
     */
    public GenComboBoxWrapper(CB combo,
                                Class<RR> itemClass,
                                Supplier<RR[]> arrayBuilderForFillingCombo,
                                GuiSystemDependingFunctions guiSystemDependingFunctions) {
        this(combo,
                itemClass,
                arrayBuilderForFillingCombo,
                Function.identity(),
                guiSystemDependingFunctions);
    }

    public GenComboBoxWrapper(CB combo,
                              Class<RR> itemClass,
                              Supplier<RR[]> arrayBuilderForFillingCombo,
                              Function<RR, ?> functionForEquals,
                              GuiSystemDependingFunctions guiSystemDependingFunctions) {
        this(combo, itemClass, arrayBuilderForFillingCombo,
                functionForEquals, guiSystemDependingFunctions, true);
    }

    /**
     * Passing init as false lets a subclass call init itself after assigning its own fields.
     * Otherwise addListeners would run from this constructor, before those fields are set.
     */
    protected GenComboBoxWrapper(CB combo,
                                Class<RR> itemClass,
                                Supplier<RR[]> arrayBuilderForFillingCombo,
                                Function<RR, ?> functionForEquals,
                                GuiSystemDependingFunctions guiSystemDependingFunctions,
                                boolean init) {
        // The event builder is created here from the combo and the item class, which is why
        // getEventBuilder can cast it back to ComboBoxWrapperEventBuilderBase.
        super(combo, new ComboBoxWrapperEventBuilderBase<>(combo, itemClass, true),
                                                                guiSystemDependingFunctions);
        _functionForEquals = functionForEquals;
        _itemClass = itemClass;
        _arrayBuilderForFillingCombo = arrayBuilderForFillingCombo;
        if(init)
            init();
    }

    @Override
    protected abstract void addListeners();

    @Override
    protected abstract void removeListeners();

    @Override
    public void updateInternal() {
        fillCombo();
    }

    protected ActionListener createActionListener() {
        // The method reference adapts the AWT ActionEvent callback. Each action produces a
        // new-item-selected event carrying the selection current at that moment.
        return this::fireNewItemSelected;
    }

    protected void fireNewItemSelected(ActionEvent evt) {
        notifyEvt(createNewItemSelectedEvent());
    }

    @Override
    public ComboBoxWrapperEventBuilderBase<RR, JComboBox<RR> > getEventBuilder() {
        return (ComboBoxWrapperEventBuilderBase<RR, JComboBox<RR> >) super.getEventBuilder();
    }

    protected ComboBoxWrapperNewItemSelectedEvt createNewItemSelectedEvent() {
        return getEventBuilder().createJComboBoxWrapperNewItemSelected(getSelectedItem());
    }
    
    /**
     * Returns null when no supplier was given.
     */
    protected RR [] getItems() {
        RR[] res = null;
        
        if(_arrayBuilderForFillingCombo != null)
            res = _arrayBuilderForFillingCombo.get();
        
        return( res );
    }

    public CB getCombo() {
        return getGenComponent();
    }

    public abstract RR getSelectedItem();

    public abstract void setSelectedItem(RR item);

    public abstract void setSelectedIndex(int index);

    protected abstract void addItems(RR []items);

    /**
     * The old selection has to be read before addItems replaces the items. For example, if the old
     * item maps to key 7 and the new items map to keys 3, 7 and 9, index 1 is selected. If there
     * is no match or nothing was selected, index 0 is chosen, and an empty array leaves the
     * selection alone.
     */
    protected void fillCombo() {
        RR [] items = getItems();
        if( hasChanged(items) ) {
            RR oldSelectedItem = getSelectedItem();

            addItems(items);

            int setIndex = (oldSelectedItem == null)?(-1):
                                ArrayFunctions.instance().getFirstIndexOfEquals(items,
                                                                                oldSelectedItem, _functionForEquals);

            if (setIndex >= 0)
                setSelectedIndex(setIndex);
            else if( items.length > 0 )
                setSelectedIndex(0);
        }
    }

    protected abstract boolean hasChanged(RR[] items);

    @Override
    public void releaseResources() {
        super.releaseResources();
    }
}
