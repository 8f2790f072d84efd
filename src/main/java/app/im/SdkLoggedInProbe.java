/*
 * Each time it is invoked, returns whatever the gateway's hasLoggedInUser reports, boxed as a
 * Boolean.
 */
package app.im;

import kotlin.jvm.functions.Function0;

public final class SdkLoggedInProbe implements Function0<Boolean> {
    public final ImManager.SdkGateway gateway;

    public SdkLoggedInProbe(ImManager.SdkGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public Boolean invoke() {
        return gateway.hasLoggedInUser();
    }
}
