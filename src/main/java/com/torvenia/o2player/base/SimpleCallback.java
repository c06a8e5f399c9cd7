/*
 * Implements both Callback methods as no-ops so a subclass overrides only the one it needs.
 */
package com.torvenia.o2player.base;

/**
 * Simple callback 
 */
public abstract class SimpleCallback<T, S> implements Callback<T, S> {

	@Override
	public void handleInput(T input) {
		
	}

	@Override
	public void handleResult(S result) {
		
	}

}
