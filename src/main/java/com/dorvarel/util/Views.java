/*
 * Collects views under a ViewGroup that carry a given tag or are instances of a given class. Each
 * find creates a finder, hands it to LayoutTraverser, which feeds it views through process, and
 * returns the list the finder filled.
 */
package com.dorvarel.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class Views {

	public List<View> find(ViewGroup vg, Object tag) {
		FinderByTag finder = new FinderByTag(tag);
		LayoutTraverser.build(finder).traverse(vg);
		return finder.getViews();
	}

	public <T extends View> List<T> find(ViewGroup vg, Class<T> type) {
		FinderByType<T> finder = new FinderByType(type);
		LayoutTraverser.build(finder).traverse(vg);
		return finder.getViews();
	}

	private class FinderByType<T extends View> implements LayoutTraverser.Processor {

		private final Class<T> type;
		private final List<T> views;

		private FinderByType(Class<T> type) {
			this.type = type;
			this.views = new ArrayList<T>();
		}

		@Override
		public void process(View v) {
			// isInstance matches subclasses too, so searching for TextView also returns Button
			// instances.
			if (type.isInstance(v)) {
				views.add((T) v);
			}
		}

		public List<T> getViews() {
			return views;
		}
	}

	private class FinderByTag implements LayoutTraverser.Processor {

		private final Object searchTag;
		private final List<View> views;

		private FinderByTag(Object searchTag) {
			views = new ArrayList<View>();
			this.searchTag = searchTag;
		}

		@Override
		public void process(View view) {
			Object aTag = view.getTag();
			// Matching uses equals on non-null tags, so a null searchTag finds nothing.
			if (aTag != null && aTag.equals(searchTag)) {
				views.add(view);
			}
		}

		private List<View> getViews() {
			return views;
		}
	}

}
