/*
 * Wraps a read-only RandomAccessFile so a log can be read line by line from either end and copied
 * in byte ranges. Every method shares the one file pointer, so reads, seeks and rewinds decide
 * where the next call starts, and callers depend on that. close releases the underlying file.
 */
package com.elverel.tabadmin.ziplogs;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class SeekableLogFile
      implements AutoCloseable {
   /**
    * Chunk size, 16 KiB, used by transferTo for each read.
    */
   private static final int BUFFER_SIZE = 16384;
   private RandomAccessFile m_randomAccessFile;
   private File m_file;

   public SeekableLogFile(final File logFile) throws FileNotFoundException {
      m_file = logFile;
      m_randomAccessFile = new RandomAccessFile(logFile, "r");
   }

   public FileChannel getFileChannel() {
      return m_randomAccessFile.getChannel();
   }

   public File getFile() {
      return m_file;
   }

   public byte readByte() throws IOException {
      return m_randomAccessFile.readByte();
   }

   /**
    * Reads one byte and restores the pointer, so the next read sees the same byte.
    */
   public byte peekByte() throws IOException {
      final long tempPosition = getPosition();
      final byte b = readByte();
      seek(tempPosition);
      return b;
   }

   public int read(final byte[] b, final int off, final int len) throws IOException {
      return m_randomAccessFile.read(b, off, len);
   }

   public String readLine() throws IOException {
      return m_randomAccessFile.readLine();
   }

   public String readLineUTF8() throws IOException {
      final String line = readLine();
      if (line == null) {
         return null;
      }
      // RandomAccessFile.readLine widens each byte to one char. Re-encoding as ISO-8859-1 recovers
      // the raw bytes, which are then decoded as UTF-8. The result is null at end of file.
      return new String(line.getBytes("ISO-8859-1"), "UTF-8");
   }

   /**
    * Seek to the start of the line the current file pointer is on. If the
    * current file pointer is already at the start of a line, this moves it to
    * the start of the preceding line. If it is at the start of the file, this
    * will not move the pointer.
    *
    * @throws IOException
    */
   public void rewindToLineStart() throws IOException {
      // The first byte stepped over is ignored even if it is '\n', so a pointer already at a line
      // start moves to the previous line. Example: with the pointer at 10, a '\n' at 9 and another
      // at 4, the pointer ends at 5.
      boolean firstRead = true;
      long currentPosition = getPosition();
      // If no earlier '\n' is found, the loop runs down to 0 and leaves the pointer at the start
      // of the file.
      while (currentPosition != 0) {
         currentPosition--;
         seek(currentPosition);
         final byte b = peekByte();
         if (b == '\n' && !firstRead) {
            currentPosition++;
            seek(currentPosition);
            return;
         }
         firstRead = false;
      }
   }

   public long getPosition() throws IOException {
      return m_randomAccessFile.getFilePointer();
   }

   public void seek(final long position) throws IOException {
      m_randomAccessFile.seek(position);
   }

   public long length() throws IOException {
      return m_randomAccessFile.length();
   }

   /**
    * Copies the bytes in [startPosition, endPosition) to the stream in chunks of at most
    * BUFFER_SIZE. It returns the number copied, which is fewer if end of file comes first.
    * Example: 0 to 40000 reads 16384, 16384, then 7232.
    */
   public long transferTo(final long startPosition, final long endPosition,
                          final OutputStream outputStream) throws IOException {
      Preconditions.checkArgument(startPosition >= 0);
      Preconditions.checkArgument(startPosition <= endPosition);
      Preconditions.checkNotNull(outputStream);

      final byte[] buffer = new byte[BUFFER_SIZE];
      long remainingBytes = endPosition - startPosition;

      seek(startPosition);
      while (remainingBytes > 0) {
         final int len;
         if (remainingBytes >= BUFFER_SIZE) {
            len = BUFFER_SIZE;
         } else {
            // This fits in an int because it is less than BUFFER_SIZE.
            len = Math.toIntExact(remainingBytes);
         }
         final int bytesRead = read(buffer, 0, len);
         // Stops early at end of file; the shortfall shows up in the returned count.
         if (bytesRead == -1) {
            break;
         }

         outputStream.write(buffer, 0, bytesRead);
         remainingBytes -= bytesRead;

         if (remainingBytes < 0) {
            throw new IllegalStateException("Method read more bytes from file than requested");
         }
      }
      return endPosition - startPosition - remainingBytes;
   }

   @Override
   public void close() throws Exception {
      if (m_randomAccessFile != null) {
         m_randomAccessFile.close();
      }
   }
}
