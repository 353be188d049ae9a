package com.sina.radio.controller;

/**
 * 任务线程完成回调接口
 * 
 */
public interface ITaskListener {

    /**
     * 任务OnTaskFinished回调接口
     */
    void OnTaskFinished(int statusCode, ATask aTask, Object result);
}
