package com.seltatra.hide.bean;

/**
 * The slot of the grid's footer view.
 */
public class AdsItem extends ListItem {
    public AdsItem() {
        super(null, null);
    }

    @Override
    public boolean isSortable() {
        return false;
    }
}
