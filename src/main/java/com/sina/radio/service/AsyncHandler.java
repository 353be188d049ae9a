package com.sina.radio.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.sina.radio.util.Logger;

/**
 * Runs query, insert, update and delete on a worker looper and delivers the results back on the
 * looper of the thread that created this handler. msg.what carries the caller's token and arg1
 * carries the operation. The creating thread must have a Looper.
 */
public abstract class AsyncHandler extends Handler {

	private static final String TAG = "AsyncHandler";
	
    private Context mContext;

    private Handler mWorkerThreadHandler;
    
    /**
     * Split identifiers for the value of {@link Message#arg1} of messages that
     * dispatched by {@link #handleMessage(Message)}.
     * <p>
     * Each identifier specifying a destination point, the meaning of {@link Message#obj}
     * also depends on this.
     */
    private static final int EVENT_ARG_QUERY = 1;

    private static final int EVENT_ARG_INSERT = 2;

    private static final int EVENT_ARG_UPDATE = 3;

    private static final int EVENT_ARG_DELETE = 4;

	
    /**
     * Arguments passed between the calling handler and the worker handler.
     */
    protected static final class WorkerArgs {
    	
        public Handler handler;
        
        public Object result;
        
        public Bundle data;
        
    }

    protected class WorkerHandler extends Handler {
    	
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            
        	//msg.what = the token, msg.arg1 = the operation
            final int token = msg.what;
            final int event = msg.arg1;
            
            // get processor
            IProcessor processor = ProcessorFactory.get(token, mContext);
            if(processor != null){
            	
            	//for callback
	            final WorkerArgs args = (WorkerArgs) msg.obj;
	            final Bundle data = args.data;
	            
	            // An unknown arg1 leaves result null but a reply is still sent.
	            switch (event) {
	                case EVENT_ARG_QUERY:
	                    args.result = processor.query(token, data);
	                    break;
	
	                case EVENT_ARG_INSERT:
	                    args.result = processor.insert(token, data);
	                    break;
	
	                case EVENT_ARG_UPDATE:
	                    args.result = processor.update(token, data);
	                    break;
	
	                case EVENT_ARG_DELETE:
	                    args.result = processor.delete(token, data);
	                    break;
	            }
	
	            // send the result back to the calling handler
	            final Handler receivedHandler = args.handler;
	            // The reply reuses the token as what and copies arg1, so the caller's switch picks
	            // the matching callback.
	            final Message reply = receivedHandler.obtainMessage(token);
	            reply.obj = args;
	            reply.arg1 = msg.arg1;
	
	            Logger.d(TAG, "WorkerHandler.handleMsg: msg.arg1=" + msg.arg1 
	                    + ", reply.what=" + reply.what);
	
	            reply.sendToTarget();
            }
        }
    }

    private Looper sLooper = null;
    
    /**
     * Asynchronous handler that runs operations on a worker thread.
     * 
     * @param ctx The context passed to the processors
     */
    public AsyncHandler(Context ctx) {
        
    	//start the handler thread
    	
        synchronized (AsyncHandler.class) {
        	
        	//Start the sub thread of this handler to initiate the message-loop
        	//There is no sub thread until a thread starts it, even it can create a handler
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncWorker");
                // getLooper blocks until the new thread has prepared its looper, so sLooper is
                // non-null after this.
                thread.start();
                
                //Get the thread's message-loop to bond with this handler
                sLooper = thread.getLooper();
            }
        }

        // createHandler runs inside the constructor, so an override runs before mContext is set
        // and before subclass fields are initialised.
        mWorkerThreadHandler = createHandler(sLooper);
        
        mContext = ctx;
    }

    /**
     * This method begins the actual dispatching of the results of an asynchronous operation.
     * 
     * @param msg message from using this class as an AsyncHandler.
     */
    @Override
    public void handleMessage(Message msg) {
        
    	WorkerArgs args = (WorkerArgs) msg.obj;

        int token = msg.what;
        int event = msg.arg1;
        
        //dispatch the result to the completion callbacks
        switch (event) {
            case EVENT_ARG_QUERY:
                onQueryComplete(token, args.result);
                break;
                
            case EVENT_ARG_INSERT:
                // Insert, update and delete processors must return an Integer. These casts unbox
                // it and throw on null or on any other type.
                onInsertComplete(token, args.data, (Integer)args.result);
                break;
                
            case EVENT_ARG_UPDATE:
                onUpdateComplete(token, args.data, (Integer)args.result);
                break;
                
            case EVENT_ARG_DELETE:
                onDeleteComplete(token, (Integer)args.result);
                break;
        }
    }

    /**
     * The default callbacks do nothing; subclasses override the ones they need. They run on the
     * thread that created this handler.
     */
    protected void onQueryComplete(int token, Object result) {
        // Empty
    }

    protected void onInsertComplete(int token, Object data, int result) {
        // Empty
    }

    protected void onUpdateComplete(int token, Object data, int result) {
        // Empty
    }

    protected void onDeleteComplete(int token, int result) {
        // Empty
    }

    /**
     * Hook for supplying another worker handler. It must follow the what/arg1/WorkerArgs protocol
     * and reply through args.handler.
     */
    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }
    
    /**
     * Begin an asynchronous query with the specified token.
     * 
     * @param token The token to pass into startQuery, which will be passed back to onQueryComplete.
     */
    public void startQuery(int token, Bundle data) {
        
    	Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_QUERY;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        // The Bundle is stored by reference. Changes made to it before the worker runs are seen by
        // the processor.
        args.data = data;
        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Begin an asynchronous insert with the specified token.
     * 
     * @param token the token to pass into startInsert, which 
     *              will be passed back to onInsertComplete
     */
    public void startInsert(int token, Bundle data) {
        
    	Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_INSERT;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.data = data;
        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Begin an asynchronous update with the specified token.
     * 
     * @param token the token to pass into startUpdate, which 
     *              will be passed back to onUpdateComplete
     */
    public void startUpdate(int token, Bundle data) {
        
    	Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_UPDATE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.data = data;
        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Begin an asynchronous delete with the specified token.
     * 
     * @param token the token to pass into startDelete, which 
     *              will be passed back to onDeleteComplete
     */
    public void startDelete(int token, Bundle data) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_DELETE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.data = data;
        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Cancels a pending operation. Note that a query or insert 
     * operations that are already being 
     * processed can not be canceled. Only pending operations can be 
     * canceled using this method.
     * 
     * @param token The token for the specific query/insert to 
     *              cancel as specified when starting the query/insert
     */
    public final void cancelOperation(int token) {
        // Removes only messages with this token still queued on the worker, whatever their
        // operation. Replies already sent back are not removed.
        mWorkerThreadHandler.removeMessages(token);
    }

    /** 
     * Destroy this handler
     */
    public void destroy() {
        HandlerThread ht = (HandlerThread) sLooper.getThread();
        if (null != sLooper) {
            // After quit the worker thread stops, and later start calls post to a looper that no
            // longer runs them.
            sLooper.quit();
        }
    }

}
