/*
 * Stand-in for the system-monitor service's AIDL interface, which is not available here. Stub is
 * the binder a service returns; asInterface turns that binder back into the interface (only
 * in-process binders here, so no transaction code is needed).
 */
package com.sonyericsson.psm.sysmonservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISysmonService extends IInterface {

    int getThermalLevelForCamera() throws RemoteException;

    int getCameraLowTempBurnTimeoutSec() throws RemoteException;

    abstract class Stub extends Binder implements ISysmonService {
        private static final String DESCRIPTOR = "com.sonyericsson.psm.sysmonservice.ISysmonService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISysmonService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Remote binders give null, unlike AIDL's, which wraps them in a proxy.
            return (local instanceof ISysmonService) ? (ISysmonService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
