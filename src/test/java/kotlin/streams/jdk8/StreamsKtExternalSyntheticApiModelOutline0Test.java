/*
 * Tests three helpers: a class-keyed cache lookup, a millisecond duration factory and a string
 * joiner factory.
 */
package kotlin.streams.jdk8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class StreamsKtExternalSyntheticApiModelOutline0Test {

  @Test
  public void getFromCacheComputesOncePerClass() {
    AtomicInteger computed = new AtomicInteger();
    // Counts each computeValue call, showing how often a value is computed rather than reused.
    ClassValue<Object> cache = new ClassValue<Object>() {
      @Override
      protected Object computeValue(Class<?> type) {
        computed.incrementAndGet();
        return new Object();
      }
    };
    Object first = StreamsKtExternalSyntheticApiModelOutline0.getFromCache(cache, String.class);
    // The same String key must give back the identical object.
    assertSame(first, StreamsKtExternalSyntheticApiModelOutline0.getFromCache(cache, String.class));
    StreamsKtExternalSyntheticApiModelOutline0.getFromCache(cache, Integer.class);
    // One computation for String plus one for Integer gives 2.
    assertEquals(2, computed.get());
  }

  @Test
  public void durationAndJoinerHelpers() {
    assertEquals(1500, StreamsKtExternalSyntheticApiModelOutline0.durationOfMillis(1500).toMillis());
    StringJoiner joiner = StreamsKtExternalSyntheticApiModelOutline0.newStringJoiner(",", "[", "]");
    // With nothing added, only the prefix and suffix print.
    assertEquals("[]", joiner.toString());
    assertEquals("[a,b]", joiner.add("a").add("b").toString());
  }
}
