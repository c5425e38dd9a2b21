// Stands in for in.srain.cube.views.ptr.indicator.PtrIndicator of the load-more variant of ultra-ptr:
// the frame's pull offset (positive: header pulled down, negative: footer pulled up), the header and
// footer sizes, and how far a pull must go to start loading.
package in.srain.cube.views.ptr.indicator;

public class PtrIndicator {

    private int currentPos;
    private int headerHeight;
    private int footerHeight;
    private final float resistance = 1.7f;
    private final float ratioOfHeightToRefresh = 1.2f;

    public int getCurrentPosY() {
        return currentPos;
    }

    public void setCurrentPos(int pos) {
        currentPos = pos;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(int height) {
        headerHeight = height;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    public void setFooterHeight(int height) {
        footerHeight = height;
    }

    /** A finger move of d px moves the frame by d / resistance. */
    public float getResistance() {
        return resistance;
    }

    public boolean isOverOffsetToRefresh() {
        if (currentPos > 0) return currentPos >= headerHeight * ratioOfHeightToRefresh;
        return currentPos < 0 && -currentPos >= footerHeight * ratioOfHeightToRefresh;
    }

    /** Called by the frame when its refresh or load-more completes, before it slides back. */
    public void onUIRefreshComplete() {
    }

    public void convertFrom(PtrIndicator other) {
        currentPos = other.currentPos;
        headerHeight = other.headerHeight;
        footerHeight = other.footerHeight;
    }
}
