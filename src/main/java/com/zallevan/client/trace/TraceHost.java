/*
 * Resolves the base host that trace uploads go to for the current request environment.
 */
package com.zallevan.client.trace;

import android.content.Context;

import com.zallevan.client.request.IRequest;
import com.zallevan.client.utils.AccessDomainStore;
import com.zallevan.client.utils.Utils;
import com.galravex.cloudphone.R;

/** The trace host: the environment's access domain, else its access_url_extra_service_ resource. */
public final class TraceHost {
    public static String getHost() {
        Context context = com.cylara.utils.AppEnv.getContext();
        // Looks up a string resource named after the current environment's value; getStringId
        // gives 0 when no such resource exists.
        int res = Utils.getStringId(context, "access_url_extra_service_" + IRequest.getEnv().getValue());
        // On 0 the sqc resource is the default, and any non-empty domain saved for the environment
        // in preferences replaces it.
        return AccessDomainStore.getAvailableDomain(IRequest.getEnv(), context.getString(res == 0 ? R.string.access_url_extra_service_sqc : res));
    }
}
