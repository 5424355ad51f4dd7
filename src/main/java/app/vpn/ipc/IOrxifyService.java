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
            attachInterface(this, "com.lanrivio.anonify.IOrxifyService");
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            switch (i)
            {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            case 1598968902: 
                parcel1.writeString("com.lanrivio.anonify.IOrxifyService");
                return true;

            case 1: // '\001'
                parcel.enforceInterface("com.lanrivio.anonify.IOrxifyService");
                int k = parcel.readInt();
                boolean flag = ((ServiceBinder) this).protectSocket(k);
                parcel1.writeNoException();
                int i1;
                if (flag)
                {
                    i1 = 1;
                } else
                {
                    i1 = 0;
                }
                parcel1.writeInt(i1);
                return true;

            case 2: // '\002'
                parcel.enforceInterface("com.lanrivio.anonify.IOrxifyService");
                Message message;
                int j1;
                if (parcel.readInt() != 0)
                {
                    message = (Message)Message.CREATOR.createFromParcel(parcel);
                } else
                {
                    message = null;
                }
                j1 = ((ServiceBinder) this).queryStatus(message);
                parcel1.writeNoException();
                parcel1.writeInt(j1);
                return true;

            case 4: // '\004'
                parcel.enforceInterface("com.lanrivio.anonify.IOrxifyService");
                ((ServiceBinder) this).stopTunnel();
                parcel1.writeNoException();
                return true;

            case 3: // '\003'
                parcel.enforceInterface("com.lanrivio.anonify.IOrxifyService");
                Message message1;
                if (parcel.readInt() != 0)
                {
                    message1 = (Message)Message.CREATOR.createFromParcel(parcel);
                } else
                {
                    message1 = null;
                }
                ((ServiceBinder) this).startTunnel(message1);
                parcel1.writeNoException();
                return true;
            }
        }
    }


}
