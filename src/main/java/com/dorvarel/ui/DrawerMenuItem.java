/*
 * Holds the data for one navigation drawer entry: icons, title, a quantity with a flag for showing
 * it, and the MenuData it stands for. It has only constructors and plain getters and setters.
 */
package com.dorvarel.ui;

import com.dorvarel.activity.NavDrawerActivity.MenuData;

public class DrawerMenuItem
{

    private int drawableId;
    private String title;
    private int quantity;
    private boolean showQuantity;
    private int drawableId2;
    private MenuData menuData;

    /**
     * Starts with quantity 0 and its display turned off; the second drawable stays at its default
     * of 0.
     */
    public DrawerMenuItem(int drawableId, String title,  MenuData menuData)
    {
        this.drawableId = drawableId;
        this.title = title;
        this.menuData = menuData;
        this.quantity = 0;
        this.showQuantity = false;
    }

    /**
     * Here the caller sets the quantity and its visibility, and a second drawable.
     */
    public DrawerMenuItem( int drawableId1, int drawableId2,  String title,  int quantity, boolean show, MenuData menuData)
    {
        this.drawableId = drawableId1;
        this.title = title;
        this.quantity = quantity;
        this.showQuantity = show;
        this.menuData = menuData;
        this.drawableId2 = drawableId2;
    }

    public int getDrawableId()
    {
        return drawableId;
    }

    public void setDrawableId(int drawableId)
    {
        this.drawableId = drawableId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getQuantity()
    {
        return quantity;
    }

    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    public boolean isShowQuantity()
    {
        return showQuantity;
    }

    public void setShowQuantity(boolean showQuantity)
    {
        this.showQuantity = showQuantity;
    }

    public int getDrawableId2()
    {
        return drawableId2;
    }

    public void setDrawableId2(int drawableId2)
    {
        this.drawableId2 = drawableId2;
    }

    public MenuData getMenuData()
    {
        return menuData;
    }

    public void setMenuData(MenuData menuData)
    {
        this.menuData = menuData;
    }
}
