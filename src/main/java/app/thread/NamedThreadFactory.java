/*
 * Creates threads from the platform default factory, each given the same name and run at default
 * priority.
 */
package app.thread;

import android.os.Process;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory baseFactory;
    private final String        name;

    public NamedThreadFactory(String name) {
        this.baseFactory = Executors.defaultThreadFactory();
        // Throws on a null name, so no factory is built without one.
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.baseFactory.newThread(() -> {
            // Runs on the new thread itself, before the caller's runnable.
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            runnable.run();
        });
        newThread.setName(this.name);
        return newThread;
    }
}
