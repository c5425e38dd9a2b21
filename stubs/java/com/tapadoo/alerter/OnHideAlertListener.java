// Stands in for com.tapadoo.alerter.OnHideAlertListener (Alerter), which no registry here serves:
// told when an alert has left the screen.
package com.tapadoo.alerter;

public interface OnHideAlertListener {
    void onHide();
}
