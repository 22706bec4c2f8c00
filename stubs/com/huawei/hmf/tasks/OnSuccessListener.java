// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
