/*
 * Gives retryWhen a resubscribe schedule: each error from the source is turned into a timer that
 * resubscribes after the delay, until the count passes the limit and the error itself goes
 * through.
 */
package cz.garrolix.android.core.api;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * Handler for retryWhen: resubscribes up to maxRetries times, each after delayMillis,
 * then passes the last error on.
 */
public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {

    private final int mMaxRetries;
    private final int mDelayMillis;
    private int mRetryCount;

    public RetryWithDelay(final int maxRetries, final int delayMillis) {
        this.mMaxRetries = maxRetries;
        this.mDelayMillis = delayMillis;
        this.mRetryCount = 0;
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> attempts) {
        return attempts.flatMap(throwable -> {
            // The count is kept in the instance and never reset, so with maxRetries 2 the third
            // error ends the stream.
            if (++mRetryCount <= mMaxRetries) {
                return Observable.timer(mDelayMillis, TimeUnit.MILLISECONDS);
            }
            return Observable.error(throwable);
        });
    }
}
