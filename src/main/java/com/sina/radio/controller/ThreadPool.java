/*
 * Runs ATask jobs on a singleton pool of Worker threads that each hold their own HTTP client.
 * addTask merges a task into an accepted one with the same URL, or records it in mWorkingTaskQueue
 * and gives it to an idle worker, to a new worker while the count is below mMaxsize, or to
 * mTaskQueue. A worker waits for a task, runs it, then calls notifyFree, or notifyTimeout after an
 * idle wait. Under the pool's lock these hand it the next queued task, park it in mWaitingPool, or
 * tell it to exit. Each worker's own monitor guards the wakeup and wait handshake on its runner.
 */
package com.sina.radio.controller;

import android.content.Context;

import com.sina.radio.net.NetUtil;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.http.client.HttpClient;

public class ThreadPool {
    // 线程池中最大线程的个数为5
    static final int MAX_SIZE = 5;
    // 默认情况下最小的线程个数为2个
    static final int MIN_SIZE = 2;
    /**
     * When an idle worker's wait ends with no task and nothing queued, notifyTimeout removes it,
     * so idle threads exit after about a minute.
     */
    static final long IDLE_TIMEOUT = 60 * 1000;// milliseconds

    static final int MAX_TASK_SIZE = 100;

    private static ThreadPool instance = null;

    private String mPoolName;

    // Unique id for each worker thread.
    private int mNextWorkerId = 0;

    // All access must be synchronized.
    private LinkedList<Worker> mRunningPool = new LinkedList<Worker>();

    // All access must be synchronized.
    private LinkedList<Worker> mWaitingPool = new LinkedList<Worker>();

    /**
     * FIFO of tasks that found no free worker; notifyFree and notifyTimeout take from the front.
     * Every task here is also in mWorkingTaskQueue.
     */
    private LinkedList<ATask> mTaskQueue = new LinkedList<ATask>();// 任务队列

    /**
     * Every task addTask accepted, queued or running, until its worker finishes it; addTask
     * matches new tasks against it by URL.
     */
    private LinkedList<ATask> mWorkingTaskQueue = new LinkedList<ATask>(); // 执行中的任务队列（可能是等待中的任务)

    /**
     * Passed to NetUtil.getSslHttpClient when each worker thread starts, so only workers started
     * after a change see a new context.
     */
    private Context mContext = null;

    private int mMinsize;

    private int mMaxsize;

    /**
     * The first call fixes the pool name and sizes; a later non-null context replaces the stored
     * one, and a null context keeps it.
     */
    public static synchronized ThreadPool getInstance(Context context) {
        if (instance == null)
            instance = new ThreadPool("PooledThread");
        if (context != null)
            instance.mContext = context;
        return instance;
    }

    private ThreadPool(String aName) {
        this(aName, MIN_SIZE, MAX_SIZE);
    }

    private ThreadPool(String aName, int minsize, int maxsize) {
        mPoolName = aName;
        mMinsize = minsize;
        mMaxsize = maxsize;
    }

    /**
     * Drops queued tasks and detaches listeners from running ones, except back-running tasks, but
     * running tasks still go on to completion. Clearing mWorkingTaskQueue lets the same URLs be
     * added again at once.
     */
    public synchronized void cancelAllTask() {
        // 非等待中的任务
        mTaskQueue.clear();
        for (Object worker : mRunningPool.toArray()) {
            ((Worker) worker).releaseTask();
        }
        mWorkingTaskQueue.clear();
    }

    /**
     * Abandons every worker and reschedules the tasks from mWorkingTaskQueue on new threads.
     * Workers are only flagged: a busy one finishes its task and a waiting one its timed wait,
     * then notifyFree or notifyTimeout sees the flag and it exits.
     */
    public synchronized void ResetAllWorker() {
        // 所有任务线程
        Object[] array = null;
        array = mRunningPool.toArray();
        int size = array.length;
        for (int i = 0; i < size; i++) {
            ((Worker) array[i]).setStopped(true);
        }
        array = mWaitingPool.toArray();
        size = array.length;
        for (int i = 0; i < size; i++) {
            ((Worker) array[i]).setStopped(true);
        }

        // Tasks in mTaskQueue are also in mWorkingTaskQueue, so clearing it here loses none of
        // them; they are re-added below.
        mTaskQueue.clear();
        mRunningPool.clear();
        mWaitingPool.clear();
        // 执行中的任务
        array = mWorkingTaskQueue.toArray();
        // Cleared before the loop because addTask drops a task whose URL is already in this queue;
        // left in place, every task with a URL would match itself and never be scheduled.
        mWorkingTaskQueue.clear();
        size = array.length;
        for (int i = 0; i < size; i++) {
            addTask((ATask) array[i]);
        }
    }

    public synchronized void ReleaseAllWorker() {
        // 所有线程停止
        Object[] array = null;
        array = mRunningPool.toArray();
        int size = array.length;
        for (int i = 0; i < size; i++) {
            ((Worker) array[i]).setStopped(true);
        }
        array = mWaitingPool.toArray();
        size = array.length;
        for (int i = 0; i < size; i++) {
            ((Worker) array[i]).setStopped(true);
        }

        // 所有线程
        mRunningPool.clear();
        mWaitingPool.clear();

        // 执行中的任务
        mWorkingTaskQueue.clear();
    }

    public synchronized void addTask(ATask aTask) {
        if (aTask == null) {
            return;
        }
        String url = null;
        synchronized (mWorkingTaskQueue) {
            for (ATask task : mWorkingTaskQueue) {
                url = task.getUrl();
                // A task with a null URL, or compared against one, never merges, so it is always
                // scheduled.
                if (url != null && aTask.getUrl() != null) {
                    if (url.equals(aTask.getUrl())) {
                        // Duplicate: the existing task keeps running and now reports to the new
                        // task's listener; the new task itself is discarded.
                        task.setListener(aTask.getListener());
                        return;
                    }
                }
            }
            mWorkingTaskQueue.add(aTask);
        }

        // 找到空闲线程或新创建一个线程来执行任务
        Worker freeWorker = null;
        if (!mWaitingPool.isEmpty()) {// 空闲线程池不空
            freeWorker = mWaitingPool.removeFirst();
        } else {
            int size = mWaitingPool.size() + mRunningPool.size();
            if (size < mMaxsize) {
                freeWorker = new Worker(mPoolName + "-" + (++mNextWorkerId));
                // The new thread may reach its loop before or after wakeup below; it waits only
                // while runner is null under its own lock, so it picks up the task either way.
                freeWorker.start();
            } else {
                // HIGH_LEVEL and BACK_RUNNING_LEVEL tasks always get a new thread, even at mMaxsize,
                // so the worker count can go above the maximum. Other priorities queue.
                if (aTask.getPriority() == ATask.BACK_RUNNING_LEVEL || aTask.getPriority() == ATask.HIGH_LEVEL) {
                    freeWorker = new Worker(mPoolName + "-" + (++mNextWorkerId));
                    freeWorker.start();
                } else {
                    mTaskQueue.addLast(aTask);
                }
            }
        }
        // wakeup worker to complete task
        if (freeWorker != null) {
            freeWorker.wakeup(aTask);
            mRunningPool.addLast(freeWorker);
        }
    }

    /**
     * Called by a worker whose wait ended with runner still null; true tells it to exit. If wakeup
     * set runner meanwhile, nothing changes and false sends the worker back to run it.
     */
    synchronized boolean notifyTimeout(Worker worker) {
        boolean needToFinish = false;
        // passible race condition again !!!!
        if (worker.runner == null) {
            if (worker.isStopped()) {
                mWaitingPool.remove(worker);
                needToFinish = true;
            } else {
                if (mTaskQueue.size() > 0) {
                    ATask task = mTaskQueue.removeFirst();
                    if (task != null) {
                        worker.wakeup(task);
                        mWaitingPool.remove(worker);
                        mRunningPool.addLast(worker);
                        return false;
                    }
                }
                // timeout
                mWaitingPool.remove(worker);
                needToFinish = true;
            }
        }
        return needToFinish;
    }

    /**
     * Called after each task; true tells the worker to exit. The size below still counts the
     * caller, which is in mRunningPool: with mMaxsize 5, four running and none waiting gives 4 and
     * the worker is parked; five running gives 5 and it is dropped.
     */
    synchronized boolean notifyFree(Worker worker) {
        boolean needToFinish = true;
        // passible race condition again !!!!
        if (worker.isStopped()) {
            mRunningPool.remove(worker);
        } else {
            if (mTaskQueue.size() > 0) {
                ATask task = mTaskQueue.removeFirst();
                if (task != null) {
                    worker.wakeup(task);
                    return false;
                }
            }
            int size = mWaitingPool.size() + mRunningPool.size();
            if (size < mMaxsize) {
                mRunningPool.remove(worker);
                mWaitingPool.addLast(worker);
                needToFinish = false;
            } else {
                // not add this worker to idle pool, so remove it
                mRunningPool.remove(worker);
            }
        }
        return needToFinish;
    }

    class Worker extends Thread {
        ATask runner = null;

        /**
         * Set by the pool's reset and release methods and read only in notifyFree and
         * notifyTimeout, so a flagged worker finishes its current task or wait before exiting.
         */
        private boolean isStopped = false;

        private HttpClient mHttpClient = null;

        public Worker(String aName) {
            super(aName);
        }
        
        public boolean isStopped() {
            return isStopped;
        }

        public void setStopped(boolean isStopped) {
            this.isStopped = isStopped;
        }

        /**
         * The task keeps running but reports to no one. BACK_RUNNING_LEVEL tasks keep their listener.
         */
        public synchronized void releaseTask() {
            if (runner != null && runner.getPriority() != ATask.BACK_RUNNING_LEVEL)
                runner.setListener(null);
        }

        synchronized void wakeup(ATask aRunner) {
            runner = aRunner;
            notify();
        }

        public void run() {
            try {
                // If building the client fails, mHttpClient stays null and tasks receive a null
                // client.
                mHttpClient = NetUtil.getSslHttpClient(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            while (true) {
                synchronized (this) {
                    // waiting for job
                    if (runner == null) {
                        try {
                            wait(IDLE_TIMEOUT);
                        }
                        catch (InterruptedException ex) {
                            mWaitingPool.remove(this);// race condition ???
                        }
                    }
                }
                if (runner == null) {// idle at mWaitingPool
                    if (notifyTimeout(this)) {
                        if (mHttpClient != null) {
                            mHttpClient.getConnectionManager().shutdown();
                        }
                        return;// finish thread
                    }
                    continue;
                }

                // begin task
                try {
                    runner.run(mHttpClient);
                } catch (Exception e) {
                    // A task that throws does not end the worker: notifyFree below may keep it in
                    // the pool for later tasks.
                    e.printStackTrace();
                } finally {
                    // Dropped from the working queue and cleared even when run throws, so a later
                    // task with the same URL runs and notifyFree sees the worker idle. The client
                    // is shut down only when the thread exits. The pool's lock guards the queue,
                    // as in the pool's own methods.
                    synchronized (ThreadPool.this) {
                        mWorkingTaskQueue.remove(runner);
                    }
                    runner = null;
                    // The connection manager is shut down only on this exit and the idle exit
                    // above, never between tasks.
                    if (notifyFree(this)) {
                        if(mHttpClient != null) {
                            mHttpClient.getConnectionManager().shutdown();
                        }
                        return;
                    }
                }
            }
        }
    }

}
