/*
 * Shows a note that covers 75% of the screen height, with a WebView on a bundled HTML page, but
 * only when started with one specific action. Any other action skips the layout, fetches profiles
 * and finishes. "Try now" asks the server for a checkout URL, opens it in a browser and stores the
 * "try.st.dat" flag as true. On each later resume that flag triggers a profile reload. When
 * Utils.isFreemium then returns false, the flag is cleared and the activity closes. Back, cancel
 * and outside taps all store the flag as false.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.model.response.TryNowToPaidResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;

public class ZSafernetFreemiumNoteActivity extends SafernetBaseActivity {
    @Bind(R.id.wr_item)
    View wrContent;
    @Bind(R.id.top_level_root)
    View topRoot;
    @Bind(R.id.webView)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // Only this exact action string leads to setContentView and DepInjector.bind. Without them
        // the @Bind views stay unassigned, so setup must never run on the other branch.
        if (Utils.in(action, new String[] {"com.calrilor.safernet.show.freemium.node"})) {
            setContentView(R.layout.activity_zsafernet_freemium_note);
            DepInjector.bind(this);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The height is 75% of the screen height, rounded up. For example, 1920 px × 0.75
            // gives 1440, and 1001 px gives 750.75, which rounds up to 751.
            int height = (int) Math.ceil(displayMetrics.heightPixels * 0.75);

            setup(height);

            wrContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 200);
        } else {
            callProfilesDetails();
        }
    }

    @OnClick(R.id.top_level_root)
    void onTopLevelRootClicked() {
        onBackPressed();
    }

    /**
     * The profile response is never inspected: success and failure both finish the activity, and
     * failure first shows the error message as a toast.
     */
    private void callProfilesDetails () {
        Utils.log("*********");
        Utils.log("Calling PLAN_ID");
        Utils.log("*********");


        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        endpoint.getProfiles(new IResponseHandler<ProfileListResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetFreemiumNoteActivity.this);
            }

            @Override
            public void onSuccess(ProfileListResponse response) {
                dialog.close();
                ZSafernetFreemiumNoteActivity.this.finish();
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(ZSafernetFreemiumNoteActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
                ZSafernetFreemiumNoteActivity.this.finish();
            }
        });
    }

    /**
     * Sizes the content wrapper to h pixels and passes the "feature" extra to the page, turning a
     * null extra into an empty string so getFeature never returns null. The page load waits 80 ms
     * after setup.
     */
    private void setup(int h) {
        wrContent.getLayoutParams().height = h;

        String feature = getIntent().getStringExtra("feature");
        if (feature == null) {
            feature = "";
        }

        // Exposes getFeature to the page's JavaScript under the global name "binding".
        webView.addJavascriptInterface(new WebAppInterface(feature), "binding");
        // A plain WebViewClient makes link navigation load inside this WebView instead of handing
        // it to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("file:///android_asset/freemium-note.html");
            }
        }, 80);
    }

    @OnClick(R.id.btn_cancel)
    void onBtnCancelClicked() {
         onBackPressed();
    }

    @OnClick(R.id.btn_try_now)
    void onBtnTryNowClicked() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        // The handler owns its own progress dialog, which it opens in onStarted and closes on
        // every outcome.
        endpoint.tryNowToPaid(new IResponseHandler<TryNowToPaidResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetFreemiumNoteActivity.this);
            }

            @Override
            public void onSuccess(TryNowToPaidResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    ZSafernetFreemiumNoteActivity.this.onTryNowSucceeded(response);
                } else {
                    // A response that arrives but is not successful goes through onFailure, so the
                    // dialog close and the toast live in one place.
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(ZSafernetFreemiumNoteActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onTryNowSucceeded(TryNowToPaidResponse response) {
        String url = response.url;
        if (!url.startsWith("http")) {
            String sep = "";

            if (!url.startsWith("/")) {
                sep = "/";
            }

            Uri uri = Uri.parse("https://app.example/api/");

            url = uri.getScheme() + "://" + uri.getHost() + sep + url;
        }

        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);

        // Storing true here is what makes onPostResume start the plan check when the user comes
        // back from the browser.
        Space.storage.saveData(this, "try.st.dat", true);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // This runs after every resume. A missing value reads as null and is treated like false.
        Boolean tryState = Space.storage.read(this, "try.st.dat", Boolean.class);

        if (tryState != null && tryState) {
            loadPlanId();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    private void checkPlanId() {
        // Nothing happens while the account is still freemium, so the flag stays true and the next
        // resume checks again.
        if (!Utils.isFreemium(this)) {
            // Clearing the flag stops later resumes from fetching profiles again; the activity
            // then finishes 300 ms later.
            Space.storage.saveData(this, "try.st.dat", false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZSafernetFreemiumNoteActivity.this.finish();
                }
            }, 300);
        }
    }

    /**
     * Reloads profiles behind a progress dialog and continues to checkPlanId only on a successful
     * response. On failure it shows a toast and the activity stays open.
     */
    private void loadPlanId() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        AppCompatActivity activity = this;

        endpoint.getProfiles(new IResponseHandler<ProfileListResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog((AppCompatActivity) activity);
            }

            @Override
            public void onSuccess(ProfileListResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    ZSafernetFreemiumNoteActivity.this.checkPlanId();
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText((AppCompatActivity) activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @OnClick(R.id.top_level_root)
    void onOutsideClicked() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared before leaving so that a later opening of this screen does not start
        // a plan check. The cancel button and taps on the root view both end up here.
        Space.storage.saveData(ZSafernetFreemiumNoteActivity.this, "try.st.dat", false);
        ZSafernetFreemiumNoteActivity.super.onBackPressed();
    }

    public class WebAppInterface {
        public String feature;

        /** Instantiate the interface with the feature name */
        public WebAppInterface(String feature) {
            this.feature = feature;
        }

        /** Return the feature name to the web page */
        @JavascriptInterface
        public String getFeature() {
            return feature;
        }
    }
}
