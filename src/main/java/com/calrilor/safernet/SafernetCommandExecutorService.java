/*
 * Keeps the app's VPN tunnel running from commands, VPN state changes and timers. Callers reach
 * the running service through the static instance, using the binder's createIfNotExist and
 * execute; execute passes a CommandType to a handler that init registered. onCreate registers a
 * screen-state receiver, binds to the OpenVPN service and starts a main-thread Handler loop. That
 * loop checks usage every minute, runs a daily version check and ends timed pauses. VPN state
 * changes arrive through a static VpnStatus listener and go to onStateUpdated, which stores
 * connection flags, reports tunnel addresses and, on a stalled connection, pauses the tunnel and
 * asks the server whether to reconnect. The network and boot handlers read those stored flags to
 * restart a tunnel that closed unexpectedly.
 */
package com.calrilor.safernet;

import static com.calrilor.safernet.tools.Space.storage;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.AppVersionResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.receivers.ScreenStateReceiver;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StartVpnFromStratchUtil;
import com.calrilor.safernet.tools.StateSender;
import com.calrilor.safernet.tools.Utils;

import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only one service object is tracked: onCreate overwrites the static instance, and onDestroy
 * clears it only while it still points to that object.
 */
public class SafernetCommandExecutorService extends Service
{
    /**
     * What onBind hands out, and the app's ICommandExecutor (RemoteEndpointFactory.lookup): both
     * reach the running service through the static instance.
     */
    public static class CommandExecutorServiceBinder extends Binder implements ICommandExecutor
    {
        /**
         * Returns the static field, so the result is null before onCreate has run or after
         * onDestroy.
         */
        public SafernetCommandExecutorService getServiceInstance()
        {
            return instance;
        }

        /**
         * Reports at once when the service runs. Otherwise starts it, so that it keeps running,
         * and binds to it only to learn when it has been created.
         */
        @Override
        public void createIfNotExist(Context context, final IResponseHandler<Boolean> handler)
        {
            // onStarted fires before any check, even when the service is already running.
            handler.onStarted();
            if (instance != null)
            {
                handler.onSuccess(true);
                return;
            }
            // The start, the bind and the unbind all use the application context, so the
            // ServiceConnection is registered and removed on the same context.
            final Context app = context.getApplicationContext();
            Intent intent = new Intent(app, SafernetCommandExecutorService.class);
            // Without this start, unbinding right after connection would let the system destroy a
            // service that existed only for this bind.
            app.startService(intent);
            boolean bound = app.bindService(intent, new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    // The connection serves only as a signal: onServiceConnected arrives after
                    // onCreate and onBind have run, so instance is set by then unless the service
                    // was destroyed in between.
                    app.unbindService(this);
                    if (instance != null)
                        handler.onSuccess(true);
                    else
                        handler.onFailure(500, new IllegalStateException("Command service did not start"));
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                }
            }, Context.BIND_AUTO_CREATE);
            // A false result means no connection callback will follow, so the failure is reported
            // here with the same 500 code as the other failure path.
            if (!bound)
                handler.onFailure(500, new IllegalStateException("Command service cannot be bound"));
        }

        /**
         * Throws when the service does not run; see createIfNotExist.
         */
        @Override
        public void execute(CommandType type, IResponseHandler<Void> handler)
        {
            // The static field is copied into a local, so the check and the call use the same
            // object even if onDestroy clears the field in between.
            SafernetCommandExecutorService service = instance;
            if (service == null)
                throw new IllegalStateException("Command service is not running");
            // The command runs synchronously on the caller's thread. The optional handler then
            // gets onSuccess, but no onStarted.
            service.doExecute(type);
            if (handler != null)
                handler.onSuccess(null);
        }
    }

    /**
     * Holds one action per CommandType; the actions are stored in commands by init.
     */
    private interface ICommandHandler
    {
        public void handle();
    }

    /**
     * init registers handlers only for SYNC_APPS, LOGOUT_PW, LOGOUT, BOOT, NET_STATE_CHANGED,
     * STOP_VPN and PAUSE_VPN. Executing READY, SCREEN_ON, SCREEN_OFF, START_VPN, RESUME_VPN or
     * SCHEDULE finds no entry and does nothing.
     */
    public enum CommandType
    {
        READY, BOOT, NET_STATE_CHANGED,
        SCREEN_ON, SCREEN_OFF,
        START_VPN, STOP_VPN, LOGOUT, LOGOUT_PW,
        PAUSE_VPN, RESUME_VPN, SCHEDULE, SYNC_APPS
    }

    /**
     * Set in onCreate and cleared in onDestroy. The binder methods and the static state listener
     * read it to reach the live service.
     */
    private static SafernetCommandExecutorService instance;
    /**
     * Interval in milliseconds between periodic usage checks; 60000 is one minute.
     */
    private static int USAGE_CHECK_DELAY = 60000;

    /**
     * Registers once when the class loads, before any service object exists. Updates that arrive
     * while instance is null are dropped, and the listener stays registered after the service is
     * destroyed.
     */
    static
    {
        VpnStatus.addStateListener(new VpnStatus.StateListener()
        {
            @Override
            public void updateState(String state,
                                    String logmessage,
                                    int localizedResId,
                                    ConnectionStatus level)
            {
                // statusUpdateHandler is the handler built in onCreate, which passes each update
                // on to onStateUpdated.
                if (instance != null)
                    instance.statusUpdateHandler.handle(state, logmessage, localizedResId, level);
            }

            @Override
            public void setConnectedVPN(String uuid)
            {

            }
        });
    }

    /**
     * Non-null only while the binding to OpenVPNService made in onCreate is connected.
     */
    private IOpenVPNServiceInternal mService;
    /**
     * Screen on/off receiver; registered in onCreate and unregistered in onDestroy.
     */
    private ScreenStateReceiver receiver;
    private MgrMainActivity.StatusUpdateHandler statusUpdateHandler;

    /**
     * Stays null until onCreate creates it. scheduleNextTime, doPausedForWhile, onStateUpdated and
     * onStartCommand all post to it, so they rely on onCreate having run.
     */
    private Handler hdlr = null;
    /**
     * A single binder serves every client. Its methods act on the static instance, not on the
     * service that created the binder.
     */
    private IBinder mBinder = new CommandExecutorServiceBinder();
    /**
     * Filled once by init during onCreate; doExecute looks up each CommandType here.
     */
    private Map<CommandType, ICommandHandler> commands = new HashMap<>();
    /**
     * Connection to OpenVPNService, bound in onCreate and unbound in onDestroy.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // Bound to the OpenVPN service, keep its internal interface
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            mService = null;
        }
    };
    /**
     * Counts doInform failures across retries. It is shared by all calls and reset to 0 only when
     * the server accepts the information.
     */
    private int retry = 0;
    /**
     * Set to true when this service pauses a stalled tunnel to ask the server whether to continue.
     * While set, the resulting paused state is not resumed at once and no hand-disconnection
     * notice is sent. A later connect clears it.
     */
    private boolean skipPaused = false;
    /**
     * In-memory counter starting at 0 for each new service object, so stored net ids start again
     * from 1 after the service restarts.
     */
    private AtomicInteger genNetId = new AtomicInteger(0);

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Every client gets the same binder object.
        return mBinder;
    }

    /**
     * Decides from four readings; network state is only logged. Screen on, unlocked and VPN active
     * sends usage with start=true. Screen off with VPN active sends it with start=false. Every
     * other combination stops usage tracking locally. synchronized serialises overlapping runs.
     */
    private synchronized void checkUsage()
    {
        boolean netOn = isNetworkConnected();
        boolean vpnActive = VpnStatus.isVPNActive();
        boolean screenOn = isScreenOn();
        boolean unlock = !islocked();

        Utils.log("USAGE", "Checking ...");
        StringBuffer sb = new StringBuffer();
        sb.append("================ \n");
        sb.append("net-on: ").append(netOn).append("\n");
        sb.append("vpn-active: ").append(vpnActive).append("\n");
        sb.append("screen-on: ").append(screenOn).append("\n");
        sb.append("unlock: ").append(unlock).append("\n");
        sb.append("================ \n\n\n");
        Utils.log("USAGE", sb.toString());

        if (screenOn)
        {
            if (unlock)
            {
                if (vpnActive)
                {
                    doSendUsage(true);
                }
                else
                {
                    Utils.stopUsage(getApplicationContext());
                }
            }
            else
            {
                Utils.stopUsage(getApplicationContext());
            }
        }
        else
        {
            if (vpnActive)
            {
                doSendUsage(false);
            }
            else
            {
                Utils.stopUsage(getApplicationContext());
            }
        }
    }

    private boolean islocked()
    {
        KeyguardManager keyguardManager =
                (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // isKeyguardLocked is used only above API level 16; on level 16 and below the device
        // always counts as unlocked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            return keyguardManager.isKeyguardLocked();
        else
            return false;

    }

    private boolean isNetworkConnected()
    {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as connected; getActiveNetworkInfo returns null when there is
        // no default network.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Reports the accumulated usage duration, together with the stored usage key and the client
     * id, to the server. The callback then resets the stored usage and restarts tracking
     * (start=true) or stops it (start=false).
     */
    private void doSendUsage(final boolean start)
    {
        // Captured so the anonymous callback, which runs after this method returns, can pass the
        // service as its Context.
        final SafernetCommandExecutorService service = this;
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(SafernetCommandExecutorService.this);
        // The accumulated duration is cleared only once the server has taken it (onSuccess), so a
        // failed send keeps it for the next one.
        long usage = Utils.getUsageDuration(SafernetCommandExecutorService.this);

        Utils.Usage usageInstance = Utils.getUsage(SafernetCommandExecutorService.this);

        // Without a stored Usage record there is no key to send, so the method returns and leaves
        // tracking as it was.
        if (usageInstance == null)
        {
            Utils.log("USAGE", "No Usage instance found!");
            return;
        }

        String clientId = storage.getClientId(SafernetCommandExecutorService.this);
        endpoint.doSendNetUsage(start, usageInstance.key, clientId, usage, new IResponseHandler<Object>()
        {
            @Override
            public void onStarted()
            {

            }

            @Override
            public void onSuccess(Object response)
            {
                Utils.resetUsage(service);
                if (start)
                    Utils.startUsage(service);
                else
                {
                    Utils.resetUsage(service);
                    Utils.stopUsage(service);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error)
            {
                // A failed send stops tracking and starts it again, so tracking continues after
                // the failure.
                Utils.stopUsage(service);
                Utils.startUsage(service);
            }
        });
    }

    /**
     * Runs when message 1000 fires at the end of a pause. It starts the tunnel only if none is
     * active and a profile is stored; otherwise it does nothing.
     */
    private void resumeFromPause()
    {
        if (!VpnStatus.isVPNActive())
        {
            ProfileDto profile = storage.getProfileDto(getApplicationContext());
            if (profile != null)
            {
                // Indexes 0 and 1 of the pause record hold the start and end times (see
                // isVpnPaused). A third element, when present, is read as a count.
                Object[] data = storage.read(getApplicationContext(), "paused.vpn", Object[].class);
                if (data != null && data.length > 2)
                {
                    int pauseCount = ((Number) data[2]).intValue();
                }
                startVpn();
            }
        }
    }

    /**
     * Only a stored login triggers the version request. Every other path schedules the next
     * attempt for tomorrow at noon.
     */
    private void checkVersion()
    {
        LoginResponse login = storage.readActiveLoginResponse(getApplicationContext());
        if (login != null)
        {
            String strLastCheck = storage.readData(getApplicationContext(), "r-version.ch");
            // A missing timestamp counts as 0, so the elapsed time is huge and the request is
            // sent.
            long lastCheck = Utils.isEmptyString(strLastCheck) ? 0 : Long.valueOf(strLastCheck);
            long now = System.currentTimeMillis();
            long elapsedTime = now - lastCheck;
            long hours = TimeUnit.MILLISECONDS.toHours(elapsedTime);
            // toHours truncates, so at least 24 full hours must have passed. For example, 23h59m
            // gives 23 and skips the request, while 25h gives 25 and sends it.
            if (hours > 23)
            {
                IRemoteEndpoint remoter = RemoteEndpointFactory.create(getApplicationContext());
                remoter.getAppVersion(new IResponseHandler<AppVersionResponse>()
                {
                    @Override
                    public void onStarted()
                    {

                    }

                    @Override
                    public void onSuccess(AppVersionResponse response)
                    {
                        // An unsuccessful response is passed to onFailure, so it only reschedules,
                        // the same as a transport error.
                        if (response.isSuccessful())
                        {
                            onVersionResponse(response);
                        }
                        else
                        {
                            onFailure(response.code, new Exception(response.message));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error)
                    {
                        scheduleNextTime();
                    }
                });
            }
            else
                scheduleNextTime();
        }
        else
            scheduleNextTime();
    }

    private void scheduleNextTime()
    {
        // Schedule the next version check for tomorrow at noon
        long now = System.currentTimeMillis();
        // Only HOUR_OF_DAY and MINUTE are set, so seconds and milliseconds keep their current
        // values. For example, at 09:15:30 the target is 12:00:30 next day, a delay of 26h45m.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.add(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        long nextTime = cal.getTimeInMillis();
        long delay = nextTime - now;

        // Message 90 makes hdlr call checkVersion, so the check repeats about daily.
        hdlr.sendEmptyMessageDelayed(90, delay);
    }

    private void onVersionResponse(AppVersionResponse response)
    {
        // The update screen opens only when the server's versionCode exceeds this build's. The
        // next check is scheduled in either case.
        if (BuildConfig.VERSION_CODE < response.version.versionCode)
        {
            // Create intent
            Intent intent = new Intent(SafernetCommandExecutorService.this, ShowUpdateMessageActivity.class);
            // NEW_TASK is needed because the activity is started from a service context, not from
            // an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The whole version object travels to the activity as a Gson JSON string in the "json"
            // extra.
            String json = new Gson().toJson(response.version);
            intent.putExtra("json", json);
            startActivity(intent);
        }
        scheduleNextTime();
    }

    /**
     * Called on every LEVEL_CONNECTED update. A missing value counts as 0, so the first connection
     * stores 1.
     */
    private void initBootId()
    {
        Integer bootId = Space.storage.read(getApplicationContext(), "boot.id.dat", Integer.class);
        if (bootId == null)
            bootId = 0;

        bootId = bootId+1;
        Space.storage.saveData(getApplicationContext(), "boot.id.dat", bootId);
    }

    /**
     * Reads the same counter without changing it; it returns 0 when nothing is stored.
     */
    private int getBootId()
    {
        Integer bootId = Space.storage.read(getApplicationContext(), "boot.id.dat", Integer.class);
        if (bootId == null)
            bootId = 0;

        return bootId;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set first so the static state listener and the binder can reach this object while the
        // rest of setup runs.
        instance = this;

        Utils.log("Creating ...");

        // Registers the command handlers and stores a first net id (1 for a fresh counter).
        init();

        // receiver is null on a freshly created object, so this only matters if onCreate runs
        // again on the same object.
        if (receiver != null)
        {
            unregisterReceiver(receiver);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        receiver = new ScreenStateReceiver();
        registerReceiver(receiver, filter);

        // With no Looper argument, the Handler binds to the thread running onCreate. So
        // checkUsage, checkVersion, resumeFromPause and every posted Runnable run there.
        hdlr = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Message codes: 90 runs the version check, 1000 ends a pause, and 100 is a
                // one-off usage check from onStartCommand that does not reschedule. Any other
                // code, normally 10, checks usage and queues the next check USAGE_CHECK_DELAY later, which
                // keeps the loop alive.
                if (msg.what == 90)
                {
                    checkVersion();
                }
                else if (msg.what == 1000)
                {
                    resumeFromPause();
                }
                else
                {
                    checkUsage();
                    if (msg.what != 100)
                        sendEmptyMessageDelayed(10, USAGE_CHECK_DELAY);
                }
            }
        };

        // Starts the periodic usage loop; the first check runs one minute after creation.
        hdlr.sendEmptyMessageDelayed(10, USAGE_CHECK_DELAY);

        // Updates from the static VpnStatus listener pass through this handler before reaching
        // onStateUpdated.
        statusUpdateHandler = new MgrMainActivity.StatusUpdateHandler(new VpnStatus.StateListener()
        {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level)
            {
                onStateUpdated(state, logmessage, localizedResId, level);
            }

            @Override
            public void setConnectedVPN(String uuid)
            {

            }
        });

        // BIND_AUTO_CREATE creates OpenVPNService if it is not running; the START_SERVICE action
        // is set on the bind intent.
        Intent newintent = new Intent(this, OpenVPNService.class);
        newintent.setAction(OpenVPNService.START_SERVICE);
        bindService(newintent, mConnection, Context.BIND_AUTO_CREATE);

        // Re-arms the pause-end timer for a pause stored before this object existed, or clears the
        // record if that pause has already ended.
        doPausedForWhile();

        VpnStatus.addLogListener(new VpnStatus.LogListener()
        {
            @Override
            public void newLog(LogItem logItem)
            {
            }
        });

        // Must come after hdlr exists, because every path through checkVersion ends in
        // scheduleNextTime, which posts to hdlr.
        checkVersion();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The field is cleared only if no newer service object has replaced it.
        if (instance == this)
            instance = null;
        // Drops every pending message and Runnable: the usage loop, the version check, the pause
        // end and any delayed pause or restart.
        hdlr.removeCallbacksAndMessages(null);

        if (receiver != null)
        {
            // unregisterReceiver throws if the receiver is not registered, so the error is logged
            // instead of breaking shutdown.
            try
            {
                unregisterReceiver(receiver);
            }
            catch (Exception e)
            {
                Utils.log("ERR on unregister", e);
            }
        }

        // Releases the OpenVPNService binding made in onCreate.
        unbindService(mConnection);
    }

    /**
     * Sends the client id, the tunnel IP and the server's real IP. Starting from retry 0, the
     * first two failures each re-send (retry becomes 1, then 2). The third failure fails the 2 < 2
     * test and shows a toast instead, so there are at most three attempts.
     */
    private void doInform(final String vpnTunnelIp, final String vpnServerRealIp)
    {
        IRemoteEndpoint remoter = RemoteEndpointFactory.create(this);
        String clientId = storage.getClientId(this);

        remoter.doInform(clientId, vpnTunnelIp, vpnServerRealIp, new IResponseHandler<Object>()
        {
            @Override
            public void onStarted()
            {

            }

            @Override
            public void onSuccess(Object response)
            {
                retry = 0;
            }

            @Override
            public void onFailure(int statusCode, Throwable error)
            {
                Utils.log("ERR", error);
                if (retry++ < 2)
                    doInform(vpnTunnelIp, vpnServerRealIp);
                else
                    Toast.makeText(SafernetCommandExecutorService.this, "Error occurred! Try again later",
                            Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onStateUpdated(String state, String logmessage, int localizedResId, ConnectionStatus level)
    {
        // Concatenating with "" turns a null state into "null", so toUpperCase below cannot throw.
        String st = "" + state;
        Utils.log("ON-NET", state + "," + logmessage + "," + level);

        if (Utils.in(st.toUpperCase(), new String[]{"NOPROCESS"}))
        {
            // Records the net id that was current when the process stopped;
            // sendHandDisconnectionNotif later compares it with the current net id.
            storage.saveData(getApplicationContext(), "stop.net.id", getNetId());
        }

        // A connected tunnel ends any pause, turns stall handling back on, restarts usage tracking
        // if a record exists and bumps the boot id. It also stores state.value=1, which
        // onNetChanged and onBoot read as the tunnel having closed unexpectedly when it is later
        // found inactive.
        if (level == ConnectionStatus.LEVEL_CONNECTED)
        {
            Space.storage.saveData(getApplicationContext(), "paused.vpn", null);
            skipPaused = false;

            Utils.Usage usageInstance = Utils.getUsage(SafernetCommandExecutorService.this);

            if (usageInstance != null)
            {
                Utils.startUsage(this);
            }
            initBootId();
            storage.saveData(this, "state.value", 1);
            storage.saveData(this, "vpn.state.value", 1);

            // The log message must hold at least three comma-separated fields: index 1 is passed
            // as the tunnel IP and index 2 as the server IP. With fewer fields this line throws
            // ArrayIndexOutOfBoundsException.
            String[] items = logmessage.split(",");
            doInform(items[1], items[2]);
        }
        else if (level == ConnectionStatus.LEVEL_NOTCONNECTED)
        {
            Utils.Usage usageInstance = Utils.getUsage(SafernetCommandExecutorService.this);

            if (usageInstance != null)
            {
                // Tracking is stopped only when it started (start > 0) and has not yet ended (end
                // < 0). The NET_STATE_CHANGED handler then runs onNetChanged directly.
                if (usageInstance.start > 0)
                {
                    if (usageInstance.end < 0)
                        Utils.stopUsage(this);
                }
            }
            doExecute(SafernetCommandExecutorService.CommandType.NET_STATE_CHANGED);
        }
        else if (level == ConnectionStatus.LEVEL_VPNPAUSED)
        {
            // A pause made by the stall check below stays in place; any other pause is resumed at
            // once.
            if (!skipPaused)
            {
                resumeVpn();
            }
        }
        else
        {
            // Only LEVEL_CONNECTING_NO_SERVER_REPLY_YET acts here, and only outside a stored pause
            // window and an ongoing stall check. After one second, if a network and a profile
            // exist, the tunnel is paused and the server is asked whether to continue.
            if (!isVpnPaused() && !skipPaused && level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
            {
                hdlr.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isNetworkConnected())
                        {
                            ProfileDto p = Space.storage.getProfileDto(SafernetCommandExecutorService.this);
                            if (p != null)
                            {
                                skipPaused = true;
                                pauseVpn();
                                shouldContinue();
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * The stored pause record holds start and end times in milliseconds. The end is exclusive:
     * with start=1000 and end=5000, now=4999 is paused and now=5000 is not. No record means not
     * paused.
     */
    private boolean isVpnPaused()
    {
        boolean paused = false;
        Object[] data = Space.storage.read(getApplicationContext(), "paused.vpn", Object[].class);
        if (data != null)
        {
            // Values are read through Number, so whichever numeric type storage returns can be
            // used.
            long start = ((Number) data[0]).longValue();
            long end = ((Number) data[1]).longValue();
            long now = System.currentTimeMillis();
            paused = (start <= now && now < end);
        }
        return paused;
    }

    /**
     * Asks the server whether the stalled tunnel should continue. Success stops the tunnel and
     * starts it again after 500 ms; an unsuccessful response is handled as a failure with its own
     * code. A null response does nothing, so the tunnel stays paused.
     */
    private void shouldContinue()
    {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getApplicationContext());

        endpoint.shouldContinueToVpnTunnel(new IResponseHandler<ApiBaseResponse>()
        {
            @Override
            public void onStarted()
            {

            }

            @Override
            public void onSuccess(ApiBaseResponse response)
            {
                if (response != null)
                {
                    if (response.isSuccessful())
                    {
                        stopVpn(true);
                        hdlr.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                startVpn();
                            }
                        }, 500);
                    }
                    else
                    {
                        onFailure(response.code, new Exception(response.message));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error)
            {
                Utils.log(statusCode+" ERR", error);
                // A 502 status while a network is up stops the tunnel for good: the login is
                // cleared, the error message is stored under login.show.err and no restart is
                // scheduled. Any other failure stops the tunnel and restarts it after 500 ms.
                if (isNetworkConnected() && statusCode == 502)
                {
                    stopVpn(true);
                    storage.clearLogin(getApplicationContext());
                    storage.saveData(getApplication(), "login.show.err", error.getMessage());
                }
                else
                {
                    stopVpn(true);
                    hdlr.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startVpn();
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread; types with no registered handler are ignored.
     */
    public void doExecute(CommandType type)
    {
        ICommandHandler commandHandler = commands.get(type);
        if (commandHandler != null)
            commandHandler.handle();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Utils.log("onStartCommand");
        // Message 100 runs one usage check at once without queueing another, so repeated starts do
        // not add parallel loops.
        hdlr.sendEmptyMessage(100);

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here.
        return START_STICKY;
    }

    @SuppressWarnings("deprecation")
    private boolean isScreenOn()
    {
        boolean screenOn = false;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        // isInteractive is used only above KITKAT (API level 19); older levels fall back to the
        // deprecated isScreenOn.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
        {
            screenOn = pm.isInteractive();
        }
        else
        {
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }

    /**
     * Registers directly with the global VpnStatus; nothing here removes the listener when the
     * service is destroyed.
     */
    public void addVpnStateListener(VpnStatus.StateListener stateListener)
    {
        VpnStatus.addStateListener(stateListener);
    }

    /**
     * Stopping goes through the DisconnectVPN activity, with extras that force the disconnect and
     * pass the no-password-input flag. NEW_TASK is required when starting it from a service.
     */
    private void stopVpn(boolean noPasswordPrompt)
    {
        Intent disconnectVPN = new Intent(this, DisconnectVPN.class);
        disconnectVPN.putExtra("FORSIBLE_DISCONNECT", true);
        disconnectVPN.putExtra("NO_PASS_INPUT", noPasswordPrompt);
        disconnectVPN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(disconnectVPN);
    }

    /**
     * Same activity as stopVpn, with only the "pause" extra.
     */
    private void pauseVpn()
    {
        Intent disconnectVPN = new Intent(this, DisconnectVPN.class);
        disconnectVPN.putExtra("pause", true);
        disconnectVPN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(disconnectVPN);
    }

    /**
     * Same activity again, with only the "resume" extra; the extras are logged before starting it.
     */
    private void resumeVpn()
    {
        Intent disconnectVPN = new Intent(this, DisconnectVPN.class);
        disconnectVPN.putExtra("resume", true);
        disconnectVPN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.log(disconnectVPN.getExtras().toString());
        startActivity(disconnectVPN);
    }

    /**
     * Builds the tunnel from scratch through the utility rather than resuming a paused one.
     */
    private void startVpn()
    {
        StartVpnFromStratchUtil util = StartVpnFromStratchUtil.create(getApplicationContext());
        util.startVPNFromStratch();
    }

    /**
     * Logging out here only stops the tunnel: LOGOUT passes true and LOGOUT_PW passes false for
     * the password-prompt flag.
     */
    private void logout(boolean noPassPromt)
    {
        stopVpn(noPassPromt);
    }

    /**
     * Runs once from onCreate. Each handler calls back into this service, so commands are only
     * reachable after onCreate has set instance.
     */
    private void init()
    {
        commands.put(CommandType.SYNC_APPS, new ICommandHandler()
        {
            @Override
            public void handle()
            {
            }
        });
        commands.put(CommandType.LOGOUT_PW, new ICommandHandler()
        {
            @Override
            public void handle()
            {
                logout(false);
            }
        });
        commands.put(CommandType.LOGOUT, new ICommandHandler()
        {
            @Override
            public void handle()
            {
                logout(true);
            }
        });

        commands.put(CommandType.BOOT, new ICommandHandler()
        {
            @Override
            public void handle()
            {
                onBoot();
            }
        });
        commands.put(CommandType.NET_STATE_CHANGED, new ICommandHandler()
        {
            @Override
            public void handle()
            {
                onNetChanged();
            }
        });
        commands.put(CommandType.STOP_VPN, new ICommandHandler()
        {
            @Override
            public void handle()
            {
                stopVpn(true);
            }
        });
        commands.put(CommandType.PAUSE_VPN, new ICommandHandler()
        {
            @Override
            public void handle()
            {
                doPausedForWhile();
            }
        });
        // Stores the first id from the fresh counter, 1, as the current net id.
        saveNetId();
    }

    private void resetNetId()
    {
        // Called when the network goes down, so a NOPROCESS recorded under an earlier id no longer
        // matches.
        Space.storage.saveData(getApplicationContext(), "net-id.dat", "-1");
    }

    private void saveNetId()
    {
        int netId = getNextNetId();
        // Gives the current network session a new id; called from init and on every network change
        // that finds a network.
        storage.saveData(getApplicationContext(), "net-id.dat", netId);
    }

    private int getNetId()
    {
        Integer r = Space.storage.read(getApplicationContext(), "net-id.dat", Integer.class);
        // Returns -1 when nothing is stored.
        return r == null ? -1 : r;
    }

    private int getNextNetId()
    {
        // Wraps around: if the increment reaches 10000, the counter is reset to 0 but 10000 is
        // still returned, and the next call returns 1. Ids therefore range from 1 to 10000.
        int nextId = genNetId.incrementAndGet();
        if (nextId >= 10000)
        {
            genNetId.set(0);
        }
        return nextId;
    }

    /**
     * Does not write a pause record; it only arms the end of one already stored. For example, end
     * = now + 30000 sends message 1000 in 30 s, while an end in the past clears the record.
     */
    private void doPausedForWhile()
    {
        long now = System.currentTimeMillis();
        Object[] data = Space.storage.read(getApplicationContext(), "paused.vpn", Object[].class);
        if (data != null)
        {
            long end = ((Number) data[1]).longValue();
            long delay = end - now;
            if (delay > 0)
                hdlr.sendEmptyMessageDelayed(1000, delay);
            else
            {
                storage.saveData(getApplicationContext(), "paused.vpn", null);
            }
        }
    }

    private void sendHandDisconnectionNotif()
    {
        if (skipPaused)
        {
            Utils.log("PAUSED FOR CHECKING .... SKIPPED TO send notif");
            return;
        }

        // A notice is sent only when the stored stop id equals the current net id, meaning the
        // process stopped during the present network session.
        int curNetId = getNetId();
        Integer stopNetId = Space.storage.read(getApplicationContext(), "stop.net.id", Integer.class);

        Utils.log("NET-IDS: "+curNetId+","+stopNetId);

        if (stopNetId != null && stopNetId == curNetId)
        {
            Boolean sent = Space.storage.read(getApplicationContext(), "hnd.discon.dat", Boolean.class);
            if (sent == null)
                sent = false;

            // The flag limits the notice to one per disconnect; onNetChanged sets it back to false
            // when it finds the VPN active.
            if (sent)
            {
                Utils.log("SENT ALREADY");
                return;
            }

            // The flag is written before the request and the callbacks ignore the result, so a
            // failed send is not repeated.
            storage.saveData(getApplicationContext(), "hnd.discon.dat", true);
            IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getApplicationContext());
            endpoint.notifyHandDisconnection(new IResponseHandler<Void>()
            {
                @Override
                public void onStarted()
                {

                }

                @Override
                public void onSuccess(Void response)
                {

                }

                @Override
                public void onFailure(int statusCode, Throwable error)
                {

                }
            });
        }
    }

    private void onNetChanged()
    {
        // if network disconnected and vpn tunnel closed unexpectedly
        // and not paused vpn, then
        // reconnect vpn tunnel
        StringBuffer sb = new StringBuffer();
        sb.append("==== [ START ] ON NET-STATUS CHANGED ===\n");
        boolean vpnActive = VpnStatus.isVPNActive();
        sb.append("IS-VPN-ACTIVE: ").append(vpnActive).append("\n");
        // With no active tunnel, a nonzero state.value means the tunnel was connected before.
        // Outside a pause window, a notice is sent and the tunnel is restarted.
        if (!vpnActive)
        {
            Integer stateValue = storage.read(this, "state.value", Integer.class);
            boolean unexpectedlyClosed = (stateValue != null && stateValue != 0);
            boolean paused = isVpnPaused();
            sb.append("UNEXPECTEDLY CLOSED: ").append(unexpectedlyClosed).append("\n");
            sb.append("LAST-CLOSE-STATE: ").append(stateValue).append("\n");
            sb.append("IS-VPN-PAUSED: ").append(paused).append("\n");

            if (unexpectedlyClosed && !paused)
            {
                // send hand disconnection notification
                sendHandDisconnectionNotif();
                startVpn();
                sb.append("TRIED TO START vpn Tunnel\n");
            }
        }
        else
        {
            // An active tunnel re-arms the hand-disconnection notice for the next unexpected
            // close.
            storage.saveData(getApplicationContext(), "hnd.discon.dat", false);
            Integer stateValue = storage.read(this, "state.value", Integer.class);
            boolean unexpectedlyClosed = (stateValue != null && stateValue != 0);
        }
        sb.append("==== [ END ] ON NET-STATUS CHANGED ===\n");
        Utils.log("ON-NET", sb.toString());

        boolean netOn = isNetworkConnected();
        // Network down: the token is requested, a logout state is sent and the net id is reset.
        // Network up: a new net id is stored.
        if (!netOn)
        {
            FirebaseInstanceId.getInstance().getToken();
            StateSender.sendLogout();
            resetNetId();
        }
        else
        {
            saveNetId();
        }
    }

    /**
     * Runs for the BOOT command. It restarts the tunnel when state.value is nonzero and no tunnel
     * is active; unlike onNetChanged, it does not check the pause window.
     */
    private void onBoot()
    {
        // if vpn tunnel closed unexpectedly and is not active, then
        // reconnect vpn tunnel
        StringBuffer sb = new StringBuffer();
        sb.append("==== [ START ] ON BOOT ===\n");
        Integer stateValue = storage.read(getApplicationContext(), "state.value", Integer.class);
        boolean unexpectedlyClosed = (stateValue != null && stateValue != 0);
        sb.append("UNEXPECTEDLY CLOSED: ").append(unexpectedlyClosed).append("\n");

        if (unexpectedlyClosed)
        {
            boolean vpnActive = VpnStatus.isVPNActive();
            sb.append("IS-VPN-ACTIVE: ").append(vpnActive).append("\n");
            if (!vpnActive)
            {
                StartVpnFromStratchUtil util = StartVpnFromStratchUtil.create(getApplicationContext());
                util.startVPNFromStratch();
                sb.append("TRIED TO START vpn Tunnel\n");
            }
        }

        sb.append("==== [ END ] ON BOOT ===\n");
        Utils.log(sb.toString());
    }
}
