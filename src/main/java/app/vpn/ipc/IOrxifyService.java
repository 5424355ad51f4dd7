/*
 * Declares the Binder interface through which other processes control the VPN tunnel, with a Stub
 * that decodes incoming transactions. Each transaction checks the interface token, reads its
 * arguments from the data parcel, calls the matching method on the ServiceBinder subclass, and
 * writes a no-exception header plus any return value to the reply. Transaction 1 protects a socket
 * descriptor, 2 queries status, 3 starts the tunnel and 4 stops it. Codes it does not handle fall
 * back to Binder's default handling.
 */
package app.vpn.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOrxifyService extends IInterface
{
    public static abstract class Stub
        extends Binder
        implements IOrxifyService
    {
        public Stub()
        {
            // Registers this object as the local implementation for the descriptor, so
            // same-process lookups get it directly. The string must match the enforceInterface
            // checks below.
            attachInterface(this, "com.lanrivio.anonify.IOrxifyService");
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch (code)
            {
            default:
                return super.onTransact(code, data, reply, flags);

            case INTERFACE_TRANSACTION:
                reply.writeString("com.lanrivio.anonify.IOrxifyService");
                return true;

            case 1:
                data.enforceInterface("com.lanrivio.anonify.IOrxifyService");
                // The int read is a socket descriptor number. The boolean result is sent as 1 or
                // 0.
                boolean isProtected = ((ServiceBinder) this).protectSocket(data.readInt());
                reply.writeNoException();
                reply.writeInt(isProtected ? 1 : 0);
                return true;

            case 2:
                data.enforceInterface("com.lanrivio.anonify.IOrxifyService");
                Message message;
                // A leading int says whether a Message follows: nonzero means it was written with
                // its parcelable, zero means the caller passed null.
                if (data.readInt() != 0)
                {
                    message = Message.CREATOR.createFromParcel(data);
                } else
                {
                    message = null;
                }
                int status = ((ServiceBinder) this).queryStatus(message);
                reply.writeNoException();
                reply.writeInt(status);
                return true;

            case 4:
                data.enforceInterface("com.lanrivio.anonify.IOrxifyService");
                ((ServiceBinder) this).stopTunnel();
                reply.writeNoException();
                return true;

            case 3:
                data.enforceInterface("com.lanrivio.anonify.IOrxifyService");
                Message startMessage;
                if (data.readInt() != 0)
                {
                    startMessage = Message.CREATOR.createFromParcel(data);
                } else
                {
                    startMessage = null;
                }
                ((ServiceBinder) this).startTunnel(startMessage);
                reply.writeNoException();
                return true;
            }
        }
    }


}
