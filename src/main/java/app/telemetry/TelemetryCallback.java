package app.telemetry;

import gmsclient.TelemetryRecord;

import gmsinternal.ServiceCall;

import gmstasks.TaskSource;

/**
 * Remote call that hands the telemetry data to the bound service and completes the task.
 */
public final class TelemetryCallback
        implements ServiceCall<TelemetryServiceClient, TaskSource<Void>> {

    public final TelemetryRecord config;

    public TelemetryCallback(TelemetryRecord config) {
        super();
        this.config = config;
    }
    @Override
    public final void accept(TelemetryServiceClient client, TaskSource<Void> resultSource) {
        int flags = TelemetryClient.NO_FLAGS;
        ((TelemetryServiceProxy) client.getService()).logTelemetryData(this.config);
        // The task completes with a null result only after logTelemetryData returns; if that call
        // throws, no result is set here.
        resultSource.setResult(null);
    }
}
