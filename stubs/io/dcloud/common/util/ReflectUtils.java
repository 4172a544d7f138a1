// Stand-in for the hybrid app runtime's SDK (no registry serves it).
package io.dcloud.common.util;

import android.content.Context;

public class ReflectUtils {
    /** The running application's context, from the process's ActivityThread. */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
