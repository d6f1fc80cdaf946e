// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import java.util.ArrayList;
import java.util.List;

public class IGContainer {
    final List<IGContainerItem> fItems = new ArrayList<>();

    public int getNumLocalItems() { return fItems.size(); }

    public IGContainerItem getLocalItem(int idx) { return fItems.get(idx); }
}
