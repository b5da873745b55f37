package app.thread;

import i1.n_2;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory b;
    private final String        a;

    public NamedThreadFactory(String name) {
        this.b = Executors.defaultThreadFactory();
        n_2.i(name, "Name must not be null");
        this.a = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.b.newThread(new b_2(runnable, 0));
        // Every thread from this factory gets the same name; no counter is appended, so threads
        // cannot be told apart by name.
        newThread.setName(this.a);
        return newThread;
    }
}
