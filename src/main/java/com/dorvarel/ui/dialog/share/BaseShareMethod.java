/*
 * Stores a share target's display name and icon resource id for its subclasses, exposing both
 * through getters and setters and leaving handle and putData to the subclass.
 */
package com.dorvarel.ui.dialog.share;

/**
 * A share target's display name and icon resource id.
 */
public abstract class BaseShareMethod implements ShareMethod {

    private String name;
    private int icon;

    protected BaseShareMethod(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    @Override
    public int getIcon() { return icon; }

    @Override
    public void setIcon(int id) { icon = id; }

    @Override
    public String getName() { return name; }

    @Override
    public void setName(String name) { this.name = name; }
}
