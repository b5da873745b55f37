package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import gmsapi.ApiClientBase;
import gmsapi.ApiDescriptor;

import gmsclient.TelemetryLogger;
import gmsclient.TelemetryOptions;
import gmsclient.TelemetryRecord;

import gmsfeatures.TelemetryFeatures;

import gmstasks.PendingTask;

/**
 * Client for sending Telemetry requests to GoogleApi
 */
public final class TelemetryClient extends ApiClientBase
        implements TelemetryLogger {

    /**
     * The Client key
     */
    private static final ApiDescriptor.Key<TelemetryServiceClient>
            CLIENT_KEY =
            new ApiDescriptor.Key<TelemetryServiceClient>();

    /**
     * Zero flag value, read by TelemetryCallback.
     */
    public static final int NO_FLAGS = 0;

    /**
     * The Client builder
     */
    private static final ApiDescriptor.ClientFactory<TelemetryServiceClient, TelemetryOptions>
            CLIENT_BUILDER =
            new TelemetryClientBuilder();

    /**
     * The Api
     */
    private static final ApiDescriptor<TelemetryOptions> API =
            new ApiDescriptor<TelemetryOptions>(
                    "ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);

    /**
     * Creates a telemetry client.
     *
     * @param context  the context
     * @param settings the telemetry options
     */
    public TelemetryClient(Context context, TelemetryOptions settings) {
        // The API descriptor ties this client to TelemetryClientBuilder and CLIENT_KEY, so every
        // instance resolves the same TelemetryServiceClient.
        super(context, API, settings, ApiClientBase.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Sends Telemetry Data to Google Api
     * @param config configuration for the telemetry data
     * @return a google task
     */
    @Override
    public final PendingTask<Void> sendTelemetry(TelemetryRecord config) {
        // The call is tied to the CLIENT_TELEMETRY feature, with automatic resolution of a missing
        // feature turned off. TelemetryCallback sets the returned task's result.
        return
                submitCall(
                        TaskApiCall.<TelemetryServiceClient, Void>builder().setFeatures(TelemetryFeatures.CLIENT_TELEMETRY).setAutoResolveMissingFeatures(
                                false).run(new TelemetryCallback(config)).build());
    }
}
