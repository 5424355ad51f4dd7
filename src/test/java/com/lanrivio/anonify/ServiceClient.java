/*
 * Speaks OrxifyService's binder protocol by hand with Parcels and collects what the service sends
 * back. Transactions 2 and 3 pass the messenger as replyTo, replies are stored on the main looper,
 * and await drives that looper and takes them out one at a time.
 */
package com.lanrivio.anonify;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/** A client app's side of the IOrxifyService binder: transactions 1 to 4 and the replies. */
public class ServiceClient
{
    public final OrxifyService service;
    public final IBinder binder;
    public final List<Message> replies = new ArrayList<>();
    public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        System.out.println("reply: what " + msg.what + ", arg1 " + msg.arg1 + ", arg2 " + msg.arg2);
        // The copy is kept because the looper recycles the delivered Message once the callback
        // returns. Returning true marks the message as handled.
        replies.add(Message.obtain(msg));
        return true;
    }));

    public ServiceClient(OrxifyService service)
    {
        this.service = service;
        this.binder = service.onBind(new Intent());
    }

    public boolean protectSocket(int fd) throws RemoteException
    {
        // The service answers with an int, nonzero for true.
        return call(1, fd, null).readInt() != 0;
    }

    public int queryStatus() throws RemoteException
    {
        return call(2, 0, new Bundle()).readInt();
    }

    public void startTunnel(Bundle prefs) throws RemoteException
    {
        call(3, 0, prefs);
    }

    public void stopTunnel() throws RemoteException
    {
        call(4, 0, null);
    }

    /** Code 1 sends fd, 2 and 3 a Message with data and replyTo, 4 nothing. */
    private Parcel call(int code, int fd, Bundle data) throws RemoteException
    {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInterfaceToken("com.lanrivio.anonify.IOrxifyService");
        if(code == 1)
            request.writeInt(fd);
        else if(code != 4)
        {
            Message message = Message.obtain();
            message.setData(data);
            message.replyTo = messenger;
            // The 1 before the Message marks a non-null parcelable, the form AIDL uses for
            // parcelable arguments.
            request.writeInt(1);
            message.writeToParcel(request, 0);
        }
        binder.transact(code, request, reply, 0);
        // Rethrows any exception the service wrote into the reply.
        reply.readException();
        request.recycle();
        return reply;
    }

    /** Waits at most ten seconds for a reply of this kind, running the main looper, and takes it. */
    public Message await(int what) throws InterruptedException
    {
        // Polls every 10 ms until ten seconds pass, idling the main looper each round so that
        // queued replies reach the handler.
        for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            shadowOf(Looper.getMainLooper()).idle();
            for(Message message : replies)
                if(message.what == what)
                {
                    // Returning at once keeps the loop from iterating a changed list. Only the
                    // first match is taken, so with replies [6, 8, 6], await(6) takes the first 6
                    // and leaves [8, 6].
                    replies.remove(message);
                    return message;
                }
        }
        throw new AssertionError("no reply " + what + " within 10 s; replies: " + replies);
    }
}
