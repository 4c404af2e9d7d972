/*
 * Fixed-size ring of chars that keeps the newest characters. push writes at the end and, once the
 * ring is full, overwrites the oldest slot. Positions returned by push, start, end and next are
 * raw array indexes, which callers pass back to read.
 */
package com.cysatix.obdcarcontrol.terminal;

public class CharBuffer {
    protected char[] elems;
    private int start;
    private int count;
    private int size;

    public CharBuffer(int size) {
        this.size = size;
        start = 0;
        count = 0;
        elems = new char[this.size];
    }

    public int size() {
        return size;
    }

    public int count() {
        return count;
    }

    public int remain() {
        return size - count;
    }

    public boolean isFull() {
        return (count == size);
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int push(char elem) {
        int pos = (start + count) % size;
        elems[pos] = elem;
        // When the ring is full, pos equals start, so the oldest char was just overwritten and
        // start moves past it; e.g. size 4, start 1, count 4 writes slot 1 and start becomes 2.
        if (count == size) start = (start + 1) % size;
        else count++;
        return pos;
    }

    public void clear() {
        start = 0;
        count = 0;
    }

    public void del() {
        if (isEmpty()) return;
        // Drops the newest char by shrinking count; the slot keeps its value until it is
        // overwritten.
        count--;
    }

    public char pop() {
        if (isEmpty()) return 0xffff;
        char elem = elems[start];
        start = (start + 1) % size;
        count--;
        return elem;
    }

    public char read(int index) {
        if (isEmpty()) return 0xffff;
        // index is an array position, not an offset from start.
        int pos = index % size;
        return elems[pos];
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

}
