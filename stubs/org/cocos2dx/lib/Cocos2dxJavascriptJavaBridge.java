// Stand-in for the Cocos2d-x engine's Java-to-JavaScript bridge (the engine is not part of
// this project): no JavaScript runs here; each script handed to the game is written to the log.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        // Nothing is evaluated here, so even a malformed script just logs; the engine's bridge
        // evaluates it as JavaScript.
        Log.d("Cocos2dxJavascriptJavaBridge", value);
    }
}
