/*
 * Exercises ThreadPool by submitting Task runnables, which record the thread they ran on and can
 * block on a latch, and by comparing that thread with the one run returns. The tests cover reuse
 * of an idle worker and replacement after the idle timeout. That includes a stale entry pushed
 * back into the private workers list by reflection. They also cover a shutdown that ends idle
 * workers while a busy one completes its task. Idleness is judged from thread state, and each wait
 * is capped at WAIT so a broken pool fails instead of hanging.
 */
package ro.galrifen.httptunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest
{
    /**
     * Milliseconds; upper bound for every join, latch wait and idle poll below.
     */
    private final static long WAIT = 5000;
    
    @Test
    public void runsTasksOnAPoolThreadAndReusesIt() throws Exception
    {
        ThreadPool pool = new ThreadPool();
        Task first = new Task( null );
        Thread thread = pool.run( first );
        first.await();
        assertSame( thread, first.thread );
        assertEquals( "HttpTunnel ThreadPool", thread.getThreadGroup().getName() );
        
        // Waiting until the worker is parked means the second run finds it idle rather than still
        // finishing the first task.
        awaitIdle( thread );
        Task second = new Task( null );
        assertSame( thread, pool.run( second ) );
        second.await();
        assertSame( thread, second.thread );
        pool.shutdown();
    }
    
    @Test
    public void idleWorkerEndsAfterTimeout() throws Exception
    {
        // A 200 ms idle timeout lets the worker end well within WAIT.
        ThreadPool pool = new ThreadPool( 200 );
        Thread first = pool.run( new Task( null ) );
        awaitIdle( first );
        Field field = ThreadPool.class.getDeclaredField( "workers" );
        field.setAccessible( true );
        List workers = (List) field.get( pool );
        Object worker;
        synchronized( workers )
        {
            worker = workers.get( 0 );
        }
        // The worker should exit on its own once the 200 ms idle wait passes with no task.
        first.join( WAIT );
        assertFalse( first.isAlive() );
        // as when a task comes while the timed-out worker is still in the idle list
        synchronized( workers )
        {
            workers.add( worker );
        }
        
        Task next = new Task( null );
        Thread second = pool.run( next );
        next.await();
        // A dead thread cannot run the task, so these checks show run passed over the stale entry
        // and used a live new thread.
        assertNotSame( first, second );
        assertSame( second, next.thread );
        pool.shutdown();
    }
    
    @Test
    public void shutdownEndsIdleWorkersAndLetsBusyOnesFinish() throws Exception
    {
        ThreadPool pool = new ThreadPool();
        CountDownLatch release = new CountDownLatch( 1 );
        // This task blocks on release, keeping its worker busy until the test counts it down.
        Task busy = new Task( release );
        Thread busyThread = pool.run( busy );
        busy.await();
        // The busy worker cannot take this task, so it runs on a second thread, which then becomes
        // the idle one.
        Thread idleThread = pool.run( new Task( null ) );
        awaitIdle( idleThread );
        
        pool.shutdown();
        idleThread.join( WAIT );
        assertFalse( idleThread.isAlive() );
        // Shutdown must not stop a worker that is in the middle of a task.
        assertTrue( busyThread.isAlive() );
        
        release.countDown();
        busyThread.join( WAIT );
        assertFalse( busyThread.isAlive() );
        // finished is set only if the release wait returned without interruption, so true shows
        // the busy task ran to completion.
        assertTrue( busy.finished );
    }
    
    // an idle worker waits for its next task in wait( threadTimeout )
    private static void awaitIdle( Thread thread ) throws InterruptedException
    {
        long end = System.currentTimeMillis() + WAIT;
        // Polls every 10 ms until the thread parks or the deadline passes; the assert then reports
        // the final state.
        while ( thread.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end )
            Thread.sleep( 10 );
        assertEquals( Thread.State.TIMED_WAITING, thread.getState() );
    }
    
    private static class Task implements Runnable
    {
        private final CountDownLatch started = new CountDownLatch( 1 );
        private final CountDownLatch release;
        private volatile Thread  thread;
        private volatile boolean finished;
        
        Task( CountDownLatch release )
        {
            this.release = release;
        }
        
        public void run()
        {
            thread = Thread.currentThread();
            // Counted down only after thread is recorded, so await() never returns before thread
            // is set.
            started.countDown();
            try
            {
                if ( release != null )
                    release.await();
                finished = true;
            }
            catch ( InterruptedException ie )
            {
                // Restores the interrupt flag and leaves finished false.
                Thread.currentThread().interrupt();
            }
        }
        
        void await() throws InterruptedException
        {
            // A timed await returns false instead of blocking forever, turning a task that never
            // started into a test failure.
            assertTrue( started.await( WAIT, TimeUnit.MILLISECONDS ) );
        }
    }
}
