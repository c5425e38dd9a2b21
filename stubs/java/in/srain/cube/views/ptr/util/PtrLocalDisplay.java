// Stands in for in.srain.cube.views.ptr.util.PtrLocalDisplay of the load-more variant of ultra-ptr:
// dp to px on the device's display.
package in.srain.cube.views.ptr.util;

import android.content.res.Resources;

public class PtrLocalDisplay {

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
