package uni.plugin.recorder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class RecorderScheduler {
    private static final int TIMEOUT_SECONDS = 30; // 录音超时：超过30秒未调用alive
    private static final ThreadFactory daemonThreads = new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "RecorderScheduler");
            thread.setDaemon(true);
            return thread;
        }
    };
    // 录音读取和播放写入会一直占用线程，因此每个任务都不排队等待其他任务
    private static final ExecutorService workers = Executors.newCachedThreadPool(daemonThreads);
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemonThreads);
    private static final ConcurrentHashMap<Integer, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    public static void post(final Runnable task) {
        workers.execute(task);
    }

    public static void execute(final Runnable task) {
        workers.execute(task);
    }

    public static int schedule(final Runnable task) {
        final int id = lastId.incrementAndGet();
        scheduled.put(id, timer.schedule(new Runnable() {
            @Override
            public void run() {
                if (scheduled.remove(id) != null) {
                    task.run();
                }
            }
        }, TIMEOUT_SECONDS, TimeUnit.SECONDS));
        return id;
    }

    public static void cancel(final int id) {
        final ScheduledFuture<?> future = scheduled.remove(id);
        if (future != null) {
            future.cancel(false);
        }
    }

    public static void sleep(final int ms) {
        try {
            Thread.sleep(ms);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
