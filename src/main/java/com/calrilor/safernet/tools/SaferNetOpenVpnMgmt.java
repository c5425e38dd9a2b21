/*
 * Wraps another OpenVPNManagement and forwards each call to it unchanged, writing a log line first
 * so VPN control actions show up in the app log; stopVPN returns the wrapped result.
 */
package com.calrilor.safernet.tools;

import de.blinkt.openvpn.core.OpenVPNManagement;

public class SaferNetOpenVpnMgmt implements OpenVPNManagement {

	private OpenVPNManagement management;
	
	public SaferNetOpenVpnMgmt(OpenVPNManagement management) {
		this.management = management;
	}
	
	@Override
	public void reconnect() {
		Utils.log("reconnecting vpn");
		management.reconnect();
	}

	@Override
	public void pause(pauseReason reason) {
		Utils.log("pausing vpn");
		management.pause(reason);
	}

	@Override
	public void resume() {
		Utils.log("resumming vpn");
		management.resume();
	}

	@Override
	public boolean stopVPN(boolean replaceConnection) {
		Utils.log("stopping vpn");
		return management.stopVPN(replaceConnection);
	}

	@Override
	public void networkChange(boolean sameNetwork) {
		Utils.log("network changing vpn");
		management.networkChange(sameNetwork);
	}
	
	@Override
	public void setPauseCallback(PausedStateCallback callback) {
		Utils.log("setPauseCallback vpn");
		management.setPauseCallback(callback);
	}

}
