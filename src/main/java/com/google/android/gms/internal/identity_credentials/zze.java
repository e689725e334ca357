/*
 * Declares three API features, each at version 1, and gathers them into the array zzd.
 */
package com.google.android.gms.internal.identity_credentials;

import features.ApiFeature;

public final class zze {
    public static final ApiFeature zza = new ApiFeature("GET_CREDENTIAL", 1L);
    public static final ApiFeature zzb = new ApiFeature("CREDENTIAL_REGISTRY", 1L);
    public static final ApiFeature zzc = new ApiFeature("CLEAR_REGISTRY", 1L);
    public static final ApiFeature[] zzd;

    static {
        // This works because static initializers run in textual order, so the three fields are set
        // before this block; moving the block above them would fill the array with nulls.
        zzd = new ApiFeature[] { zze.zza, zze.zzb, zze.zzc };
    }
}
