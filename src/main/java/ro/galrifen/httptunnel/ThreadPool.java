package ro.galrifen.httptunnel;

import java.util.LinkedList;
import java.util.List;

/**
 * Idle workers wait in a list for reuse, and each one exits after threadTimeout milliseconds
 * without work.
 */
public class ThreadPool
{
    // the thread timeout.  After thread_timeout milliseconds, the Worker
    // thread will stop running, if it isn't given any new tasks.
    public final static int DEFAULT_THREAD_TIMEOUT = 60000;
    
    private int threadTimeout;
    
    // list of threads currently waiting for some work
    private List workers;
    
    // our ThreadGroup
    private ThreadGroup poolThreadGroup;
    
    private boolean shutdownFlag;
    
    // for easy identification of the thread in the thread pool
    private int                  threadID;
    
    private boolean              debug;
    
    
    public ThreadPool()
    {
        this( DEFAULT_THREAD_TIMEOUT );
    }
    
    public ThreadPool( int threadTimeout )
    {
        workers = new LinkedList();
        shutdownFlag = false;
        threadID = 0;
        debug = false;
        
        this.threadTimeout   = threadTimeout;
        this.poolThreadGroup = new ThreadGroup( "HttpTunnel ThreadPool" );
        // Threads in this group are capped at priority 4, below Thread.NORM_PRIORITY (5).
        this.poolThreadGroup.setMaxPriority( 4 );
    }
    
    /**
     * The loop retries because an interrupted or exited worker refuses tasks and is dropped.
     */
    public Thread run( Runnable runnable )
    {
        Worker   worker = null;
        
        do
        {
            // A new worker may get its task before its run() starts. The notify is then lost, but
            // run sees a non-null task and skips the wait.
            worker = getAvailableWorker();
        } 
        while ( !worker.executeTask( runnable ) );
        
        return worker.getThread(); 
    }
    
    private Worker getAvailableWorker()
    {
        Worker worker = null;
        
        // get a thread from the pool
        synchronized( workers )
        {
            // if the thread pool is empty, create and start a new worker
            if( workers.isEmpty() )
            {
                worker = new Worker();
                Thread thread = new Thread( poolThreadGroup, worker, "Thread: " + threadID );
                // Thread IDs wrap after 9999, so thread names can repeat.
                threadID = ( threadID + 1 ) % 10000;
                
                worker.setThread( thread );
                
                thread.start();
            }
            // else, take the next worker from the pool
            else
            {
                // The oldest idle worker is taken first.
                worker = (Worker) workers.remove( 0 );
            }
        }
        
        return worker;
    }
    
    private void addWorker( Worker worker )
    {
        synchronized( workers )
        {
            workers.add( worker );
        }
    }
    
    // removes the worker from the pool
    private void removeWorker( Worker worker )
    {
        synchronized( workers )
        {
            workers.remove( worker );
        }
    }
    
    /**
     * Idle workers get a null task, which wakes them and makes them exit. Busy workers finish
     * their task and then exit without rejoining the list.
     */
    public void shutdown()
    {
        if ( shutdownFlag )
            return;
        
        shutdownFlag = true;
        
        while ( true )
        {
            Worker worker;
            synchronized( workers )
            {
                // if there's no more workers in the pool, stop looking for done
                // threads and return from this method
                if ( workers.isEmpty() )
                    return;
                
                worker = (Worker) workers.remove( 0 );
            }
            
            // this will wake the threads which will shutdown because 
            // shutdownFlag is set
            worker.executeTask( null );
        }
    }
    
    public boolean getDebug()
    {
        return this.debug;
    }
    
    public void setDebug( boolean debug )
    {
        this.debug = debug;
    }
    
    
    private class Worker implements Runnable
    {
        private Thread   thread;
        private Runnable task     = null;
        private boolean  valid    = true;
        
        public void setThread( Thread thread )
        {
            this.thread = thread;
        }
        
        public Thread getThread()
        {
            return this.thread;
        }
        
        public synchronized void run()
        {
            while ( !ThreadPool.this.shutdownFlag )
            {
                if ( task == null )
                {
                    try
                    {
                        // A spurious wakeup with no task is treated as a timeout.
                        wait( ThreadPool.this.threadTimeout );
                    }
                    catch ( InterruptedException ie )
                    {
                        // An interrupted worker is marked invalid, so executeTask rejects it.
                        valid = false;
                    }
                }

                // if we wake up and there is no task, then we timed out
                if ( task == null )
                    break;
                
                task.run();
                // Clearing the task makes the next pass wait for new work.
                task = null;
                
                if ( !ThreadPool.this.shutdownFlag )
                {
                    valid = true;
                    // The worker rejoins the idle list only while the pool is still running.
                    ThreadPool.this.addWorker( this );
                }
            }
            // An exited worker refuses tasks. Nothing happens here if it was already taken out of the list.
            valid = false;
            ThreadPool.this.removeWorker( this );
        }
        
        /**
         * This returns false for a worker that was interrupted while idle or has exited.
         */
        public synchronized boolean executeTask( Runnable task )
        {
            if( valid )
            {
                this.task = task;
                notify();
                return true;
            }
            else
            {
                if ( debug )
                    System.out.println( "ThreadPool [" + thread.getName() + "] invalid for task" );
                
                return false;
            }
        }
    }
    
}
