package com.dorvarel.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks a view tree depth first and hands every descendant of the root to a Processor.
 */
public class LayoutTraverser {

    public interface Processor {
        void process(View view);
    }

    private final Processor processor;

    private LayoutTraverser(Processor processor) {
        this.processor = processor;
    }

    public static LayoutTraverser build(Processor processor) {
        return new LayoutTraverser(processor);
    }

    public void traverse(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            processor.process(child);
            if (child instanceof ViewGroup) traverse((ViewGroup) child);
        }
    }
}
