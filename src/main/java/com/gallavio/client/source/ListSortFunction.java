/*
 * Singleton Mapper that casts its argument to a List, passes it to LabelListCache.sortList and
 * returns that same list object.
 */
package com.gallavio.client.source;

import com.gallavio.functional.Mapper;

import java.util.List;

public final class ListSortFunction implements Mapper  {

    public static final ListSortFunction INSTANCE = new ListSortFunction();

    private ListSortFunction(){

    }

    @Override
    public final Object apply(Object obj) {
        List list = (List) obj;
        LabelListCache.sortList(list);
        return list;
    }
}
