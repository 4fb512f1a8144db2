package uni.plugin.recorder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start: plays the uni-app runtime for one page under Robolectric. Reads from standard input, one JSON object
 * a line, what the page passes to request(), calls request() on the main thread and prints each invoke and
 * invokeAndKeepAlive of the module as one JSON line. With the argument "refuse" it refuses every permission.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {
    private static final String REFUSE = "recorder.example.refuse";
    private static final String END = new String("end of input");
    private static final long ANSWER_WAIT_MS = 10000;

    public static void main(String[] args) {
        if (args.length > 0 && "refuse".equals(args[0])) System.setProperty(REFUSE, "true");
        Result result = new JUnitCore().run(RecorderExample.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric's main thread would keep the JVM up
    }

    @Test
    public void page() throws Exception {
        ShadowAudioRecord.setSourceProvider(PageHost::tone);
        PageHost host = new PageHost(!Boolean.getBoolean(REFUSE));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.err.println("standard input: " + e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        System.err.println("The page is up: one JSON object a line.");
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            host.serve();
            if (line == END) return;
            if (line != null && line.trim().length() > 0) request(host, line);
        }
    }

    private static void request(PageHost host, String line) throws Exception {
        JSONObject page;
        try {
            page = JSON.parseObject(line);
        } catch (RuntimeException e) {
            System.err.println("not a JSON object, skipped: " + line);
            return;
        }
        CountDownLatch answered = new CountDownLatch(1);
        host.plugin.request(page, new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print("invoke", data);
                answered.countDown();
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print("invokeAndKeepAlive", data);
            }
        });
        if ("jsCall".equals(page.getString("action"))) return; // kept for the module's events, never answered
        long deadline = System.currentTimeMillis() + ANSWER_WAIT_MS;
        while (!answered.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) host.serve();
    }

    private static void print(String method, Object data) {
        JSONObject line = new JSONObject();
        line.put(method, data);
        System.out.println(line.toJSONString());
    }
}
