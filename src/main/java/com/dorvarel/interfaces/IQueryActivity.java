/*
 * Contract for a component that holds a Query, with a getter and setter.
 */
package com.dorvarel.interfaces;

import com.dorvarel.filter.Query;

public interface IQueryActivity {
    public Query getQuery();
    public void setQuery(Query query);
}
