package com.dorvarel.filter;

/**
 * A checkable search option: a feature ("queuing"…) or a tag ("parking"…) with its label.
 */
public class Filter<T> {

    public enum Field { feature, tag }

    private Field field;
    private String name;
    private T value;

    /**
     * The list shows no icon, so drawableId is not kept.
     */
    public Filter(Field field, String name, T value, int drawableId) {
        this.field = field;
        this.name = name;
        this.value = value;
    }

    /**
     * A feature option.
     */
    public Filter(String name, T value, int drawableId) {
        this(Field.feature, name, value, drawableId);
    }

    public Field getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
