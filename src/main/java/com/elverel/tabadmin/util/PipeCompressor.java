package com.elverel.tabadmin.util;

import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

/**
 * A helper utility for moving byte arrays between streams and optionally compressing them in the process.
 * 
 * This class uses the ZSTD compression scheme.
 * 
 * To minimize memory consumption the compression and decompression use the intermediate buffer
 * written to and read from by separate threads. Consequently this class uses an embedded thread pool,
 * which must be disposed of. For convenience it implements the {@link AutoCloseable} interface.
 */
@SuppressFBWarnings(value = "NP_NULL_PARAM_DEREF", justification = "TFS 1198539")
public class PipeCompressor implements AutoCloseable
{
   /**
    * Used both as the pipe capacity and as the copy chunk size, so up to about 1 MB is buffered
    * between the two threads.
    */
   private static final int BUFFER_SIZE_BYTES = 1_000_000;
   private static final int ZSTD_COMPRESSION_LEVEL_DEFAULT = 3;
   private final ExecutorService m_executor;
   private enum CopyMode {CompressOutput, DecompressInput}
   /**
    * Values above 1 enable zstd multithreaded workers; 1 leaves compression on the copying thread.
    */
   private int m_compressionThreadCount = 1;

   public PipeCompressor()
   {
      this(1);
   }

   public PipeCompressor(int compressionThreadCount)
   {
      // Checked before the pool is created, so an invalid count leaves no threads behind.
      Preconditions.checkArgument(compressionThreadCount > 0, "Compression thread count must be > 0");
      m_compressionThreadCount = compressionThreadCount;
      // Create a thread pool with two threads, one for copying from the input and one for copying to the output.
      // (It must have two threads, because the intermediate pipe has a limited buffer size and one thread would
      // get stuck in a write call with the other stuck in a read.)
      m_executor = Executors.newFixedThreadPool(2);
   }

   /**
    * Shuts down the internal {@link ExecutorService} created by this instance.
    */
   @Override
   public void close()
   {
      // shutdownNow interrupts any copy still running; after close, doCopy submissions are
      // rejected.
      m_executor.shutdownNow();
   }
   
   /**
    * Copies the specified stream compressing it in the process.
    */
   public void copyAndCompress(InputStream inputStream, OutputStream outputStream) throws IOException
   {
      doCopy(inputStream, outputStream, CopyMode.CompressOutput);
   }

   public void copyAndDecompress(InputStream inputStream, OutputStream outputStream) throws IOException
   {
      doCopy(inputStream, outputStream, CopyMode.DecompressInput);
   }

   private void doCopy(InputStream inputStream,
                       OutputStream outputStream,
                       CopyMode copyMode) throws IOException
   {
      // Pipe format is "x -> p -> y", where p is an intermediate pipe. One thread pipes the input into p while
      // another thread pipes p into the output. This ensures the pipe p doesn't grow without limit.
      // When compressing, one thread runs "IOUtils.copy(inputStream, c(p))" where c is a compressor wrapping p,
      // and the other runs "IOUtils.copy(p, outputStream)". When decompressing, one thread runs
      // "IOUtils.copy(inputStream, p)" and the other runs "IOUtils.copy(d(p), outputStream)" where d is a
      // decompressor wrapping p.
      PipedOutputStream pipedOutputStream = new PipedOutputStream();

      // The pipe must be connected before either thread writes or reads.
      PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream, BUFFER_SIZE_BYTES);
      CopyRunnable inputRunnable = new CopyRunnable(null, null, null); // code checker is confused, sneakily making warning go away
      CopyRunnable outputRunnable = new CopyRunnable(null, null, null); // code checker is confused, sneakily making warning go away

      // Set up the pipe x -> p -> y
      if (copyMode == CopyMode.CompressOutput)
      {
         ZstdOutputStream zstdOutputStream = new ZstdOutputStream(pipedOutputStream, ZSTD_COMPRESSION_LEVEL_DEFAULT);
         if (m_compressionThreadCount > 1){
            zstdOutputStream.setWorkers(m_compressionThreadCount);
         }
         // Closing the compressor flushes its final frame and closes the pipe, which lets the
         // reader see end of stream.
         inputRunnable = new CopyRunnable(inputStream, zstdOutputStream, zstdOutputStream);
         outputRunnable = new CopyRunnable(pipedInputStream, outputStream, pipedInputStream);
      }
      else if (copyMode == CopyMode.DecompressInput)
      {
         // Closing the piped output on completion signals end of input to the decompressing side.
         inputRunnable = new CopyRunnable(inputStream, pipedOutputStream, pipedOutputStream);
         ZstdInputStream zstdInputStream = new ZstdInputStream(pipedInputStream);
         // Closing the decompressor also closes the pipe's reading end.
         outputRunnable = new CopyRunnable(zstdInputStream, outputStream, zstdInputStream);
      }

      // Both tasks need their own pool thread; with fewer than two threads the write side blocks
      // on a full pipe forever.
      Future<?> inputFuture = m_executor.submit(inputRunnable);
      Future<?> outputFuture = m_executor.submit(outputRunnable);

      // Wait for both threads to finish. Raise the first thrown exception.
      try
      {
         // Input is waited on first, so an input failure is reported even if output also failed.
         // Both execution and interruption failures surface as RuntimeException, not IOException.
         inputFuture.get();
         outputFuture.get();
      }
      catch (Exception e)
      {
         // including interruptedexception
         throw new RuntimeException(e);
      }
   }
   
   private static class CopyRunnable implements Runnable
   {
      private final InputStream m_input;
      private final OutputStream m_output;
      private final Closeable m_streamToCloseWhenDone;

      public CopyRunnable(InputStream inputStream, OutputStream outputStream, Closeable streamToCloseWhenDone)
      {
         m_input = inputStream;
         m_output = outputStream;
         m_streamToCloseWhenDone = streamToCloseWhenDone;
      }

      @Override
      public void run()
      {
         try
         {
            // The provided caller streams are neither closed by this copy nor by the runnable;
            // only the stream named for closing is.
            IOUtils.copy(m_input, m_output, BUFFER_SIZE_BYTES);
         }
         catch (IOException e)
         {
            throw new RuntimeException(e);
         }
         finally
         {
            // Closes even on failure so the thread on the other end of the pipe sees end of stream
            // or a broken pipe instead of waiting.
            IOUtils.closeQuietly(m_streamToCloseWhenDone);
         }
      }
   }
}
