import java.util.concurrent.CountDownLatch;

import ro.galrifen.httptunnel.Slf4jOptionalLogger;
import ro.galrifen.httptunnel.ThreadPool;

/**
 * The library's start: runs one task per argument on a ThreadPool, each logging its argument and
 * its worker thread's name, waits for them, then shuts the pool down.
 */
public class Example
{
    public static void main( String[] args ) throws InterruptedException
    {
        final Slf4jOptionalLogger logger = new Slf4jOptionalLogger( Example.class );
        final CountDownLatch done = new CountDownLatch( args.length );
        ThreadPool pool = new ThreadPool();
        
        for ( int i = 0; i < args.length; i++ )
        {
            final String arg = args[i];
            pool.run( new Runnable()
            {
                public void run()
                {
                    logger.info( arg + " on " + Thread.currentThread().getName() );
                    done.countDown();
                }
            } );
        }
        
        done.await();
        pool.shutdown();
    }
}
