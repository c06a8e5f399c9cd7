/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.facebook.stetho.inspector.a;

public abstract class a {
}
