// Stand-in for the crash reporter SDK's task result: a result or an error.
package com.bugsee.library.task;

public class AsyncTaskResult<T> {
    private T result;
    private Throwable error;

    public AsyncTaskResult(T result) {
        this.result = result;
    }

    public AsyncTaskResult(Throwable error) {
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }
}
