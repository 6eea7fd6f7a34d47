package com.calrolia.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Collect all the output and error streams from one or more processes and dump them to the NULL device. This should
 * eliminate all the resource problems associated with executing processes.
 */
public class CLSThreadedStreamPumper
{

    /**
     * A worker class that can consume one or more input streams and empty them. The streams are reported to the thread
     * and stored in a queue. When the worker receives the signal that the stream queue is empty, it will exit. When all
     * the workers exit, it is assumed that the workload is complete.
     */
    protected class StreamWorker extends Thread
    {
        /**
         * Every byte read is compared with this value. The constructors used here pass -1, the
         * end-of-stream value.
         */
        private final int terminator;
        private final boolean bCloseAfter;

        /**
         * A stream is terminated if the values returned on the stream are the terminating value or 'Java's nice -1.
         * 
         * @param terminator
         * @param bCloseAfter
         */
        public StreamWorker(int terminator, boolean bCloseAfter)
        {
            this.terminator = terminator;
            this.bCloseAfter = bCloseAfter;
        }

        /**
         * A stream is terminated if the values returned on the stream are -1.
         * 
         * @param bCloseAfter
         */
        public StreamWorker(boolean bCloseAfter)
        {
            this(-1, bCloseAfter);
        }

        /**
         * A stream is terminated if the values returned on the stream are -1. Closes the stream after it is read.
         */
        public StreamWorker()
        {
            this(-1, true);
        }

        @Override
        public void run()
        {
            InputStream in = null;
            // A worker drains streams one after another from the shared queue until it is empty.
            // It then removes itself from threads, so the pool size drops.
            while ((in = getNextInputStream()) != null)
            {
                try
                {
                    // An IOException ends only the current stream, and the worker moves on to the
                    // next one.
                    while (in.read() != terminator)
                    {
                        // take the bytes and dump them into the bit bucket.
                    }
                }
                catch (IOException ex)
                {
                    // TODO: Log as an error or warning
                }
                finally
                {
                    // Close failures are ignored so the worker still reaches the next stream.
                    if (bCloseAfter)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (Throwable t)
                        {
                            // eat any inability to close the stream
                        }
                    }
                }
            }
            synchronized (threads)
            {
                threads.remove(this);
            }
        }
    }

    private int maxThreadCount;
    private final LinkedList<StreamWorker> threads = new LinkedList<StreamWorker>();
    private final LinkedList<InputStream> streams = new LinkedList<InputStream>();

    /**
     * Combine the output of all the specified process objects and remove all null entries as well
     * 
     * @param maxThreads
     *        The maximum number of threads to run
     * @param ins
     *        The input streams to pump
     */
    public CLSThreadedStreamPumper(int maxThreads, InputStream... ins)
    {
        // Null entries are dropped, so callers need not check each stream.
        for (InputStream in : ins)
        {
            if (in != null)
            {
                this.streams.add(in);
            }
        }
        // No worker is started here. start() or consume() starts them.
        this.setThreadPoolCapacity(maxThreads);
    }

    /**
     * Combine the output of all the specified process objects and remove all null entries as well
     * 
     * @param ins
     *        The input streams to pump
     */
    public CLSThreadedStreamPumper(InputStream... ins)
    {
        this(4, ins);
    }

    /**
     * Combine the output of the specific process object
     * 
     * @param proc
     *        The process to pump
     */
    public CLSThreadedStreamPumper(Process proc)
    {
        // Two slots let stdout and stderr drain at the same time. A process that fills one pipe
        // while the other is being read then does not stall.
        this(2, proc.getInputStream(), proc.getErrorStream());
    }

    /**
     * If no threads have been started, allow the start procedure to go as far a filling all the thread slots.
     */
    public void start()
    {
        // Only a call made while no workers are live starts the pool. Otherwise the call does
        // nothing.
        synchronized (this.threads)
        {
            if (!this.threads.isEmpty())
            {
                return;
            }
        }
        // Starts one worker per queued stream, up to capacity. With three streams and capacity 2,
        // at most two workers start, and they share all three streams.
        while (this.hasMoreStreams())
        {
            if (this.getThreadPoolSize() == this.getThreadPoolCapacity())
            {
                break;
            }
            this.createWorker(true);
        }
    }

    public int getThreadPoolCapacity()
    {
        return maxThreadCount;
    }

    public void setThreadPoolCapacity(int maxThreads)
    {
        // A capacity of 0 means no worker is ever created.
        this.maxThreadCount = maxThreads;
    }

    public int getThreadPoolSize()
    {
        synchronized (this.threads)
        {
            return this.threads.size();
        }
    }

    /**
     * Creates and optionally starts a new worker thread if there are no more than the maximum number of worker threads
     * already in play
     * 
     * @param bStart
     * @return 'null' if a worker thread cannot be created (as the maximum number of threads have been started) or a
     *         worker thread (that may or may not be already running).
     */
    protected StreamWorker createWorker(boolean bStart)
    {
        StreamWorker worker;
        synchronized (this.threads)
        {
            // The worker is counted before it starts, so concurrent callers see it and cannot
            // exceed the limit.
            if (this.threads.size() == this.maxThreadCount)
            {
                return null;
            }
            // counted from its creation, so that no more than the maximum are created before they run
            worker = new StreamWorker();
            this.threads.addLast(worker);
        }
        if (bStart)
        {
            worker.start();
        }
        return worker;
    }

    /**
     * Add the specified stream to the thread pool of items to consume.
     * 
     * @param in
     */
    public void consume(InputStream in)
    {
        if (in == null)
        {
            throw new NullPointerException("Cannot consume a 'null' input stream");
        }
        synchronized (this.streams)
        {
            this.streams.add(in);
        }
        // At capacity no new worker is created, and the stream waits in the queue for a worker
        // that is still pulling from it.
        this.createWorker(true);
    }

    /**
     * 
     * @return 'true' if the queue of input streams to consume is not empty
     */
    public boolean hasMoreStreams()
    {
        synchronized (this.streams)
        {
            return !this.streams.isEmpty();
        }
    }

    /**
     * 
     * @return The next input stream or 'null' if there are no more input streams
     */
    protected InputStream getNextInputStream()
    {
        synchronized (this.streams)
        {
            // Streams are handed out first in, first out.
            return (this.streams.isEmpty() ? null : this.streams.removeFirst());
        }
    }

    /**
     * Signal each thread to interrupt itself that will cause it to cease and desist.
     */
    public void interrupt()
    {
        // Workers are removed from the list as they are signalled, so the pool size is zero
        // afterwards and a later start() may launch new ones. Each worker's own removal at exit
        // then finds nothing to remove.
        synchronized (threads)
        {
            while (!threads.isEmpty())
            {
                StreamWorker worker = threads.removeFirst();
                worker.interrupt();
            }
        }
    }

}
