/*
 * Lifecycle callbacks delivered to a module, with the same names and parameters as the Activity
 * methods they correspond to.
 */
package com.dravaren.sparkpromo.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface IModule
{
    void onCreate(Activity activity, Bundle savedInstanceState);
    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    /**
     * Returns whether this module handled the result; EventDispatcher stops forwarding once one
     * returns true.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
    void onNewIntent(Intent intent);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onStart();
    void onStop();
    void onPause();
    void onResume();
    void onRestart();
}
