/*
 * Lists the devices of the current profile and lets the user rename or unlink each one. load
 * fetches the list, stores the response, and draw builds a fresh adapter over it.
 * Swipe-to-refresh, onSelected on a missing or empty list, and a forced profile change all call
 * load. The row buttons open a dialog, send the request, and on success change only the local
 * list. Every failure, including a null or unsuccessful response, ends in a toast with the
 * message.
 */
package com.calrilor.safernet.ui.fr;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

public class DevicesFragment extends ProfileDetailFragment {
  private View mView;
  private DeviceListResponse response;
  private UIArrayAdapter<DeviceListResponse.Device> adapter;
  /**
   * Gives the profile whose devices are shown; it is read again on each request, so the next load
   * uses a changed profile.
   */
  private AccountFragment.IValueBinder<ProfileDto> profileValueBinder;
  @Bind(R.id.refresher)
  SwipeRefreshLayout refresher;
  @Bind(android.R.id.list)
  ListView lv;

  static public DevicesFragment create(AccountFragment.IValueBinder<ProfileDto> profileValueBinder) {
    final DevicesFragment ret = new DevicesFragment();
    ret.profileValueBinder = profileValueBinder;
    return ret;
  }

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    if (this.mView != null)
      return this.mView;
    mView = inflater.inflate(R.layout.z_mgr_fr_devices, container, false);
    // Fills the @Bind fields from the inflated view; refresher and lv stay null until this runs,
    // so it must come before the refresh listener is set.
    DepInjector.bind(this, mView);
    refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        load();
      }
    });
    refresher.setColorSchemeColors(getFragmentActivity().getResources().getIntArray(R.array.google_colors));
    return mView;
  }

  private void draw() {
    // A new adapter is made on each successful load, so the row listeners always refer to the
    // latest device list.
    adapter = new UIArrayAdapter<>(getFragmentActivity(), R.layout.z_mgr_fr_devices_list_item, response.devices);
    adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<DeviceListResponse.Device>() {
      @Override
      public int[] getViewIds(int position, DeviceListResponse.Device current, View rowView) {
        // The order of these ids fixes the indexes that doLabel uses: 0 name, 1 profile, 2 edit, 3
        // remove.
        return new int[]{android.R.id.text1, android.R.id.text2, R.id.z_mgr_btn_edit, R.id.z_mgr_btn_remove};
      }

      @Override
      public void doLabel(final int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, final DeviceListResponse.Device current, List<DeviceListResponse.Device> items) {
        TextView device = (TextView) vh.getViewById(0);
        device.setText(current.nameCanonical);
        TextView profile = (TextView) vh.getViewById(1);
        // Every row shows the same title, because all the listed devices were fetched for this one
        // profile.
        profile.setText(profileValueBinder.getValue().title);
        View btnEdit = vh.getViewById(2);
        btnEdit.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            edit(current);
          }
        });
        View btnRemove = vh.getViewById(3);
        btnRemove.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The position is captured when the row is labelled and is later used to delete that
            // index from the adapter data.
            askToRemove(position, current);
          }
        });
      }
    });

    lv.setAdapter(adapter);
  }

  private void onEdited(String name, DeviceListResponse.Device device) {
    device.nameCanonical = name;
    // Only the local name is changed; the list is not fetched again after a rename.
    adapter.notifyDataSetChanged();
  }

  private void doEdit(final String name, final DeviceListResponse.Device device) {
    ProfileDto profile = profileValueBinder.getValue();
    IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
    endpoint.doUpdateDevice(profile, device, name, new IResponseHandler<ApiBaseResponse>() {
      @Override
      public void onStarted() {

      }

      @Override
      public void onSuccess(ApiBaseResponse response) {
        // A null or unsuccessful response is passed to onFailure with status 0, so the same toast
        // shows the server message or "Empty response".
        if (response != null && response.isSuccessful()) {
          onEdited(name, device);
        } else {
          onFailure(0, new Exception(response != null ? response.message : "Empty response"));
        }
      }

      @Override
      public void onFailure(int statusCode, Throwable cause) {
        Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }

  private void edit(final DeviceListResponse.Device device) {
    Utils.showInputDialog(getFragmentActivity(), "Edit device name", device.nameCanonical, "Enter device name here", 3, 100, new Utils.InputCallback() {
      @Override
      public void onInput(Utils.ICloseable ifDialog, String input) {
        // Input that Utils.isEmptyString treats as empty sends no request.
        if (!Utils.isEmptyString(input)) {
          doEdit(input, device);
        }
      }
    });
  }

  private void onRemoved(int position, DeviceListResponse.Device device) {
    // The deletion uses the captured position, so that index must still hold the device when the
    // sign-out succeeds.
    adapter.getData().remove(position);
    adapter.notifyDataSetChanged();
  }

  private void doRemove(final int position, final DeviceListResponse.Device device) {
    IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
    ProfileDto profile = profileValueBinder.getValue();
    // The sign-out needs the stored login token as well as the profile and device ids.
    LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getFragmentActivity());
    endpoint.doSignout(profile.profileId, device.deviceId, loginResponse.token, new IResponseHandler<ApiBaseResponse>() {
      @Override
      public void onStarted() {

      }

      @Override
      public void onSuccess(ApiBaseResponse response) {
        if (response != null && response.isSuccessful()) {
          onRemoved(position, device);
        } else {
          onFailure(0, new Exception(response != null ? response.message : "Empty response"));
        }
      }

      @Override
      public void onFailure(int statusCode, Throwable cause) {
        Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }

  private void askToRemove(final int position, final DeviceListResponse.Device device) {
    int color = Utils.getColor(R.color.mgr_red_2, getFragmentActivity());
    Utils.showConfirmDialog(getFragmentActivity(), "Device unlink", "Are you sure you want to disconnect this device?", color, new Utils.IConfirmable() {
      @Override
      public void onConfirm() {
        doRemove(position, device);
      }
    });
  }

  @Override
  public void onSelected() {
    // The list loads only if nothing was fetched yet or the last list was empty; otherwise the
    // earlier rows stay.
    if (response == null || response.devices.isEmpty()) {
      load();
    }
  }

  @Override
  public void notifyProfileChanged(boolean forceRefresh) {
    // Without forceRefresh, the response is dropped so that the next onSelected loads; the rows
    // already shown remain until then.
    if (forceRefresh) load();
    else clear();
  }

  private void clear() {
    this.response = null;
  }

  private void load() {
    IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
    ProfileDto profile = profileValueBinder.getValue();
    endpoint.getProfileDevices(profile, new IResponseHandler<DeviceListResponse>() {
      @Override
      public void onStarted() {
        // The spinner is shown when the request starts and hidden on both the success and the
        // failure path.
        refresher.setRefreshing(true);
      }

      @Override
      public void onSuccess(DeviceListResponse res) {
        refresher.setRefreshing(false);
        if (res != null && res.isSuccessful()) {
          response = res;
          draw();
        } else if (res == null) {
          onFailure(0, new Exception("Empty response"));
        } else {
          // A response that arrives but is not successful passes its own status and message to
          // onFailure.
          onFailure(res.status, new Exception(res.message));
        }
      }

      @Override
      public void onFailure(int statusCode, Throwable cause) {
        refresher.setRefreshing(false);
        Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }
}
