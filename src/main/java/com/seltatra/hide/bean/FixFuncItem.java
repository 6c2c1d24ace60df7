package com.seltatra.hide.bean;

/**
 * The slot of the grid's header view.
 */
public class FixFuncItem extends ListItem {
    public FixFuncItem() {
        super(null, null);
    }

    @Override
    public boolean isSortable() {
        return false;
    }
}
