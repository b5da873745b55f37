package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import gmsclient.BoundServiceClient;
import gmsclient.ClientConfig;
import gmsclient.TelemetryOptions;

import gmscommon.ApiFeature;

import gmsfeatures.TelemetryFeatures;

import gmsinternal.ConnectionFailureListener;
import gmsinternal.ConnectionListener;

/**
 * Client for the Google Api Telemetry Service
 */
public final class TelemetryServiceClient extends BoundServiceClient {

    private final TelemetryOptions settings;

    /**
     * Creates the service client.
     *
     * @param context                    the context
     * @param looper                     the looper
     * @param clientSettings             the client settings
     * @param settings                   the api options
     * @param connectionCallbacks        callback for connections
     * @param onConnectionFailedListener for connection errors.
     */
    public TelemetryServiceClient(Context context, Looper looper, ClientConfig clientSettings,
                                  TelemetryOptions settings, ConnectionListener connectionCallbacks,
                                  ConnectionFailureListener onConnectionFailedListener) {
        super(context, looper,
                270, clientSettings,
                connectionCallbacks, onConnectionFailedListener);
        this.settings = settings;
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the descriptor queried in createServiceInterface, or the in-process lookup
        // never finds a local implementation.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        // Used because usesStartService returns true.
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean usesStartService() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields no interface rather than a proxy around null.
        if (iBinder == null) {
            return null;
        }
        // Reuse a local implementation if the binder lives in this process
        IInterface queried = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // Any other local interface type is not reused; the binder is wrapped in a fresh proxy.
        return queried instanceof TelemetryServiceProxy ? (TelemetryServiceProxy) queried
                : new TelemetryServiceProxy(iBinder);
    }

    @Override
    public final ApiFeature[] getApiFeatures() {
        return TelemetryFeatures.FEATURES;
    }

    @Override
    protected final Bundle getExtraBundle() {
        // The constructor does not check settings, so a null TelemetryOptions fails here when the
        // bundle is requested.
        return settings.toBundle();
    }
}
