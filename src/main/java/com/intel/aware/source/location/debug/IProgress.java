/*
 * Callbacks a background debug task uses to report progress and completion, show toasts, and get
 * an application context.
 */
package com.intel.aware.source.location.debug;

import android.content.Context;

interface IProgress {

    void onProgress(String msg);

    void onFinished(String msg);

    void showToast(String msg);

    Context getAppCtx();
}
