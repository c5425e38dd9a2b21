/*
 * Shows and edits one day's time window from a profile schedule on a circular range selector, with
 * start and end labels. onSelected loads the stored times into the selector after a fade-in. Each
 * thumb drag reaches _onValueChanged, which updates a label through display and, for a valid range
 * that is not inverted, runs checkIfShouldSave two seconds later. That check hands a request to
 * the listener given to create when the labels differ from the stored strings.
 */
package com.calrilor.safernet.ui.fr;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.model.request.SetProfileScheduleRuleReq;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.UICircleRangeSelector;

public class DailyLimitFragment extends ProfileDetailFragment {
  private ProfileDetailResponse.Schedule schedule;
  private String day;
  private View mView;
  private UICircleRangeSelector selector;
  private TextView txtStartTime;
  private TextView txtEndTime;
  private AccountFragment.IValueListener<SetProfileScheduleRuleReq> valueListener;

  /**
   * create must be used to build the fragment, since schedule, day and valueListener are later
   * read without null checks; schedule.get(day) must give a start and an end string.
   */
  static public DailyLimitFragment create(String day, final ProfileDetailResponse.Schedule schedule, AccountFragment.IValueListener<SetProfileScheduleRuleReq> valueListener) {
    final DailyLimitFragment ret = new DailyLimitFragment();
    ret.schedule = schedule;
    ret.day = day;
    ret.valueListener = valueListener;
    return ret;
  }

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Utils.log("inflating: " + day);
    // The view is inflated once and kept in mView, so the selector listeners from initClassLayout
    // are attached only once.
    return this.mView != null ? this.mView : (this.mView = initClassLayout(inflater, container));
  }

  /**
   * The label of the touched thumb grows to the giant size and the other shrinks to the large
   * size.
   */
  private void _onThumbSelected(boolean start, boolean inverted) {
    TextView big, small;
    if (start) {
      big = txtStartTime;
    } else {
      big = txtEndTime;
    }

    if (start) {
      small = txtEndTime;
    } else {
      small = txtStartTime;
    }
    float textBigSize = getActivity().getResources().getDimensionPixelSize(R.dimen.z_mgr_text_size_gaint);
    float textSmallSize = getActivity().getResources().getDimensionPixelSize(R.dimen.z_mgr_text_size_large);
    float currentSize = big.getTextSize();
    // If the touched label is already at the giant size, nothing is animated, so touching the same
    // thumb again does not replay the swap.
    if (currentSize != textBigSize) {
      animate(big, textSmallSize, textBigSize);
      animate(small, textBigSize, textSmallSize);
    }

  }

  /**
   * Inverted flag from the latest value change; the delayed check reads it when it runs, not when
   * it was posted.
   */
  private boolean lastInverted = false;

  private void checkIfShouldSave() {
    if (!lastInverted) {
      String[] values = schedule.get(day);
      final String txtStart = txtStartTime.getText().toString();
      final String txtEnd = txtEndTime.getText().toString();
      Utils.log(values[0] + "," + values[1]);
      Utils.log(txtStart + "," + txtEnd);
      // Labels are written with Utils.time, so a request is sent only when that text differs from
      // a stored string.
      if (!values[0].equals(txtStart) || !values[1].equals(txtEnd)) {
        SetProfileScheduleRuleReq req = new SetProfileScheduleRuleReq();
        req.enabled = 1;
        req.day = day;
        req.start = txtStart;
        req.end = txtEnd;
        req.title = schedule.title;

        valueListener.onValueChanged(req);
      }
    }
  }

  private void _onValueChanged(boolean start, float value, boolean inverted) {
    display(start, value);
    lastInverted = inverted;
    // While the selector reports an invalid range or the thumbs are inverted, only the label is
    // updated and no check is posted.
    if (selector.isRangeInvalid() || (lastInverted != inverted) || (lastInverted)) return;

    // Each value change posts its own check, so a drag queues several; each one reads the labels
    // as they are when it runs.
    txtEndTime.postDelayed(new Runnable() {
      @Override
      public void run() {
        checkIfShouldSave();
      }
    }, 2000);
  }

  private View initClassLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
    View view = inflater.inflate(R.layout.z_mgr_fr_account_daily_limit_selector_page, container, false);
    selector = (UICircleRangeSelector) view.findViewById(R.id.ui_range_selector);
    txtStartTime = (TextView) view.findViewById(R.id.txt_start);
    txtEndTime = (TextView) view.findViewById(R.id.txt_end);
    selector.setThumbSelectionListener(new UICircleRangeSelector.IThumbSelectionListener() {
      @Override
      public void onSelectionChanged(boolean thumbStart, boolean inverted) {
        _onThumbSelected(thumbStart, inverted);
      }

      @Override
      public void onValueChanged(boolean thumbStart, float value, boolean inverted) {
        _onValueChanged(thumbStart, value, inverted);
      }
    });
    selector.setSelectability(new UICircleRangeSelector.ISelectability() {
      @Override
      public boolean canSelect(float start, float end) {
        // For example, start 10 with end 0 is accepted, because an end of 0 stands for the last
        // tick, while start 10 with end 5 is refused.
        return (start < end || end == 0);
      }
    });
    return view;
  }

  @Override
  public void onUnSelected() {
  }

  private void display(boolean start, float time) {
    if (selector.isRangeInvalid()) {
      float[] range = selector.getRange();
      // For an invalid range, a negative start shows "~" with an empty end; otherwise the start
      // time is shown and the end shows "~".
      if (range[0] < 0) {
        txtStartTime.setText("~");
        txtEndTime.setText("");
      } else {
        String startT = Utils.time((int) range[0]);
        txtStartTime.setText(startT);
        txtEndTime.setText("~");
      }
    } else {
      TextView targetView = start ? txtStartTime : txtEndTime;
      int tick = (int) time;
      // An end tick of 0 is shown as getTickCount(), so the end of the dial reads as its highest
      // value rather than as zero.
      if (!start && (tick == 0)) {
        tick = selector.getTickCount();
      }
      targetView.setText(Utils.time(tick));
    }
  }

  private void animate(final TextView txt, float min, float max) {
    ValueAnimator animator = ValueAnimator.ofFloat(min, max);
    animator.setStartDelay(50);
    animator.setDuration(400);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float size = (Float) animation.getAnimatedValue();
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
      }
    });
    animator.start();
  }

  private int getMinuteValue(String time) {
    return Utils.time(time);
  }

  @Override
  public void onSelected() {
    // The selector is emptied before the fade-in, and the stored range is applied only when the
    // fade ends; mView must already exist, so onCreateView has to have run.
    selector.setRange(0, 0, false);
    final Animation anim = new AlphaAnimation(0, 1);
    anim.setInterpolator(new DecelerateInterpolator());
    anim.setDuration(200);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        String[] times = schedule.get(day);
        int start = getMinuteValue(times[0]);
        int end = getMinuteValue(times[1]);
        display(true, start);
        display(false, end);
        selector.setRange(start, end, true);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    mView.startAnimation(anim);
    Utils.log("selecting: " + day);
  }
}
