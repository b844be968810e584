/*
 * Keeps a labelled range with a normal and a selected icon. The bounds are the only mutable state:
 * setMin, setMax and clear change them, and the comparisons look only at them.
 */
package com.dorvarel.filter;

import java.io.Serializable;

/**
 * A range of distance (metres) or spending (dollars) with its label and icons. Bounds of -1 mean
 * unset.
 */
public class RangeFilter implements Serializable {

    private String name;
    private int min = -1;
    private int max = -1;
    private int drawableId;
    private int selectedDrawableId;

    public RangeFilter() {
    }

    public RangeFilter(String name, int min, int max, int drawableId, int selectedDrawableId) {
        this.name = name;
        this.min = min;
        this.max = max;
        this.drawableId = drawableId;
        this.selectedDrawableId = selectedDrawableId;
    }

    public String getName() {
        return name;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getSelectedDrawableId() {
        return selectedDrawableId;
    }

    /**
     * Two filters with different labels but equal bounds count as the same; a null other gives
     * false.
     */
    public boolean isSameRange(RangeFilter other) {
        return other != null && min == other.min && max == other.max;
    }

    /**
     * Only both bounds at -1 count as empty; for example, min 0 with max -1 is not empty.
     */
    public boolean isEmpty() {
        return min == -1 && max == -1;
    }

    public void clear() {
        min = -1;
        max = -1;
    }
}
