/*
 * Message handler bound to the given looper that hands every incoming message, unchanged, to
 * zzal.access$8000 along with the zzal target stored at construction.
 */
package com.google.firebase.iid;

import android.os.Looper;
import android.os.Message;

import com.google.android.gms.internal.firebase_messaging.zze;

final class zzao extends zze {
    private final zzal zza;

    zzao(zzal target, Looper looper) {
        super(looper);
        this.zza = target;
    }

    @Override
    public final void handleMessage(Message message) {
        zzal.access$8000(zza, message);
    }
}
