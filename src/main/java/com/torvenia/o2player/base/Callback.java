/*
 * Receives an input of type T and, separately, a result of type S.
 */
package com.torvenia.o2player.base;

/**
 * Generic callback. 
 *
 */
public interface Callback<T, S> {
	void handleInput(T input);
	void handleResult(S result);
}
