package com.calrilor.safernet;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;

/**
 * Base activity that sets up the content layout and the Toolbar with an animated back arrow.
 */
public abstract class AbstractBaseActivity extends AppCompatActivity {
  /*--- Variables ---*/

  private Toolbar toolbar;

  /*--- Getters ---*/

  /* Expose the Toolbar below also. */
  public Toolbar getToolbar() {
    return toolbar;
  }

  /*--- Other Helpers ---*/

  /* Set the text of the Toolbar's title view. */
  public void setTitleStr(String s) {
    // Before onPostCreate runs the toolbar is still null, so a title set that early is dropped.
    if (toolbar != null) {
      // The Toolbar must contain a view with id toolbar_title; the title goes there, not into the
      // action bar title.
      TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
      toolbarTitle.setText(s);
    }
  }

  /*--- Overrides ---*/

  /* Set the content layout if the subclass provides one. */
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int layoutResId = getContentLayoutResId();
    // A layout id of 0 skips setContentView, and the subclass builds its own content.
    if (layoutResId != 0) setContentView(layoutResId);
  }

  /* Hook up the Toolbar, if the layout includes one. */
  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // This runs in onPostCreate so the subclass layout already exists; toolbar is null if that
    // layout has no R.id.toolbar.
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setTitle("");  //clear the default title; the Toolbar's own title view is used instead.

    if (hasBackArrow() && null != toolbar) {
      final MaterialMenuDrawable icon = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
      toolbar.setNavigationIcon(icon);
      // The icon animates from its initial state to the arrow 200 ms after setup.
      toolbar.postDelayed(new Runnable() {
        @Override
        public void run() {
          icon.animateIconState(MaterialMenuDrawable.IconState.ARROW);
        }
      }, 200); //wait a bit to animate to arrow.
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Routing through onBackPressed lets a subclass override handle arrow taps too.
          onBackPressed();  //Propagate to Activity.
        }
      });
    }
  }

  /*--- Implementations ---*/

  /* Subclasses return their layout resource; 0 means no content view is set. */
  public int getContentLayoutResId() {
    return 0;
  }

  /* All subclasses have back arrow, unless overidden otherwise in inheriting class. */
  public boolean hasBackArrow() {
    return true;
  }
}
