/*
 * Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), as the Firebase
 * Remote Config replacement returns it.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {

    void onSuccess(T result);
}
