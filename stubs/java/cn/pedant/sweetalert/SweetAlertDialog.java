// Stands in for cn.pedant.sweetalert.SweetAlertDialog as the code imports it: the served library
// cn.pedant.sweetalert:library 1.3 names its package cn.pedant.SweetAlert, so this class hands on to
// that dialog (types, show, dismissWithAnimation and the rest are inherited).
package cn.pedant.sweetalert;

import android.content.Context;

public class SweetAlertDialog extends cn.pedant.SweetAlert.SweetAlertDialog {

    public SweetAlertDialog(Context context, int alertType) {
        super(context, alertType);
    }
}
