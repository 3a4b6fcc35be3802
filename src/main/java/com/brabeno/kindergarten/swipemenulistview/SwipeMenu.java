package com.brabeno.kindergarten.swipemenulistview;

/**
 * 侧滑菜单，SwipeMenuCreator.create 的参数
 */
public class SwipeMenu {
}
