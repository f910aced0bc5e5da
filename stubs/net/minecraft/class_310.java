// Stand-in for Minecraft's client (MinecraftClient): the open screen (the title screen when none is
// open outside a world), the server it is joined to, its resource packs, and the tasks that run one
// after another on its client thread.
package net.minecraft;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class class_310 implements Executor {
    private static class_310 instance;

    public volatile class_437 field_1755;
    public volatile class_746 field_1724;
    private volatile class_634 networkHandler;
    private volatile class_642 serverEntry;
    private final class_3283 resourcePackManager;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    /** What the title screen's Multiplayer button does; the host sets it to join its server. */
    public volatile Runnable multiplayer = () -> {
    };

    public class_310(class_3283 resourcePackManager) {
        this.resourcePackManager = resourcePackManager;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        if (screen == null && field_1724 == null) screen = new class_442();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, 427, 240);
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public class_3283 method_1520() {
        return resourcePackManager;
    }

    /** Joins a server at the address through the given connection. */
    public void joinServer(String address, class_2535 connection) {
        serverEntry = new class_642(address);
        networkHandler = new class_634(connection);
        field_1724 = new class_746();
    }

    public void leaveServer() {
        networkHandler = null;
        serverEntry = null;
        field_1724 = null;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling thread until none is left. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Waits up to the given time for a task and runs it with any queued behind it. */
    public void runTasks(long millis) throws InterruptedException {
        Runnable task = tasks.poll(millis, TimeUnit.MILLISECONDS);
        if (task != null) {
            task.run();
            runTasks();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Ends the client. */
    public void method_1592() {
        running = false;
    }
}
