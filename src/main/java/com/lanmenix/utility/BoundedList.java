/*
 * Keeps at most cap elements in a linked list and trims from the tail after each insert, so with
 * inserts at index 0 the oldest fall off. Example: cap 3 holding [c,b,a], then add(0,d), gives
 * [d,c,b].
 */
package com.lanmenix.utility;

import java.util.LinkedList;

/**
 * 最多保存 cap 个元素：新元素插在 add 给定的位置（跑步时插在 0，最新在前），超出时丢弃末尾最旧的。
 */
public class BoundedList<E> {
    private final int cap;
    private final LinkedList<E> items = new LinkedList<>();

    public BoundedList(int cap) {
        this.cap = cap;
    }

    public void add(int index, E item) {
        items.add(index, item);
        while (items.size() > cap) {
            items.removeLast();
        }
    }

    public int size() {
        return items.size();
    }

    public E get(int index) {
        return items.get(index);
    }
}
