package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * A reporter of payment events: queues them, or sends them at once when urgent.
 */
public interface a {
    void a(List<f> events, boolean urgent);

    void flush();
}
