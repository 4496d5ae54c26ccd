/*
 * Checks RetryWithDelay used with retryWhen. A source that counts its subscriptions and always
 * fails with the same IOException must be subscribed again a limited number of times, and then its
 * original error must pass through unchanged.
 */
package cz.garrolix.android.core.api;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class) // rxjava reads android.os.Build when it finds Android classes
public class RetryWithDelayTest {

    @Test
    public void retriesMaxTimesThenPassesTheErrorOn() {
        AtomicInteger subscriptions = new AtomicInteger();
        IOException failure = new IOException("down");
        Observable<String> failing = Observable.defer(() -> {
            subscriptions.incrementAndGet();
            return Observable.<String>error(failure);
        });
        // Blocks until the retries are used up and returns the final error notification's
        // throwable.
        Throwable got = failing.retryWhen(new RetryWithDelay(2, 1)).materialize().toBlocking().single().getThrowable();
        assertSame(failure, got);
        // One first subscription plus two retries gives 3.
        assertEquals(3, subscriptions.get());
    }
}
