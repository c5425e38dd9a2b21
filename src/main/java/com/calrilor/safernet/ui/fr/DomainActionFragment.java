/*
 * Shows a domain list held by the value binder and lets the user add a domain from a text field or
 * remove one by tapping its row. Neither action changes the list directly. Each is passed to
 * actionListener together with actionListenerCb, and the adapter data changes and the list redraws
 * only when that callback's onAdd or onRemove is called. The view is built once and reused, and
 * reload points the adapter at the binder's current list.
 */
package com.calrilor.safernet.ui.fr;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.holder.WhiteBlackListHolder;

import java.util.List;

public class DomainActionFragment extends Fragment {
  private View mView;
  private EditText edtDomain;
  /**
   * Receives each add and remove request together with actionListenerCb.
   */
  WhiteBlackListHolder.IActionListener actionListener;
  private ListView lv;
  private UIArrayAdapter<ProfileWhilteListResponse.WhiteListItem> adapter = null;
  SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>> valueBinder;
  /**
   * Index of the last tapped row, -1 before any tap; a second tap overwrites it, so only one
   * pending removal is tracked at a time.
   */
  private int selectedPosition = -1;

  static public DomainActionFragment create(WhiteBlackListHolder.IActionListener actionListener, SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>> valueBinder) {
    final DomainActionFragment fr = new DomainActionFragment();
    fr.actionListener = actionListener;
    fr.valueBinder = valueBinder;
    return fr;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Later calls return the cached view, so the adapter and listeners are created only once.
    return this.mView != null ? this.mView : (this.mView = initClassLayout(inflater, container));
  }

  WhiteBlackListHolder.IActionListener actionListenerCb = new WhiteBlackListHolder.IActionListener() {
    @Override
    public void onRemove(ProfileWhilteListResponse.WhiteListItem item, WhiteBlackListHolder.IActionListener cb) {
      // The row recorded by remove is deleted, rather than a search for item.
      adapter.getData().remove(selectedPosition);
      adapter.notifyDataSetChanged();
    }

    @Override
    public void onAdd(ProfileWhilteListResponse.WhiteListItem item, WhiteBlackListHolder.IActionListener cb) {
      // New domains go to the top. The field is cleared and re-enabled here after addDomain
      // disabled it; onAddFailed re-enables it without clearing.
      adapter.getData().add(0, item);
      adapter.notifyDataSetChanged();
      edtDomain.setText("");
      edtDomain.setEnabled(true);
      // The scroll to the new top row is posted 200 ms later, after the data change has been
      // notified.
      lv.postDelayed(new Runnable() {
        @Override
        public void run() {
          lv.smoothScrollToPosition(0);
        }
      }, 200);
    }
  };

  private final View.OnClickListener addClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      addDomain();
    }
  };

  private View initClassLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
    View view = inflater.inflate(R.layout.z_mgr_fr_account_wb_page, container, false);
    lv = (ListView) view.findViewById(android.R.id.list);
    edtDomain = (EditText) view.findViewById(R.id.txt_domain);
    edtDomain.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean rc = false;
        Utils.log(actionId + ":" + EditorInfo.IME_ACTION_DONE + "," + EditorInfo.IME_ACTION_UNSPECIFIED);
        // Done and unspecified editor actions add the domain and are consumed by returning true;
        // other actions get default handling.
        if (Utils.in(actionId, new Integer[]{EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_UNSPECIFIED})) {
          addDomain();
          rc = true;
        }
        return rc;
      }
    });
    view.findViewById(android.R.id.button1).setOnClickListener(addClick);
    // The adapter is built over the binder's list as it is now; reload later swaps in the current
    // one.
    adapter = new UIArrayAdapter<>(getActivity(), R.layout.z_mgr_fr_account_wb_page_item, valueBinder.getBoundValue());
    adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileWhilteListResponse.WhiteListItem>() {
      @Override
      public int[] getViewIds(int position, ProfileWhilteListResponse.WhiteListItem current, View rowView) {
        // Index 0 is the domain title and index 1 the row's click area, which match the
        // getViewById calls in doLabel.
        return new int[]{android.R.id.title, R.id.wr_item_click_handler};
      }

      @Override
      public void doLabel(final int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, final ProfileWhilteListResponse.WhiteListItem current, List<ProfileWhilteListResponse.WhiteListItem> items) {
        TextView title = (TextView) vh.getViewById(0);
        title.setText(current.domain);
        View clicker = vh.getViewById(1);
        clicker.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            remove(position, current);
          }
        });
      }
    });

    lv.setAdapter(adapter);
    return view;
  }

  /**
   * Shows the bound list again: the view is built once, and the member may have changed since.
   * The Add button gets its listener again, as a new dialog around the reused view replaces it.
   */
  public void reload() {
    if (adapter != null) {
      mView.findViewById(android.R.id.button1).setOnClickListener(addClick);
      adapter.setData(valueBinder.getBoundValue());
      adapter.notifyDataSetChanged();
    }
  }

  /** After a refused add the field is enabled again, with the text kept so that it can be corrected. */
  public void onAddFailed() {
    edtDomain.setEnabled(true);
  }

  private void addDomain() {
    String domain = edtDomain.getText().toString();
    // Empty text is ignored. Otherwise the field stays disabled until onAdd or onAddFailed.
    if (!Utils.isEmptyString(domain)) {
      Utils.hideVirtualKeyBoard(edtDomain);
      edtDomain.setEnabled(false);
      ProfileWhilteListResponse.WhiteListItem item = new ProfileWhilteListResponse.WhiteListItem();
      item.domain = domain;
      actionListener.onAdd(item, actionListenerCb);
    }
  }

  private void remove(int position, ProfileWhilteListResponse.WhiteListItem current) {
    // This must be set before the listener is asked, since the onRemove callback reads
    // selectedPosition and not its item.
    selectedPosition = position;
    actionListener.onRemove(current, actionListenerCb);
  }
}
