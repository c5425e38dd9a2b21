/*
 * Callbacks through which changes in login state, profile choice and VPN connection are reported;
 * onVpnNotConnected also carries the OpenVPN core's ConnectionStatus.
 */
package com.calrilor.safernet.tools;

import com.calrilor.safernet.model.ProfileDto;

import de.blinkt.openvpn.core.ConnectionStatus;

/**
 * Login and VPN state as StateSender reports it.
 */
public interface IStateCallback {

    void onNeedForLogin();

    void onSavedLoginFound();

    void onProfileSelected(ProfileDto profile);

    void onVpnConnected();

    void onVpnDisconnected();

    void onVpnPaused();

    void onVpnNotConnected(ConnectionStatus level);
}
