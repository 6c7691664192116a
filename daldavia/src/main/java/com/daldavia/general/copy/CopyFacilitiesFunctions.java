package com.daldavia.general.copy;

public class CopyFacilitiesFunctions {
    protected static final CopyFacilitiesFunctions INSTANCE = new CopyFacilitiesFunctions();

    public static CopyFacilitiesFunctions instance() {
        return INSTANCE;
    }

    /**
     * Copies that's state into obj and returns obj.
     */
    public <C extends CopyFacilities<C>> C copy(C obj, C that) {
        obj.copy(that);
        return obj;
    }
}
