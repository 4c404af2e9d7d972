/*
 * Fixed-size ring of object references that overwrites its oldest entry when full. obtain exposes
 * the slot the next push will write, so a caller can reuse the object left there. When the ring is
 * full, that slot holds the oldest live entry. pop, del and clear null the slots they free, so the
 * ring drops its references.
 */
package com.cysatix.obdcarcontrol.terminal;

public class CircularBuffer {
    private Object[] objects;
    private int start;
    private int count;
    private int size;

    public CircularBuffer(int size) {
        this.size = size;
        objects = new Object[this.size];
        clear();
    }

    public void clear() {
        start = 0;
        count = 0;
        for (int i = 0; i < objects.length; i++) objects[i] = null;
    }

    public int size() {
        return size;
    }

    public int count() {
        return count;
    }

    public boolean isFull() {
        return (count == size);
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void push(Object object) {
        int pos = (start + count) % size;
        objects[pos] = object;
        // A full ring has just overwritten its oldest entry, so start advances and count stays at
        // size.
        if (count == size) start = (start + 1) % size;
        else count++;
    }

    public Object pop() {
        if (isEmpty()) return null;
        Object object = objects[start];
        objects[start] = null;
        start = (start + 1) % size;
        count--;
        return object;
    }

    public Object read(int index) {
        if (isEmpty()) return null;
        int pos = index % size;
        return objects[pos];
    }

    public Object obtain() {
        return objects[(start + count) % size];
    }

    public void del() {
        if (count == 0) return;
        // This is the newest entry's slot; e.g. size 512, start 510, count 3 gives slot 0.
        int pos = (start + count - 1) % size;
        objects[pos] = null;
        count--;
    }

    public int start() {
        return start;
    }

    public int end() {
        return (start + count) % size;
    }

    public int next(int pos) {
        return (pos + 1) % size;
    }

    public int prev(int pos) {
        // Adding size keeps the result non-negative, so prev(0) with size 512 gives 511.
        return (pos - 1 + size) % size;
    }

    public int last() {
        // Index of the newest entry; on an empty ring this is the slot before start.
        return prev(end());
    }

}
