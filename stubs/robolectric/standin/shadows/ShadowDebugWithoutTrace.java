package standin.shadows;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in: Robolectric's Debug.stopMethodTracing() throws when no trace runs, where a device
 * does nothing. This shadow does nothing then.
 */
@Implements(Debug.class)
public class ShadowDebugWithoutTrace extends ShadowDebug {

    @Implementation
    protected static void stopMethodTracing() {
        if (ReflectionHelpers.<Boolean>getStaticField(ShadowDebug.class, "tracingStarted")) {
            ShadowDebug.stopMethodTracing();
        }
    }
}
