/*
 * Tests ProducerConsumer, a queue with an in-memory capacity that pages overflow to files in a
 * directory. Each test uses a fresh JUnit temporary directory, and drain empties a queue by
 * consuming until null. The tests check the consume order, the page files left on disk, reading
 * back or dropping pages after a close and reopen, and the handling of a damaged page.
 */
package org.aw20.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProducerConsumerTest {

  @TempDir
  File dir;

  private static List<Object> drain(ProducerConsumer pc) {
    List<Object> out = new ArrayList<>();
    // Stops at the first null, which onConsume returns once memory and pages are both empty.
    for (Object o = pc.onConsume(); o != null; o = pc.onConsume()) {
      out.add(o);
    }
    return out;
  }

  @Test
  void overflowIsPagedAndConsumedMemoryFirstThenPagesInOrder() throws IOException {
    ProducerConsumer pc = new ProducerConsumer(dir, 3);
    for (int i = 1; i <= 9; i++) {
      pc.onProduce(i);
    }
    // 4 and 8 each overflowed the capacity and paged the whole queue: [1..4], [5..8]; 9 is in memory.
    assertEquals(1, pc.getQueueSize());
    // 1 + 2 * 3 counts the one item in memory plus two pages, each counted at the capacity of 3.
    assertEquals(1 + 2 * 3, pc.getApproxQueueSize());
    assertEquals(2, dir.list().length);

    // Memory is served first, so 9 comes out before the paged 1.
    assertEquals(9, pc.onConsume());
    assertEquals(1, pc.onConsume());
    // unConsume puts 1 back at the head, so the drain starts with it again.
    pc.unConsume(1);
    assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), drain(pc));
    assertEquals(0, dir.list().length);
    // The returned item is not counted twice: 9 produced and 9 consumed.
    assertEquals("[Queue=0; produced=9; consumed=9; filesWritten=2; filesRead=2; filesWaiting=0]", pc.toString());
  }

  @Test
  void closedQueueIsReadBackOrDropped() throws IOException {
    ProducerConsumer pc = new ProducerConsumer(dir, 10);
    pc.onProduce("a");
    pc.onProduce("b");
    pc.onClose();
    // A new queue with true reads the closed queue's page back in order.
    assertEquals(List.of("a", "b"), drain(new ProducerConsumer(dir, 10, true)));

    pc = new ProducerConsumer(dir, 10);
    pc.onProduce("c");
    pc.onClose();
    // With false the leftover page is deleted instead, so nothing is consumed and the directory
    // ends empty.
    pc = new ProducerConsumer(dir, 10, false);
    assertNull(pc.onConsume());
    assertEquals(0, dir.list().length);
  }

  @Test
  void restartKeepsEveryLeftoverPageInOrder() throws IOException {
    // 1000 pages are written faster than the clock moves 1000 ms, so the page names run ahead of it.
    ProducerConsumer pc = new ProducerConsumer(dir, 1);
    List<Object> expected = new ArrayList<>();
    // With a capacity of 1, 2000 items leave pages on disk for the second queue to find.
    for (int i = 0; i < 2000; i++) {
      pc.onProduce(i);
      expected.add(i);
    }
    pc = new ProducerConsumer(dir, 1);
    pc.onProduce("a");
    pc.onProduce("b");
    expected.addAll(List.of("a", "b"));
    // The new queue serves every leftover item in produced order before a and b.
    assertEquals(expected, drain(pc));
  }

  @Test
  void truncatedPageIsCountedAndDeleted() throws IOException {
    ProducerConsumer pc = new ProducerConsumer(dir, 10);
    pc.onProduce("a");
    pc.onClose();
    File page = dir.listFiles()[0];
    byte[] bytes = Files.readAllBytes(page.toPath());
    // Cutting the page to half its bytes leaves a file that cannot be read whole.
    Files.write(page.toPath(), java.util.Arrays.copyOf(bytes, bytes.length / 2));

    pc = new ProducerConsumer(dir, 10);
    assertNull(pc.onConsume());
    // The damaged page still counts as one file read, and it is deleted so it is not tried again.
    assertEquals(1, pc.getStatsFileRead());
    assertEquals(0, dir.list().length);
  }
}
