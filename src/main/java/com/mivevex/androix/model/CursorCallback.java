/*
 * Single-method callback that is handed an Android Cursor through onCursorReady.
 */
package com.mivevex.androix.model;

import android.database.Cursor;

public interface CursorCallback {
    void onCursorReady(Cursor cursor);
}
