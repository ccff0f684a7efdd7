/*
 * Defines a Binder interface that declares no methods of its own. The Stub answers only the
 * interface-descriptor transaction and passes every other code to Binder. asInterface returns the
 * local object when the binder lives in the same process; otherwise it wraps the binder in a Proxy
 * that only exposes the remote binder and the descriptor.
 */
package cn.fenbedex.talkmoment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WaPushAidlInterface extends IInterface {

    public static abstract class Stub extends Binder implements WaPushAidlInterface {
        private static final String DESCRIPTOR = "cn.fenbedex.talkmoment.WaPushAidlInterface";

        public Stub() {
            // Attaching the descriptor lets queryLocalInterface in asInterface find this object
            // within the same process.
            this.attachInterface(this, "cn.fenbedex.talkmoment.WaPushAidlInterface");

        }

        /**
         * A null binder gives null. A same-process binder gives the Stub itself; any other binder
         * is wrapped in a new Proxy on each call.
         */
        public static WaPushAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("cn.fenbedex.talkmoment.WaPushAidlInterface");
                return iin != null && iin instanceof WaPushAidlInterface ? (WaPushAidlInterface) iin : new WaPushAidlInterface.Stub.Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // The descriptor is written so a remote caller can check which interface this
                    // binder implements.
                    reply.writeString("cn.fenbedex.talkmoment.WaPushAidlInterface");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements WaPushAidlInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "cn.fenbedex.talkmoment.WaPushAidlInterface";
            }
        }
    }
}
