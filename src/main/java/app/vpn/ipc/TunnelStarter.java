/*
 * Runnable that the service runs on its own thread. It passes the tunnel descriptor and the bypass
 * uid list from the stored prefs to the native start routine, and posts code 4 to the service
 * handler when that routine returns nonzero.
 */
package app.vpn.ipc;

import android.os.Bundle;

import com.lanrivio.anonify.OrxifyService;

import java.util.ArrayList;

public class TunnelStarter implements Runnable
{
    public final OrxifyService service;

    public TunnelStarter(OrxifyService service)
    {
        this.service = service;
    }

    public synchronized void run()
    {
        long[] bypassUids = new long[0];

        Bundle prefs = OrxifyService.getPrefs(this.service);
        ArrayList<Integer> bypass = prefs.getIntegerArrayList("bypass_apps");
        if(bypass != null && bypass.size() > 0)
        {
            bypassUids = new long[bypass.size()];
            for(int ii = 0; ii < bypass.size(); ii++)
            {
                // Each Integer is widened to long, so [10123] gives {10123L}. An absent or empty
                // list leaves the zero-length array.
                bypassUids[ii] = bypass.get(ii).intValue();
            }

        }

        // Relies on tunnelFd being non-null, which holds because the service starts this thread
        // only after establish succeeds.
        int status = OrxifyService.startOrxify(this.service, OrxifyService.getTunnelFd(this.service).getFd(), bypassUids);
        if(status != 0)
        {
            OrxifyService.getHandler(this.service).sendEmptyMessage(4);
        }
    }
}
