/*
 * Concrete Stub that forwards each decoded Binder call to the VpnService it wraps, so the service
 * methods run on whichever Binder thread received the transaction.
 */
package app.vpn.ipc;

import android.os.Message;

import com.lanrivio.anonify.OrxifyService;

public class ServiceBinder extends IOrxifyService.Stub
{

    public final OrxifyService service;

    public ServiceBinder(OrxifyService service)
    {
        this.service = service;
    }

    public boolean protectSocket(int fd)
    {
        return this.service.protect(fd);
    }

    public int queryStatus(Message message)
    {
        return this.service.queryStatus(message);
    }

    public void startTunnel(Message message)
    {
        this.service.startTunnel(message);
    }

    public void stopTunnel()
    {
        this.service.stopTunnel();
    }
}
