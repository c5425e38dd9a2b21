/*
 * Holds process-wide app state in one static Storage: in-memory caches for login, profile, device
 * and client id, a loose key-value map, and persistence in the "dump" SharedPreferences file.
 * Strings are stored as they are, other objects as Gson JSON, and null as an empty string, which
 * read treats as absent. Getters fill their caches from preferences on first use, and the clear
 * and unsave methods wipe stored and cached copies together. Unsent requests form a url-keyed map
 * that is rewritten to preferences after each change.
 */
package com.calrilor.safernet.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.calrilor.safernet.BuildConfig;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.saved.SavedRequests;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Space {

	static public Storage storage = new Storage();
		
	static public class Storage {
		/**
		 * Values are untyped; the typed getters cast on the way out, so reading a key with the
		 * wrong getter throws ClassCastException.
		 */
		private Map<String, Object> extraValues = new HashMap<String, Object>();
		private LoginResponse activeLoginResponse;
		private ProfileDto profileDto;
		private String clientId;
		private DeviceDto deviceDto;
		public String tempStr;

		private SavedRequests requests = null;
		
		public void putExtra(String k, Object v) {
			extraValues.put(k, v);
		}
		
		@SuppressWarnings("unchecked")
		private <T> T getExtra(String k) {
			return (T) this.extraValues.get(k);
		}
		
		public Integer getIntExtra(String k) {
			return getExtra(k);
		}
		
		/**
		 * Reads and deletes in one call; a missing key returns null.
		 */
		public Integer removeIntExtra(String k) {
			Integer vl = getIntExtra(k);
			extraValues.remove(k);
			return vl;
		}
		
		public String getStringExtra(String k) {
			return getExtra(k);
		}
		
		/**
		 * ANDROID_ID is read once and cached; a null or empty cache triggers another read.
		 */
		public String getClientId(Context context) {
			if (Utils.isEmptyString(clientId)) {
				clientId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			
			return clientId;
		}
		
		/**
		 * getGenClass inspects the concrete class's first generic interface, not its superclass,
		 * and returns that interface's first type argument.
		 */
		public abstract static class GenWrapper<T> {
			public Type getGenClass() {
				ParameterizedType type = (ParameterizedType) getClass()
						.getGenericInterfaces()[0];
				return type.getActualTypeArguments()[0];
			}
		}
		
		/**
		 * commit writes synchronously, so the value is stored when this returns; null becomes an
		 * empty string, which readers take as no value.
		 */
		public void saveData(Context ctx, String name, Object obj) {
			SharedPreferences prefs = ctx.getSharedPreferences("dump", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			if (obj != null) {
				if (obj instanceof String) {
					editor.putString(name, (String) obj);
				} else {
					String json = new Gson().toJson(obj);
					editor.putString(name, json);	
				}
			} else {
				editor.putString(name, "");
			}
			
			editor.commit();
		}

		public String readData(Context ctx, String name) {
			SharedPreferences prefs = ctx.getSharedPreferences("dump", Context.MODE_PRIVATE);
			// Missing keys read as an empty string.
			return prefs.getString(name, "");
		}
		
		private <T> Type getGenClass(GenWrapper<T> callback) {
			ParameterizedType type = (ParameterizedType) callback.getClass()
					.getGenericInterfaces()[0];
			return type.getActualTypeArguments()[0];
		}

		private <T> T convert(String json, Class<T> clazz) {
			return new Gson().fromJson(json, clazz);
		}

		private <T> T convert(String json, Type type) {
			return new Gson().fromJson(json, type);
		}
		
		/**
		 * Loads unsent requests from preferences once under the instance lock, falling back to an
		 * empty set when nothing is stored or parsing yields null.
		 */
		private void initSavedRequests(Context context) {
			synchronized (this) {
				if (requests == null) {
					requests = read(context, "unsent.dt", SavedRequests.class);
				}
				
				if (requests == null) {
					requests = new SavedRequests();
				}
			}
		}
		
		public SavedRequests getSavedRequests(Context context) {
			initSavedRequests(context);
			
			return requests;
		}
		
		/**
		 * The whole remaining set is written back after the removal.
		 */
		public void removeFromUnsentRequest(Context context, String url) {
			initSavedRequests(context);
			
			requests.requests.remove(url);
			
			saveData(context, "unsent.dt", requests);
		}
		
		/**
		 * A repeated url replaces its earlier parameter, and the whole set is then rewritten to
		 * unsent.dt.
		 */
		public void addUnsentRequest(Context context, String url, Object param) {
			initSavedRequests(context);

			requests.requests.put(url, param);
			
			saveData(context, "unsent.dt", requests);
		}
		
		/**
		 * Empty or missing data gives null without parsing.
		 */
		public <T> T read(Context ctx, String name, Class<T> clazz) {
			String data = readData(ctx, name);
			return Utils.isEmptyString(data) ? null : convert(data, clazz);
		}

		public <T> T read(Context ctx, String name, Type type) {
			String data = readData(ctx, name);
			return Utils.isEmptyString(data) ? null : (T) convert(data, type);
		}
		
		public void setActiveLoginResponse(LoginResponse loginResponse, Context context) {
			activeLoginResponse = loginResponse;
			Space.storage.saveData(context, "active.login", loginResponse);
		}
		
		/**
		 * Round-trips through JSON to hand the caller a separate object; a null login serialises
		 * to JSON null and comes back as null.
		 */
		public LoginResponse getCopyOfActiveLoginResponse(Context context) {
			LoginResponse login = getActiveLoginResponse(context);
			String json = new Gson().toJson(login);
			
			return new Gson().fromJson(json, LoginResponse.class);
		}
		
		/**
		 * Prefers the in-memory login and falls back to preferences without caching what it read.
		 */
		public LoginResponse getActiveLoginResponse(Context context) {
			return activeLoginResponse != null ? activeLoginResponse : Space.storage.read(context, "active.login", LoginResponse.class);
		}
		
		/**
		 * Reads preferences every time, ignoring the cached login.
		 */
		public LoginResponse readActiveLoginResponse(Context context) {
			return Space.storage.read(context, "active.login", LoginResponse.class);
		}
		
		public AgeRangeFilterResponse ageRangeFilterResponse;
		/**
		 * Returns the cached device, or else builds one from the stored profile, which saves that
		 * profile again and caches both; without a stored profile the result is null.
		 */
		public DeviceDto getDeviceDto(Context context) {			
			if (deviceDto != null) {
				return deviceDto;
			}
			
			ProfileDto profile = getProfileDto(context);
			
			return profile != null ? createDeviceDto(profile, context) : null;
		}
		
		public ProfileDto getProfileDto(Context context) {
			if (profileDto == null) {
				this.profileDto = Space.storage.read(context, "active.profile", ProfileDto.class);
			}
			
			return this.profileDto;
		}
		
		public void unsaveProfile(Context context) {
			Space.storage.saveData(context, "active.profile", null);
			Space.storage.profileDto = null;
			Space.storage.deviceDto = null;
		}
		
		/**
		 * Clears the paused VPN data, resets state.value to 0 and wipes login and profile in both
		 * preferences and cache before announcing the logout.
		 */
		public void clearLogin(Context context) {
			Utils.log("clearing ...");
			Space.storage.saveData(context, "paused.vpn", null);
			Space.storage.saveData(context, "state.value", 0);
			setActiveLoginResponse(null, context);
			Space.storage.saveData(context, "active.profile", null);
			Space.storage.profileDto = null;
			Space.storage.deviceDto = null;
			
			Utils.log("cleared ...");
			
			StateSender.sendLogout();
		}
		
		public DeviceDto createDeviceDto(ProfileDto dto, Context context) {
			return createDeviceDto(dto, true, context);
		} 
		
		/**
		 * Device fields come from BuildConfig, the Build constants and the cached client id; the
		 * profile is cached whether or not it is saved.
		 */
		public DeviceDto createDeviceDto(ProfileDto dto, boolean saveProfile, Context context) {
			if (saveProfile) {
				Space.storage.saveData(context, "active.profile", dto);
			}
			
			DeviceDto deviceDto = new DeviceDto();
			deviceDto.appVersion = BuildConfig.VERSION_NAME;
			deviceDto.name = Build.MODEL;
			deviceDto.osVersion = Build.VERSION.SDK_INT;
			deviceDto.vendor = Build.MANUFACTURER;
			deviceDto.profileId = dto.profileId;
			
			deviceDto.clientId = getClientId(context);
			
			this.deviceDto = deviceDto;
			this.profileDto = dto;
			
			return deviceDto;
		}
	}
}
