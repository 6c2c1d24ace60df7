package com.seltatra.hide.bean;

/**
 * A recommended app whose icon is loaded from a URL.
 */
public class UrlAppItem extends AppItem {
    private final String iconUrl;

    public UrlAppItem(String packageName, String name, String iconUrl) {
        super(packageName, name, null);
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
