/*
 * Asks the user whether to install a newer app version, using a confirm dialog whose message is
 * the description field of the JSON passed in the "json" extra. On creation it first records the
 * current time in milliseconds under "r-version.ch" through Space.storage. It then shows the
 * dialog 200 ms later. One callback opens the app's store page and then leaves, another only
 * leaves, and the third does nothing. A second timer closes the dialog and the screen after one
 * minute if the dialog is still open.
 */
package com.calrilor.safernet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.response.AppVersionResponse;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;

public class ShowUpdateMessageActivity extends AppCompatActivity {
    @Bind(R.id.wr_item)
    View mView;

    MaterialDialog dialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and stores the timestamp as a decimal string, e.g.
        // "1700000000000".
        Space.storage.saveData(this, "r-version.ch", "" + System.currentTimeMillis());
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle("");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_update_message);
        DepInjector.bind(this);


        // Touches outside the dialog-styled window do not close it, so the user must answer or
        // wait for the timeout.
        setFinishOnTouchOutside(false);

        // mView is bound only after setContentView, so show is posted on it to run 200 ms later.
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
            }
        }, 200);

    }

    private void show() {
        Gson gson = new Gson();
        String json = getIntent().getStringExtra("json");
        // The dialog is kept in a field so that tryToClose can later check whether it is still
        // showing.
        dialog =  Utils.showConfirmDialog(this, "New Version Available", gson.fromJson(json, AppVersionResponse.AppVersionResponseData.class).description, R.color.z_mgr_text_color_normal, R.color.z_mgr_color_background, R.color.z_mgr_text_color_normal, "Yes", "No", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                onNo();
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                onYes();
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });

        // 60000 ms is one minute. If the user has not answered by then, tryToClose dismisses the
        // dialog and the screen.
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                tryToClose();
            }
        }, 60000);
    }

    /**
     * Dismisses and finishes only while the dialog is still showing, so an answer given earlier is
     * not followed by a second finish. Any exception here is ignored.
     */
    private void tryToClose() {
        try {
            if (mView != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    finish();
                }
            }
        } catch (Exception ex) {

        }
    }

    private void onYes() {
        String appPackageName = getPackageName();

        try {
            // Tries the store app's market: scheme first. If no activity handles it, it falls back
            // to the web page for the same package id, and if that also fails it shows a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (Exception ex) {
                Toast.makeText(this, "Google Play is not installed on this device", Toast.LENGTH_LONG).show();
            }

        }

        // Runs whether or not a store page opened, so this screen always leaves after the user
        // accepts.
        onNo();

    }


    /**
     * Leaving goes through the back action, which finishes this activity.
     */
    private void onNo() {
        onBackPressed();
    }
}
