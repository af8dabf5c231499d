/*
 * Robolectric shadow that gives both SoLoader.init overloads an empty body, so startup code
 * calling either one returns without loading any native library.
 */
package cn.torvotra.wydriver;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Under Robolectric there is no native library folder: Fresco's SoLoader.init has nothing to load. */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    public static void init(Context context, int flags) {
    }

    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
    }
}
