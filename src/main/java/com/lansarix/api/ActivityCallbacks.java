package com.lansarix.api;

import android.content.Intent;
import android.os.Bundle;

/**
 * An interface that must be used to inform the Origin library about lifecycle callbacks.
 */
public interface ActivityCallbacks {

    /* -------------------------------------------------------------------------------------------*/
    /*
        Callback methods that must be called on by calling code when the Activity takes those actions.
      -------------------------------------------------------------------------------------------*/

    /**
     * Call on Activity.onCreate()
     * @param savedInstanceState state to be restored
     */
    void onCreate(Bundle savedInstanceState);

    /**
     * Call on Activity.onStart()
     */
    void onStart();

    /**
     * Call on Activity.onStop()
     */
    void onStop();

    /**
     * Call on Activity.onRestart()
     */
    void onRestart();

    /**
     * Call on Activity.onPause()
     */
    void onPause();

    /**
     * Call on Activity.onResume()
     */
    void onResume();

    /**
     * Call on Activity.onDestroy()
     */
    void onDestroy();

    /**
     * Call on Activity.onSaveInstanceState()
     * @param outState state to be saved
     */
    void onSaveInstanceState(Bundle outState);

    /**
     * Call on Activity.onRestoreInstanceState
     * @param savedInstanceState state to be restored
     */
    void onRestoreInstanceState(Bundle savedInstanceState);

    /**
     * Call on Activity.onWindowFocusChanged()
     * @param hasFocus true if the window now has focus
     */
    void onWindowFocusChanged(boolean hasFocus);

    /**
     * Call on Activity.onBackPressed()
     * @return true if this back action has been dealt with and no further action is required
     */
    boolean onBackPressed();

    /**
     * Call on Activity.onActivityResult(int requestCode, int resultCode, Intent data)
     * @param requestCode request code of the finished activity
     * @param resultCode result code of the finished activity
     * @param intent result data
     */
    void onActivityResult( int requestCode, int resultCode, Intent intent );
}
