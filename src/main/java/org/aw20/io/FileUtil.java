/*
 * Stores one object in a file with Java serialization through a deflate stream, and reads it back
 * by inflating the whole file in memory before deserializing. The two methods form a pair:
 * loadClass expects the zlib-wrapped format that a default DeflaterOutputStream writes.
 */
package org.aw20.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/**
 * Saves a serializable object into a file, deflated, and reads it back.
 */
public class FileUtil {

  public static void saveClass(File file, Object obj) throws IOException {
    // Closing the ObjectOutputStream finishes the deflate stream and writes its last block;
    // without the close the file would end cut short.
    try (ObjectOutputStream oos = new ObjectOutputStream(new DeflaterOutputStream(new FileOutputStream(file)))) {
      oos.writeObject(obj);
    }
  }

  public static Object loadClass(File file) throws ClassNotFoundException, IOException, DataFormatException {
    Inflater inflater = new Inflater();
    inflater.setInput(Files.readAllBytes(file.toPath()));
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    try {
      while (!inflater.finished()) {
        int n = inflater.inflate(buf);
        // A zero return while more input or a dictionary is needed means the file ended before the
        // deflate stream did; without this check the loop would spin forever.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          throw new DataFormatException("Truncated data in " + file);
        }
        bos.write(buf, 0, n);
      }
    } finally {
      // end frees the Inflater's native memory even when inflation throws.
      inflater.end();
    }
    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
      return ois.readObject();
    }
  }
}
