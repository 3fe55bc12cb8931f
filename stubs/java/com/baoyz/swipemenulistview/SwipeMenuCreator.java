// Stand-in for SwipeMenuListView's SwipeMenuCreator (com.baoyz.swipemenulistview), which no registry serves.
package com.baoyz.swipemenulistview;

/** Fills the menu of one row; called once for each row view the list creates. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
