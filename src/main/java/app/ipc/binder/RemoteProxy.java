/*
 * Wraps the IBinder and interface descriptor of a remote service. A subclass makes a call in two
 * steps: newRequestParcel builds a request headed by the descriptor, then transact sends it, waits
 * for the reply and rethrows any exception the remote side wrote.
 */
package app.ipc.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Serves as a base-class for interfaces that act as proxy to a remote-process.
 */
public class RemoteProxy implements IInterface {
   private final IBinder binder;
   private final String descriptor;

   protected RemoteProxy(IBinder remote, String descriptor) {
      this.binder = remote;
      this.descriptor = descriptor;
   }

   @Override
   public final IBinder asBinder() {
      return this.binder;
   }

   protected final Parcel transact(int id, Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();

      try {
         // Flag 0 makes this a two-way call that blocks until the remote side replies.
         this.binder.transact(id, data, reply, 0);
         reply.readException();
      }
      catch(RuntimeException err) {
         reply.recycle();
         throw err;
      }
      finally {
         // The request is recycled on every path, so callers must not touch it after transact.
         data.recycle();
      }

      // The caller owns the reply and must recycle it after reading.
      return reply;
   }

   protected final Parcel newRequestParcel() {
      Parcel data = Parcel.obtain();
      // The remote side checks this token against its own descriptor before it handles the call.
      data.writeInterfaceToken(descriptor);
      return data;
   }
}
