package com.gallenia.modules.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

/**
 * Signals that a function has run to completion, and (un)successfully completes a result future
 * reflecting the job status.
 */
public class WorkItemSignal<SR, FR> {
    /**
     * The latch only gates await(); the result future is completed separately, in countDown().
     */
    private CountDownLatch _signal;
    private SR _signalResult;
    private FR _finalResult;
    private boolean _fail;
    private String _error;

    private final CompletableFuture<FR> _resultFuture;
    private final ResultFactory<SR, FR> _resultFactory;

    /**
     * Creates a signal which completes result when counted down.
     * @param future the future to complete.
     * @param factory the factory used to complete the result future when counted down.
     */
    public WorkItemSignal(CompletableFuture<FR> future, ResultFactory<SR, FR> factory){
        this._signal = new CountDownLatch(1);
        this._fail = false;
        this._error = null;
        this._resultFuture = future;
        this._resultFactory = factory;
        this._finalResult = null;
    }

    /**
     * Creates an already signalled signal which completes result with the final result when counted down.
     * @param future the future to complete.
     * @param signalResult the signal result.
     * @param finalResult the result used to complete the future when counted down.
     */
    public WorkItemSignal(CompletableFuture<FR> future, SR signalResult, FR finalResult){
        // The latch is released at construction, so await() returns at once, yet the future is
        // still completed only by countDown().
        this._signal = new CountDownLatch(1);
        _signal.countDown();
        this._fail = false;
        this._error = null;
        this._resultFuture = future;
        this._resultFactory = null;
        this._signalResult = signalResult;
        this._finalResult = finalResult;
    }

    /**
     * Creates an already signalled signal which fails result when counted down.
     * @param future the future to complete.
     */
    public WorkItemSignal(CompletableFuture<FR> future, SR signalResult, String error){
        this._signal = new CountDownLatch(1);
        _signal.countDown();
        this._fail = true;
        this._error = error;
        this._resultFuture = future;
        this._resultFactory = null;
        this._signalResult = signalResult;
        this._finalResult = null;
    }

    /**
     * Creates a work item signal that has no result future.
     */
    public WorkItemSignal(SR result, boolean fail, String error){
        // With no future, countDown() only releases the latch, and fail() and getError() carry the
        // outcome.
        this._resultFuture = null;
        this._resultFactory = null;
        this._signalResult = result;
        this._fail = fail;
        this._error = error;
        this._signal = new CountDownLatch(1);
        _signal.countDown();
    }

    void setSignalResult(SR result) {
        this._signalResult = result;
    }

    /**
     * A second call leaves an already completed future unchanged, though the factory is invoked
     * again.
     */
    void countDown(){
        _signal.countDown();
        if (_resultFuture != null){
            if (!_fail){
                // A non-null final result takes precedence; the factory is consulted only when
                // none was given. A pre-signalled signal has no factory, so its final result is
                // used even when null.
                if (_finalResult != null || _resultFactory == null){
                    _resultFuture.complete(_finalResult);
                }
                else {
                    //create the result from the signal result.
                    FR result = _resultFactory.createResult(_signalResult);
                    _resultFuture.complete(result);
                }
            }
            else {
                // A null or empty error is replaced by a generic message, so the exception always
                // carries text.
                if (_error != null && !_error.isEmpty()){
                    _resultFuture.completeExceptionally(new Exception(_error));
                }
                else {
                    _resultFuture.completeExceptionally(new Exception("Invoke did not complete successfully."));
                }
            }
        }
    }

    /**
     * The future fails only if this is called before countDown(); afterwards it has already been
     * completed.
     */
    void setError(String error){
        _error = error;
        _fail = true;
    }

    public SR getSignalResult(){
        return _signalResult;
    }

    public void await() throws InterruptedException{
        _signal.await();
    }

    public boolean fail(){
        return _fail;
    }

    public String getError(){
        return _error;
    }
}
