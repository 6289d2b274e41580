// Stand-in for Huawei's HMS result callback, which no registry serves.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
