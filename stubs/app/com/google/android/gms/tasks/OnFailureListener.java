/*
 * Stand-in for Google Play services' tasks API (see OnSuccessListener).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
