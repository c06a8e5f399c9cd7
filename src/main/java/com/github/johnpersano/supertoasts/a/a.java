/*
 * Implements SuperToast.b by delegating a(View, Parcelable) to another SuperToast.b held in field
 * a, passing the view along.
 */
package com.github.johnpersano.supertoasts.a;

import android.os.Parcelable;
import android.view.View;

import com.github.johnpersano.supertoasts.SuperToast;

public class a implements SuperToast.b {

    private Parcelable b;
    private SuperToast.b a;


    @Override
    public void a(View view, Parcelable token) {
        a.a(view, b);

    }
}
