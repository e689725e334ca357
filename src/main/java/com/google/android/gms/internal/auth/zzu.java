/*
 * Builds a RemoteCall from a stored controller and request; when accept runs, it casts its two
 * untyped arguments and passes the request to the client's service with a callback made from the
 * controller and completion source.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.tasks.TaskCompletionSource;

import request.AuthRequest;

public final class zzu implements RemoteCall {
    public final zzab zza;
    public final AuthRequest zzb;

    public zzu(zzab controller, AuthRequest request) {
        this.zza = controller;
        this.zzb = request;
    }

    @Override
    public final void accept(Object clientObject, Object completionSource) {
        zzab controller = this.zza;
        AuthRequest request = this.zzb;
        // Both casts assume the caller passes a zzi and a TaskCompletionSource; any other types
        // throw ClassCastException here.
        BaseGmsClient client = (zzi) clientObject;
        TaskCompletionSource taskSource = (TaskCompletionSource) completionSource;
        zzz callback = new zzz(controller, taskSource);
        ((zzp) client.getService()).zze(callback, request);
    }
}
