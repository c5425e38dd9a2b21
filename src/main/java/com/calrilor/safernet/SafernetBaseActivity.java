/*
 * Base activity that gates screens on a stored login, sets up the shared toolbar and delivers app
 * events on the main thread. A StateSender listener wraps each Event in a Message and posts it to
 * evtHdlr, which calls onHandleEvent. The listener is released in onStop and onDestroy and
 * registered again in onRestart. Screens other than SafernetMainActivity are sent to it whenever
 * no active login response is stored, checked in onPostCreate and in each onResume. onInit runs
 * only once the login check passes, or always for the main activity.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StateSender;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.tools.evt.Event;
import com.calrilor.safernet.tools.evt.IEventListener;

public class SafernetBaseActivity extends AppCompatActivity {


    private Handler evtHdlr;
    private IEventListener evtListener;
    protected StateSender stateSender;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateSender = new StateSender(this);
        // The listener reads evtHdlr only when an event arrives, so it relies on the handler
        // assigned just below.
        stateSender.doEventListner(evtListener = new IEventListener() {
            @Override
            public void onEvent(Event evt) {
                Message msg = new Message();
                msg.obj = evt;
                evtHdlr.sendMessage(msg);
            }
        });
        // Created on the thread running onCreate, which is the main thread, so onHandleEvent runs
        // there whatever thread raised the event; messages whose obj is not an Event are dropped.
        evtHdlr = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.obj instanceof Event) {
                    onHandleEvent((Event) msg.obj);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // goToLogin's target is exempt, so it never redirects to itself.
        if(this instanceof SafernetMainActivity){

        }
        else {
            if(!isLoggedIn()) {
                goToLogin();
            }
        }
    }

    private void goToLogin() {
        Intent intent = new Intent(this,SafernetMainActivity.class);
        // CLEAR_TOP finishes the activities above an existing SafernetMainActivity in the task
        // instead of stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    public boolean isLoggedIn() {
        return Space.storage.getActiveLoginResponse(getApplicationContext()) != null;
    }


    private void checkLogin(){
        if(isLoggedIn()){
            onInit();
        }
        else {
            goToLogin();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            final MaterialMenuDrawable icon = new MaterialMenuDrawable(this, Color.WHITE,
                    MaterialMenuDrawable.Stroke.REGULAR);

            mToolbar.setNavigationIcon(icon);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // The navigation icon turns into an arrow 200 ms after toolbar setup; tapping it acts
            // as Back.
            mToolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    icon.animateIconState(MaterialMenuDrawable.IconState.ARROW);
                }
            }, 200);

            View btn = mToolbar.findViewById(R.id.btn_parent_net_toggler);
            if(btn != null) {
                // Subclasses show the toggle button by overriding hasToggleBotton; by default it
                // is hidden.
                if (!hasToggleBotton()) {
                    mToolbar.findViewById(R.id.btn_parent_net_toggler).setVisibility(View.GONE);
                } else {
                    mToolbar.findViewById(R.id.btn_parent_net_toggler).setVisibility(View.VISIBLE);
                }
            }
        }
        if(this instanceof SafernetMainActivity){
            onInit();
        }
        else {
            checkLogin();
        }
    }

    protected boolean hasToggleBotton() {
        return false;
    }

    protected void onInit() {

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stateSender.release();
        Utils.log(getClass().getCanonicalName() + " is destroying ");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop released the sender; the screen takes events again once it is shown again.
        stateSender.doEventListner(evtListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stateSender.release();
        Utils.log(getClass().getCanonicalName() + " is destroying ");
    }

    /**
     * By default the screen finishes on LOGOUT; a subclass that overrides this must call super to
     * keep that behaviour.
     */
    public void onHandleEvent(Event evt) {
        if(evt.type == Event.Type.LOGOUT){
            finish();
        }
    }
}
