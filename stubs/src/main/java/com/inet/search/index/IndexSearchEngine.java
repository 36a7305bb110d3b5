package com.inet.search.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.inet.search.SearchTag;

/** Stand-in for the host server (not part of the plug-ins): an index search over items of type T; here only its tags. */
public class IndexSearchEngine<T> {

    private final List<SearchTag> tags = new ArrayList<>();

    public Collection<SearchTag> getTags() {
        return tags;
    }
}
