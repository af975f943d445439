/*
 * Runs BackgroundJobs.run with the name and count fixed at construction when the BRUtils.Worker
 * base calls onRunning.
 */
package com.welvolor.android.utils;

final class WorkerTask extends BRUtils.Worker {
    final String name;
    final int count;


    WorkerTask(String name, int count) {
        this.name = name;
        this.count = count;
    }


    @Override
    protected void onRunning() throws Throwable {
        BackgroundJobs.run(name, count);
    }
}
