package com.mivorio.dev137436.app444986;

/**
 * Keeps the last characters read from a stream, to find the headers in it
 */
final class HeaderBuffer
{
    private final StringBuilder buffer;

    private final int capacity;

    HeaderBuffer(int capacity)
    {
        this.capacity = capacity;
        this.buffer = new StringBuilder(capacity);
    }

    void append(char c)
    {
        // Once full, the oldest character is dropped. With capacity 4, "abcde" leaves "bcde". A
        // capacity of 0 makes deleteCharAt throw.
        if (buffer.length() == capacity) {
            buffer.deleteCharAt(0);
        }
        buffer.append(c);
    }

    boolean endsWith(String s)
    {
        // Searching from start can only match at start, so a hit there means the buffer ends with
        // s. A negative start means the buffer is shorter than s.
        final int start = buffer.length() - s.length();
        return start >= 0 && buffer.indexOf(s, start) == start;
    }

    @Override
    public String toString()
    {
        return buffer.toString();
    }
}
