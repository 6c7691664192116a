/*
 * Binds a JTable to a list of MorphingImageModel records, shown through the inner ImageTableModel
 * with four columns read by the COLUMN_VALUES functions. User input never edits _records directly.
 * Selection changes, file drops, key bindings, popup items and header clicks each build a wrapper
 * event, and edit events carry the present list state plus a proposed one computed on a copy. The
 * list shown changes only through setRecordList, updateCurrentList and setRecordLight, which run
 * under runUpdating so their own selection changes send no events. Column order and widths can be
 * saved to and restored from a text form.
 */
package com.daldavia.applications.morphing.imagelisttable;

import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.morphing.imagelisttable.evt.JTableWrapperRecordsClonedEvent;
import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.desktop.view.transfer.component.impl.FileDragAndDropComponentContext;
import com.daldavia.general.desktop.view.transfer.file.FileDragAndDropEvent;
import com.daldavia.general.view.ViewComponent;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEventBuilder;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperDropFilesEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperNewCurrentEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperRecordsModifiedEventBase;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.deleterecords.GenTableWrapperRecordsDeletedEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.moverecords.GenTableWrapperRecordsMovedEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.sortedrecords.GenTableWrapperRecordsSortedEvent;
import com.daldavia.general.view.gencomponentwrapper.GenComponentWrapperBase;
import com.daldavia.general.view.internationalization.window.GenInternationalizedWindow;
import com.daldavia.generic.GenericFunctions;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * The image table of the main window. It shows the images of the project and turns the user's
 * actions into wrapper events: a new current row, files dropped, and the selected records deleted,
 * moved, sorted (header click) or cloned. The records change only when the controller hands back
 * the resulting list (updateCurrentList / setRecordList).
 */
public class MorphingImageModelListTableWrapper extends GenComponentWrapperBase<JTable, GenComponentWrapperEvent> {

    /**
     * Keys shared by the table's ActionMap and its focused InputMap; bindAction links each one to
     * its keystroke and popup item.
     */
    public static final String DELETE_ACTION = "deleteRecords";
    public static final String MOVE_UP_ACTION = "moveRecordsUp";
    public static final String MOVE_DOWN_ACTION = "moveRecordsDown";
    public static final String CLONE_ACTION = "cloneRecords";

    /**
     * Parallel to COLUMN_VALUES and indexed by model column, so a new column needs an entry in
     * both. The names also serve as column identifiers, which the saved column string uses.
     */
    protected static final String[] COLUMN_NAMES = { "Name", "File", "Master", "Transition" };
    protected static final List<Function<MorphingImageModel, Object>> COLUMN_VALUES = List.of(
            MorphingImageModel::getName, MorphingImageModel::getFileName,
            MorphingImageModel::isMaster, MorphingImageModel::getFollowingTransition);

    protected List<MorphingImageModel> _records = new ArrayList<>();
    protected ImageTableModel _tableModel = new ImageTableModel();
    /**
     * True while this class changes the table itself, so selectionChanged sends nothing for those
     * changes.
     */
    protected boolean _updating;
    /**
     * The record last reported or set as current. selectionChanged compares against it by identity
     * so the same record is not reported twice.
     */
    protected MorphingImageModel _currentRecord;

    protected ListSelectionListener _selectionListener = this::selectionChanged;
    /**
     * The popup is checked on both press and release because the popup trigger arrives on a
     * different one depending on the platform.
     */
    protected MouseAdapter _mouseListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }
    };
    protected MouseAdapter _headerListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            sortByColumn(getGenComponent().columnAtPoint(e.getPoint()));
        }
    };
    protected FileDragAndDropComponentContext _dropContext;
    protected Consumer<FileDragAndDropEvent> _dropListener = this::filesDropped;
    protected JPopupMenu _popupMenu;

    public MorphingImageModelListTableWrapper(JTable table) {
        super(table, new TableEventBuilder(table), SwingUtilities::invokeLater);
        table.setModel(_tableModel);
        // Several rows, including non-adjacent ones, can be selected, and the delete, move and
        // clone actions act on all of them.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Columns can be dragged, so view and model column indexes differ. sortByColumn converts
        // between them, and the column string keeps the view order.
        table.getTableHeader().setReorderingAllowed(true);
        // Runs after super has returned, after the field initializers have set the listeners, and
        // after the model is in place.
        init();
    }

    @Override
    protected void addListeners() {
        JTable table = getGenComponent();
        table.getSelectionModel().addListSelectionListener(_selectionListener);
        table.addMouseListener(_mouseListener);
        table.getTableHeader().addMouseListener(_headerListener);

        // The popup must exist before bindAction runs, because bindAction adds each action to it
        // as a menu item.
        _popupMenu = new JPopupMenu();
        // Delete, Alt+Up, Alt+Down and Ctrl+D work only while the table has the focus.
        bindAction(DELETE_ACTION, "Delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), this::deleteSelectedRecords);
        bindAction(MOVE_UP_ACTION, "Move up", KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK), () -> moveSelectedRecords(-1));
        bindAction(MOVE_DOWN_ACTION, "Move down", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK), () -> moveSelectedRecords(1));
        bindAction(CLONE_ACTION, "Clone", KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK), this::cloneSelectedRecords);

        // files are dropped on the table and on the empty part of its scroll pane
        _dropContext = new FileDragAndDropComponentContext(table).init();
        _dropContext.addListener(_dropListener);
        // Makes the table fill its scroll pane, so a drop below the last row still lands on the
        // table and appends.
        table.setFillsViewportHeight(true);
    }

    protected void bindAction(String name, String text, KeyStroke key, Runnable task) {
        // One Action serves both the key binding and the menu item, so both share the same text
        // and task.
        Action action = new AbstractAction(text) {
            @Override
            public void actionPerformed(ActionEvent e) {
                task.run();
            }
        };
        JTable table = getGenComponent();
        table.getActionMap().put(name, action);
        table.getInputMap(JTable.WHEN_FOCUSED).put(key, name);
        _popupMenu.add(new JMenuItem(action));
    }

    @Override
    protected void removeListeners() {
        JTable table = getGenComponent();
        table.getSelectionModel().removeListSelectionListener(_selectionListener);
        table.removeMouseListener(_mouseListener);
        table.getTableHeader().removeMouseListener(_headerListener);
        _dropContext.removeListener(_dropListener);
        table.setTransferHandler(null);
    }

    @Override
    public void updateInternal() {
        updateData();
    }

    /**
     * The window holding the table, when it shows a wait cursor.
     */
    @Override
    protected GenInternationalizedWindow getMainWindow() {
        Window window = SwingUtilities.getWindowAncestor(getGenComponent());
        return (window instanceof GenInternationalizedWindow) ? (GenInternationalizedWindow) window : null;
    }

    protected void showPopup(MouseEvent e) {
        if(e.isPopupTrigger())
            _popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    // ---------------- records -------------------

    /**
     * Shows list; the records selected before stay selected.
     */
    public void setRecordList(List<MorphingImageModel> list) {
        // fireTableDataChanged clears the JTable selection, so the selected records are taken
        // first and then selected again by equality. Records absent from the new list stay
        // unselected.
        runUpdating(() -> {
            List<MorphingImageModel> selected = getSelectedRecords();
            _records = new ArrayList<>(list);
            _tableModel.fireTableDataChanged();
            selectRecords(selected);
        });
    }

    protected List<MorphingImageModel> getSelectedRecords() {
        List<MorphingImageModel> result = new ArrayList<>();
        for(int row: getGenComponent().getSelectedRows())
            if(row < _records.size())
                result.add(_records.get(row));
        return result;
    }

    protected void selectRecords(List<MorphingImageModel> records) {
        for(MorphingImageModel record: records) {
            // indexOf finds only the first equal record, so among duplicates only the first is
            // selected again. Rows are added to the selection rather than replacing it.
            int row = _records.indexOf(record);
            if(row >= 0)
                getGenComponent().addRowSelectionInterval(row, row);
        }
    }

    /**
     * Shows the list and the selection of the state.
     */
    public void updateCurrentList(ListStateContextBase<MorphingImageModel> listState) {
        runUpdating(() -> {
            // Indexes outside the new list are skipped, and a null selection selects nothing. The
            // current record is taken from the state, so selecting it later sends no new-current
            // event.
            _records = new ArrayList<>(listState.getList());
            _tableModel.fireTableDataChanged();
            int[] selection = listState.getSelection();
            if(selection != null)
                for(int row: selection)
                    if((row >= 0) && (row < _records.size()))
                        getGenComponent().addRowSelectionInterval(row, row);
            _currentRecord = listState.getSelectedItem();
        });
    }

    public void updateData() {
        setRecordList(_records);
    }

    /**
     * Makes record the current row, selected, without sending a new-current event.
     */
    public void setRecordLight(MorphingImageModel record) {
        int row = _records.indexOf(record);
        if(row >= 0)
            runUpdating(() -> {
                _currentRecord = record;
                // If the row is already selected, the whole selection is kept; otherwise the
                // selection becomes that row alone. A record not in the list changes nothing.
                if(!getGenComponent().isRowSelected(row))
                    getGenComponent().setRowSelectionInterval(row, row);
            });
    }

    protected void runUpdating(Runnable task) {
        // The old flag is restored rather than cleared, so a call made inside another runUpdating
        // task does not clear it early. finally restores it even if the task throws.
        boolean updating = _updating;
        _updating = true;
        try {
            task.run();
        } finally {
            _updating = updating;
        }
    }

    // ---------------- events -------------------

    protected void selectionChanged(ListSelectionEvent e) {
        // getSelectedRow returns the lowest selected index, so with rows 2 to 4 selected, row 2 is
        // reported.
        int row = getGenComponent().getSelectedRow();
        // No event is sent while this class updates the table, while a drag selection is still
        // adjusting, when nothing is selected, or when the top row already holds the current
        // record.
        if(!_updating && !e.getValueIsAdjusting() && (row >= 0) && (_records.get(row) != _currentRecord)) {
            _currentRecord = _records.get(row);
            GenTableWrapperNewCurrentEvent<MorphingImageModel, JTable> evt = new GenTableWrapperNewCurrentEvent<>();
            evt.setGenComponent(getGenComponent());
            evt.setEventData(new GenTableWrapperNewCurrentEvent.Data(row));
            notifyEvt(evt);
        }
    }

    protected void filesDropped(FileDragAndDropEvent dropEvt) {
        // rowAtPoint gives -1 below the last row. That case and a missing point make the insert
        // index the list size, so with three records the files go to index 3, the end.
        int row = (dropEvt.getDropPoint() == null) ? -1 : getGenComponent().rowAtPoint(dropEvt.getDropPoint());
        GenTableWrapperDropFilesEvent<MorphingImageModel, JTable> evt = new GenTableWrapperDropFilesEvent<>();
        evt.setGenComponent(getGenComponent());
        evt.setEventData(new GenTableWrapperDropFilesEvent.Data(dropEvt.getFileList(), (row < 0) ? _records.size() : row));
        notifyEvt(evt);
    }

    protected ListStateContextBase<MorphingImageModel> createListState(List<MorphingImageModel> list, int[] selection) {
        MorphingImageModel selectedItem = _currentRecord;
        // The current record stays the selected item if the new list still holds it. Otherwise the
        // first selected row's record is used, then the first record, and null for an empty list.
        // Deleting the current record with an empty selection therefore picks the first remaining
        // record.
        if(!list.contains(selectedItem))
            selectedItem = (selection.length > 0) ? list.get(selection[0]) : (list.isEmpty() ? null : list.get(0));
        return new ListStateContextBase<>(list, selection, selectedItem);
    }

    protected ListStateContextBase<MorphingImageModel> getCurrentState() {
        // The before state: a copy of the records with the current selection, so later changes to
        // _records do not alter it.
        return createListState(new ArrayList<>(_records), getGenComponent().getSelectedRows());
    }

    protected void notifyModified(GenTableWrapperRecordsModifiedEventBase<MorphingImageModel, JTable,
                                    ListStateContextBase<MorphingImageModel>> evt, ListStateContextBase<MorphingImageModel> after) {
        evt.setGenComponent(getGenComponent());
        evt.setEventData(new GenTableWrapperRecordsModifiedEventBase.Data<>(getCurrentState(), after));
        notifyEvt(evt);
    }

    protected void deleteSelectedRecords() {
        int[] selection = getGenComponent().getSelectedRows();
        if(selection.length > 0) {
            List<MorphingImageModel> after = new ArrayList<>(_records);
            // Removes from the highest index down so earlier removals do not shift later ones:
            // with selection 1 and 3, index 3 goes first, then 1.
            for(int i = selection.length - 1; i >= 0; i--)
                after.remove(selection[i]);
            notifyModified(new GenTableWrapperRecordsDeletedEvent<>(), createListState(after, new int[0]));
        }
    }

    /**
     * Moves the selected rows one place up (-1) or down (1), when they can go.
     */
    protected void moveSelectedRecords(int step) {
        int[] selection = getGenComponent().getSelectedRows();
        // The whole move is refused if any row would leave the list: with five records and rows 3
        // and 4 selected, moving down stops because 4 + 1 equals 5.
        if((selection.length == 0) || (selection[0] + step < 0) || (selection[selection.length - 1] + step >= _records.size()))
            return;
        List<MorphingImageModel> after = new ArrayList<>(_records);
        int[] newSelection = new int[selection.length];
        for(int k = 0; k < selection.length; k++) {
            // Moving up handles rows top first and moving down handles them bottom first, so each
            // row steps into a place its selected neighbour has already left. For example, moving
            // rows 1 and 2 down moves 2 to 3, then 1 to 2.
            int i = (step < 0) ? k : selection.length - 1 - k;
            // Removes, then inserts at the new index: for A, B, C moving B down, removal gives A,
            // C and insertion at 2 gives A, C, B.
            after.add(selection[i] + step, after.remove(selection[i]));
            newSelection[i] = selection[i] + step;
        }
        notifyModified(new GenTableWrapperRecordsMovedEvent<>(), createListState(after, newSelection));
    }

    protected void sortByColumn(int viewColumn) {
        if((viewColumn < 0) || _records.isEmpty())
            return;
        // columnAtPoint gives -1 for a click off the columns, which the check above ignores. The
        // view column is then mapped to the model column, since the columns may have been
        // reordered.
        Function<MorphingImageModel, Object> value = COLUMN_VALUES.get(getGenComponent().convertColumnIndexToModel(viewColumn));
        List<MorphingImageModel> after = new ArrayList<>(_records);
        // Sorts ascending by the text of each value, so numbers compare as text (10 before 9),
        // false comes before true, and null sorts as "null". The sort is stable, so equal values
        // keep their order, and clicking again gives the same order.
        after.sort(Comparator.comparing(r -> String.valueOf(value.apply(r))));
        notifyModified(new GenTableWrapperRecordsSortedEvent<>(), createListState(after, new int[0]));
    }

    protected void cloneSelectedRecords() {
        // Requires a selection. The before and after states are then identical, both the current
        // list with its selection.
        int[] selection = getGenComponent().getSelectedRows();
        if(selection.length > 0)
            notifyModified(new JTableWrapperRecordsClonedEvent<>(), getCurrentState());
    }

    /**
     * Asks the user to confirm the deletion of the records selected before the event.
     */
    public boolean confirmErasureOfSelectedRecords(GenTableWrapperRecordsModifiedEventBase<MorphingImageModel, ?,
                                                    ListStateContextBase<MorphingImageModel>> evt) {
        // Counts the selection in the event's before state, not the table's present selection.
        int count = evt.getEventData().getPrevious().getSelection().length;
        Window window = SwingUtilities.getWindowAncestor(getGenComponent());
        // The dialog gets the table's window as its parent only when that window is a
        // ViewComponent, and null otherwise. Only a Yes answer returns true.
        return GenericFunctions.instance().getDialogsWrapper().showYesNoDialog(
                (window instanceof ViewComponent) ? (ViewComponent) window : null,
                "Delete the " + count + " selected image(s)?", "Delete images", JOptionPane.QUESTION_MESSAGE)
                == JOptionPane.YES_OPTION;
    }

    // ---------------- columns -------------------

    /**
     * The columns in view order as "name:width;name:width...".
     */
    public String getTableColumnDataString() {
        // Iterates in view order with the present widths, e.g.
        // Name:120;File:200;Master:60;Transition:90.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < getGenComponent().getColumnCount(); i++) {
            TableColumn column = getGenComponent().getColumnModel().getColumn(i);
            sb.append((i == 0) ? "" : ";").append(column.getIdentifier()).append(':').append(column.getWidth());
        }
        return sb.toString();
    }

    /**
     * Restores the order and widths kept by getTableColumnDataString; null or unknown columns are skipped.
     */
    public void setTableColumnDataString(String columnData) {
        if(columnData == null)
            return;
        JTable table = getGenComponent();
        String[] items = columnData.split(";");
        // Each entry's column is moved to view position i. Earlier entries already sit at
        // positions 0 to i-1, so the saved order is rebuilt step by step.
        for(int i = 0; i < items.length; i++) {
            String[] nameWidth = items[i].split(":");
            // An unknown name (getColumnIndex throws IllegalArgumentException), a missing width or
            // a width that is not a number each throws a runtime exception and skips only that
            // entry.
            try {
                int from = table.getColumnModel().getColumnIndex(nameWidth[0]);
                table.getColumnModel().getColumn(from).setPreferredWidth(Integer.parseInt(nameWidth[1]));
                if(i < table.getColumnCount())
                    table.moveColumn(from, i);
            } catch(RuntimeException ex) {
                // a column of an older version, or a damaged entry
            }
        }
    }

    /**
     * Reads _records live, so every change to that field must be followed by a fire call before
     * the JTable sees it.
     */
    protected class ImageTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return _records.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            // The column index here is the model index, matching COLUMN_VALUES. A null value shows
            // as an empty cell, and any other value as its toString text.
            Object value = COLUMN_VALUES.get(column).apply(_records.get(row));
            return (value == null) ? "" : value.toString();
        }
    }

    /**
     * Builds the table's events with the table as their source.
     */
    protected static class TableEventBuilder implements GenComponentWrapperEventBuilder<GenComponentWrapperEvent> {
        /**
         * Both build methods set this table as the event's component.
         */
        protected JTable _table;

        protected TableEventBuilder(JTable table) {
            _table = table;
        }

        @Override
        public GenComponentWrapperEvent buildEvent(long type) {
            GenComponentWrapperEvent<JTable, Object> result = new GenComponentWrapperEvent<>(type);
            result.setGenComponent(_table);
            return result;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <EVT extends GenComponentWrapperEvent> EVT buildEvent(Class<EVT> clazz) {
            try {
                // Needs a no-argument constructor that can be called from here. Reflective
                // failures are rethrown as IllegalArgumentException naming the class.
                EVT result = clazz.getDeclaredConstructor().newInstance();
                result.setGenComponent(_table);
                return result;
            } catch(ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Cannot create event " + clazz, ex);
            }
        }
    }
}
