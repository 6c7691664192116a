package com.daldavia.general.view.evt.wrapper.impl.table.impl;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

import java.io.File;
import java.util.List;

/**
 * Files were dropped on a wrapped table; the payload holds them and the row where they go.
 */
public class GenTableWrapperDropFilesEvent<RR, TT>
        extends GenComponentWrapperEvent<TT, GenTableWrapperDropFilesEvent.Data> {
    /**
     * Single-bit event type, bit 32.
     */
    public static final long EVENT_TYPE = 1L << 32;

    public static class Data {
        protected List<File> _fileList;
        protected int _indexForInsertion;

        public Data(List<File> fileList, int indexForInsertion) {
            _fileList = fileList;
            _indexForInsertion = indexForInsertion;
        }

        public List<File> getFileList() {
            return _fileList;
        }

        public int getIndexForInsertion() {
            return _indexForInsertion;
        }
    }

    public GenTableWrapperDropFilesEvent() {
        super(EVENT_TYPE);
    }
}
