/*
 * Callback that fills the SwipeMenu it is given with its items.
 */
package com.brabeno.kindergarten.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
