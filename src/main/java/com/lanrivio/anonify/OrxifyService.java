/*
 * Runs the VPN tunnel. Clients bind and start it with a Message whose data Bundle holds settings
 * and whose replyTo receives status codes. The worker (run) establishes the tun descriptor, starts
 * a TunnelStarter thread that hands it to the native library, and waits for that thread. On any
 * exit it closes the descriptor, reports to the client, stops the native side and stops the
 * service. The worker thread, prefs, tunnelFd, connected and replyTo are shared across threads.
 * The Handler carries failure codes back to handleMessage, which relays them and interrupts the
 * worker.
 */
package com.lanrivio.anonify;

import app.vpn.ipc.IOrxifyService;
import app.vpn.ipc.ServiceBinder;
import app.vpn.ipc.TunnelStarter;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;

public class OrxifyService extends VpnService implements Runnable, Handler.Callback
{

    private native int start_orxify(int fd, long[] bypassUids);
    private native void stop_orxify();

    public static int startOrxify(OrxifyService service, int fd, long[] bypassUids) {
        return service.start_orxify(fd, bypassUids);
    }

    static {
        // Loads the native library in the static initializer so the native methods are bound
        // before any instance is used.
        System.loadLibrary("orxify");
    }

    public Thread tunnelThread;
    public boolean connected;
    public Bundle prefs;
    public ParcelFileDescriptor tunnelFd;
    public Handler handler;
    public final IOrxifyService.Stub binder = new ServiceBinder(this);
    public Messenger replyTo;

    public static Bundle getPrefs(OrxifyService service) {
        return service.prefs;
    }

    private void sendToClient(int type, int arg1, int arg2)
    {
        try
        {
            if(this.replyTo != null)
            {
                Message message = Message.obtain(null, type, arg1, arg2);
                this.replyTo.send(message);
            }
        }
        catch (RemoteException remoteexception)
        {
            // A client that has gone away is ignored, so status updates are best-effort.
            return;
        }
    }

    public static ParcelFileDescriptor getTunnelFd(OrxifyService service) {
        return service.tunnelFd;
    }

    public static Handler getHandler(OrxifyService service) {
        return service.handler;
    }

    public int queryStatus(Message message) {
        replyTo = message.replyTo;
        // arg1 is 1 while the worker runs. arg2 carries the connecting string resource id until
        // code 7 sets connected, and 0 after that.
        sendToClient(6, (tunnelThread.isAlive()) ? 1 : 0, !this.connected ? R.string.connecting : 0);
        return (tunnelThread.isAlive()) ? 1 : 0;
    }

    public void stopTunnel()
    {
        tunnelThread.interrupt();
    }

    public void startTunnel(Message message)
    {
        replyTo = message.replyTo;
        prefs = message.getData();
        if(prefs == null)
            prefs = new Bundle();
        if(!tunnelThread.isAlive())
        {
            // A Thread can start only once, so a finished worker is replaced and connected is
            // reset. A NEW thread from onCreate or onStartCommand is started as is.
            if(tunnelThread.getState() == Thread.State.TERMINATED)
            {
                tunnelThread = new Thread(this, "OrxifyThread");
                connected = false;
            }
            tunnelThread.start();
        }
    }

    public boolean handleMessage(Message msg)
    {
        if(msg != null)
            switch(msg.what)
            {
                default:
                    sendToClient(msg.what, 0, 0);
                    tunnelThread.interrupt();
                    break;

                case 7:
                    // Code 7 marks the tunnel connected only if the worker has not been
                    // interrupted. Every other code is relayed to the client and stops the worker.
                    if(tunnelThread != null && !tunnelThread.isInterrupted())
                    {
                        connected = true;
                        sendToClient(7, 0, 0);
                    }
                    break;
            }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        IBinder binder = super.onBind(intent);
        // super.onBind answers the system's VpnService bind action. Any other bind gets the custom
        // IPC binder.
        if(binder == null)
            binder = this.binder;
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        tunnelThread = new Thread(this, "OrxifyThread");
        handler = new Handler(this);
    }

    @Override
    public void onDestroy() {
        try
        {
            if(tunnelFd != null)
                tunnelFd.close();
        }
        catch (Exception e) { }
        tunnelFd = null;
        tunnelThread.interrupt();
        tunnelThread = null;
        connected = false;
        sendToClient(1, 0, 0);
        stop_orxify();
    }

    @Override
    public void onRevoke()
    {
        sendToClient(1, 0, 0);
        tunnelThread.interrupt();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // An existing descriptor means a tunnel is up, so the start is ignored. Otherwise any old
        // worker is interrupted and a fresh, unstarted one waits for startTunnel.
        if(tunnelFd != null)
            return START_NOT_STICKY;
        if(tunnelThread != null)
            tunnelThread.interrupt();
        tunnelThread = new Thread(this, "OrxifyThread");
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void run()
    {
        Locale locale = Locale.getDefault();
        // The default locale is English while the interface is built, and is restored in finally.
        Locale.setDefault(new Locale("en"));
        VpnService.Builder builder = new VpnService.Builder();
        builder.addAddress("10.61.0.1", 32).addRoute("0.0.0.0", 0).setSession("Orxify");

        if(prefs.getBoolean("tor_dns", true))
        builder.addDnsServer("10.61.0.53");

        TunnelStarter tunnelStarter = new TunnelStarter(this);
        Thread thread = new Thread(tunnelStarter);

        try
        {
            tunnelFd = builder.establish();
            if(tunnelFd != null)
            {
                sendToClient(8, 0, 0);
                thread.start();
                // Blocks until TunnelStarter returns. An interrupt from stopTunnel or
                // handleMessage surfaces here as InterruptedException and goes straight to
                // cleanup.
                thread.join();
            }
            else
                handler.sendEmptyMessage(4);
        }
        catch(InterruptedException interruptedexception) { }
        catch(IllegalStateException illegalstateexception)
        {
            Log.e("OrxifyService", getText(R.string.dev_ns).toString(), illegalstateexception);
            // IllegalStateException is reported as code 3. Other exceptions and a null descriptor
            // are reported as code 4.
            handler.sendEmptyMessage(3);
        }
        catch(Exception exception)
        {
            Log.e("OrxifyService", getText(R.string.anon_failed).toString(), exception);
            handler.sendEmptyMessage(4);
        }
        finally
        {
            Locale.setDefault(locale);
            // Cleanup runs on every exit path: it interrupts the starter, closes the descriptor,
            // sends codes 5 then 1, stops the native side and stops the service.
            thread.interrupt();
            try
            { if(tunnelFd != null) tunnelFd.close(); } catch(Exception ee) { }
            tunnelFd = null;

            sendToClient(5, 0, 0);
            sendToClient(1, 0, 0);
            stop_orxify();
            stopSelf();
        }

    }

}
