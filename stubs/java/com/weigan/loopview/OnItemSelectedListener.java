// Stands in for com.weigan.loopview.OnItemSelectedListener (LoopView), which no registry here serves:
// told the wheel position a scroll of the wheel settled on.
package com.weigan.loopview;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
