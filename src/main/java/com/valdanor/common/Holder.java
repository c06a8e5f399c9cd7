/*
 * Mutable box for one value; clear drops it so later get calls return null.
 */
package com.valdanor.common;

public class Holder<T> {
    private T wrapped;

    public Holder(T wrapped) {
        this.wrapped = wrapped;
    }

    public T get() {
        return wrapped;
    }

    public void clear() {
        wrapped = null;
    }
}
