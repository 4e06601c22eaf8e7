package com.nortaza.jw_music;

/**
 * Besides the two directions, NONE marks the no-scroll state.
 */
public enum ScrollDirection {
    //不滚动
    NONE,
    //向下滚动
    DOWN,
    //向上滚动
    UP
}
