// Stand-in for HMS's com.huawei.hmf.tasks.OnCompleteListener (Huawei HMS is not served).
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
