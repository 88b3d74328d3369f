package com.galnorix.tianni;

import android.content.Context;

/**
 * HTTP helper of the game; the activity sets its context before the Unity player starts.
 */
public class JMHttp {
    /**
     * Null until the activity sets it; after launch the tests expect the activity itself here.
     */
    public static Context sContext;
}
