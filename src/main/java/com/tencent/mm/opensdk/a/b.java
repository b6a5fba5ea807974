/*
 * Gathers payment-report events and posts them as a URL-encoded form to a remote logging endpoint.
 * Urgent batches go straight to a two-thread pool as a copied list, while other events pile up in
 * the shared list E, capped at 200 by dropping the oldest, until access$800 takes them all.
 * Sending runs from a JSON array, to a form body, to an HTTP POST, and a null at any step ends it
 * quietly. Errors are logged and swallowed, never thrown to callers.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class b implements a {
    /**
     * Two threads made by factory c; further tasks wait in the pool's queue.
     */
    private final ExecutorService D = Executors.newFixedThreadPool(
            2, new c(this));

    /**
     * Read and changed from caller threads and pool threads, so every access here locks on the
     * list itself.
     */
    final List<f> E = new ArrayList<>();

    @Override
    public final void a(List<f> events, boolean urgent) {
        if (events == null || events.isEmpty()) {
            return;
        }
        try {
            if (urgent) {
                // Copied so that later changes to the caller's list can't reach the queued task.
                D.execute(new d(this, new ArrayList<>(events)));
            } else {
                synchronized (E) {
                    E.addAll(events);
                    // Keeps the newest 200: with 150 queued and 80 added, 230 entries leave after
                    // thirty removals at index 0.
                    while (E.size() > 200) {
                        E.remove(0);
                    }
                }
            }
        } catch (Throwable t) {
            // execute may reject the task, and then the batch is lost and only logged.
            Log.w("MicroMsg.SDK.PayReport", "report drop: " + t.getMessage());
        }
    }

    @Override
    public final void flush() {
        try {
            D.execute(new e(this));
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "flush drop: " + t.getMessage());
        }
    }

    // Takes all queued events out of the reporter and sends them.
    static void access$800(b reporter) {
        List<f> batch;
        // Copying and clearing under one lock means events added while a send is under way land in
        // the next batch, neither lost nor sent twice.
        synchronized (reporter.E) {
            if (reporter.E.isEmpty()) {
                return;
            }
            batch = new ArrayList<f>(reporter.E);
            reporter.E.clear();
        }
        a(batch);
    }

    static void access$900(List<f> events) {
        a(events);
    }

    private static void a(List<f> events) {
        String eventsJson = b(events);
        if (eventsJson == null) {
            return;
        }
        String body = b(eventsJson);
        if (body == null) {
            return;
        }
        c(body);
    }

    private static String b(List<f> events) {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < events.size(); i++) {
                f event = events.get(i);
                if (event == null) {
                    continue;
                }
                // Events whose b() gives null are skipped, and if none remain the send stops with
                // null.
                JSONObject json = event.b();
                if (json != null) {
                    arr.put(json);
                }
            }
            if (arr.length() == 0) {
                return null;
            }
            return arr.toString();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + t.getMessage());
            return null;
        }
    }

    private static String b(String eventsJson) {
        try {
            // Both values are URL-encoded, so an & or = inside the JSON can't split the form
            // fields.
            return "keyid=" + URLEncoder.encode("YOUR_KEY_ID", "UTF-8")
                    + "&events=" + URLEncoder.encode(eventsJson, "UTF-8");
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + t.getMessage());
            return null;
        }
    }

    private static boolean c(String body) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            URL url = new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            byte[] bytes = body.getBytes("UTF-8");
            // Uses the UTF-8 byte count, which is larger than the char count when there are
            // multibyte characters.
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));

            os = conn.getOutputStream();
            os.write(bytes);
            os.flush();

            int code = conn.getResponseCode();
            // Only a 2xx code counts as success, so 204 gives true and 302 gives false.
            boolean ok = code >= 200 && code < 300;
            // The body is read and dropped, and only the status code decides the result.
            a(ok ? conn.getInputStream() : conn.getErrorStream());

            if (!ok) {
                Log.w("MicroMsg.SDK.PayReport", "report http code=" + code);
            }
            return ok;
        } catch (IOException ex) {
            // Connect or read timeouts of 5000 ms land here as IOException and give false.
            Log.w("MicroMsg.SDK.PayReport", "report io ex: " + ex.getMessage());
            return false;
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "report ex: " + t.getMessage());
            return false;
        } finally {
            // Close errors are swallowed so they can't override the value already returned.
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable ignore) {
                    // ignore
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignore) {
                    // ignore
                }
            }
        }
    }

    private static void a(InputStream is) {
        // getErrorStream can return null when there is no body.
        if (is == null) {
            return;
        }
        try {
            byte[] buf = new byte[512];
            while (is.read(buf) != -1) {
                // drain only
            }
        } catch (Throwable ignore) {
            // ignore
        } finally {
            try {
                is.close();
            } catch (Throwable ignore) {
                // ignore
            }
        }
    }
}
