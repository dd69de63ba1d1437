/*
 * Thread helpers built on Android and java.util.concurrent. They provide a lazily started shared
 * pool of five worker threads that take Runnables from a blocking queue, posting to the main
 * looper or, after a delay, to the caller's looper, and a sleep that prints its exception. They
 * also provide a blocking queue wrapper and a simple lock. Pool.start must run before run or
 * runOnFirst accept work, and stop ends the workers and drops queued tasks.
 */
package com.mivania.smedia;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {


    private  static Pool m_pool = null;


    public static synchronized void runOnBackgroundThread( Runnable runnable )
    {
        assert( runnable != null );

        // Lazy start under the class lock, so two first callers at once share one pool of 5
        // threads.
        if ( m_pool == null )
        {
            m_pool = new Pool();
            m_pool.start(5);
        }

        m_pool.run( runnable );

    }

    public static void runOnMainThread( Runnable runnable )
    {
        assert( runnable != null );

        // A new Handler bound to the main looper is made on each call, so the runnable always runs
        // later on the main thread, never inline, even when called from it.
        Looper looper =  Common.getInstance().getContext().getMainLooper();

        Handler handler = new Handler( looper);

        handler.post( runnable );
    }

    public static void runOnDelay( Runnable runnable, long milliseconds )
    {
        // Handler() with no looper binds to the calling thread's looper, so this must be called on
        // a thread that has one, and the runnable later runs on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(runnable, milliseconds);
    }

    static public void sleep( long milliseconds )
    {
        try
        {
            // An interruption ends the sleep early; the exception is printed, not rethrown.
            Thread.sleep( milliseconds );
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }


    }



    /**
     * Unbounded blocking deque shared by producers and consumers: enqueue adds at the tail,
     * enqueueToFront at the head, and both dequeue forms take from the head.
     */
    public static class TSDataQueue<E>
    {

        /**
         * 数据入队列
         */

        public void enqueue( E val )
        {
            assert( val != null );

            m_queue.add( val );
        }

        /**
         * 数据入队列，使其在下一个被取出
         */
        public void enqueueToFront( E val )
        {
            assert( val != null );

            m_queue.addFirst(val);
        }


        /**
         * 等待获取数据，最多等待指定毫秒数
         */
        public E waitDequeue( long milliseconds )
        {
            E value;
            try
            {
                // Returns null both on timeout and on interruption; the pool worker relies on the
                // timeout null to recheck its running flag.
                value = m_queue.poll(milliseconds, TimeUnit.MILLISECONDS);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                value = null;
            }

            return value;
        }

        public E waitDequeue( )
        {
            E value;
            try
            {
                // Blocks with no time limit until an item arrives; null here means the wait was
                // interrupted.
                value = m_queue.take();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                value = null;
            }

            return value;
        }


        public boolean isEmpty() { return size() == 0; }

        public int size() { return m_queue.size(); }


        /**
         * Drops every queued item at once, so it never waits on a consumer that takes the last one.
         */
        public void clear() { m_queue.clear(); }




        private LinkedBlockingDeque<E> m_queue = new LinkedBlockingDeque<>();
    };





    /**
     * Lock built on the object's monitor. It is not reentrant, so a thread that calls lock twice
     * without unlock blocks itself, and unlock clears the flag whichever thread calls it.
     */
    public static class Mutex
    {
        private boolean syncLock = false;
        public synchronized void lock()
        {
            // Loops rather than waiting once, because notifyAll wakes every waiter and only one
            // may take the flag; an interrupt is printed and the wait resumes.
            while(syncLock)
            {
                try
                {
                    wait();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            syncLock = true;
        }

        public synchronized void unlock()
        {
            syncLock = false;
            notifyAll();
        }

    }




    public static class Pool
    {


        public Pool()
        {

        }

        /**
         * 启动工作线程池,若已经启动则返回成功
         *
         * @param cnt:  工作线程池大小，若大小<=0, 则使用CPU核心数做为工作线程池数
         * @return    是否成功
         */
        public boolean start( int cnt )
        {
            if ( isStarted() )
                return true;

            // A count of 0 or less falls back to the CPU core count, and to 1 if that is also not
            // positive.
            if ( cnt <= 0 )
                cnt = Runtime.getRuntime().availableProcessors();

            if ( cnt <= 0 )
                cnt = 1;


            m_task_queue = new TSDataQueue<Runnable>();

            m_pool = new Thread[cnt];

            // Set before any thread starts, so no worker sees false and exits at once.
            m_is_working = true;

            for (int i = 0; i < cnt;i++)
            {
                m_pool[i] = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        worker( );
                    }
                } );
            }

            for (int i =0 ; i< cnt;i++)
                m_pool[i].start();

            return true;
        }


        /**
         * 停止工作线程池, 若未启动,则返回
         */
        public void stop()
        {
            if ( !isStarted() )
                return;

            // Workers notice the cleared flag within about 100 ms after their current task,
            // because they poll with that timeout. join then waits for each of them, so stop
            // blocks until running tasks complete.
            m_is_working  = false;

            for (int i = 0; i <m_pool.length;i++)
            {
                Thread thd = m_pool[i];
                try
                {
                    thd.join();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }

                m_pool[i] = null;
            }

            m_pool = null;
            // Tasks still queued are discarded without running.
            m_task_queue.clear();
        }

        /**
         * 线程池是否已经启动
         */
        public boolean isStarted()
        {
            return m_is_working;
        }

        /**
         * 清空工作线程池待处理的任务
         */
        public void clear()
        {
            m_task_queue.clear();
        }



        /**=======================================================
         * runnable function
        ========================================================*/
        private void worker(  )
        {
            Runnable runnable;
            while ( m_is_working )
            {
                // A timed wait instead of a blocking take lets the loop recheck m_is_working when
                // no work arrives.
                runnable = m_task_queue.waitDequeue( 100 );
                if ( runnable != null )
                {
                    try
                    {
                        // Exceptions from a task are printed so the worker keeps serving; Errors
                        // are not caught and end that thread.
                        runnable.run();
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        }


        /**
         * 在线程池中运行异步task
         * @param runnable： 异步署可执行代码
         * @return     接收成功
         */
        public boolean run( Runnable runnable )
        {
            assert( runnable != null );
            // Rejects work when the pool is not started instead of queueing it for later.
            if (!isStarted() )
                return false;

            m_task_queue.enqueue( runnable );
            return true;
        }

        /**
         * 使异步task运行于异步队列头，使其能够得到优先执行
         * @param runnable ：异步署可执行代码
         * @return         接收成功
         */
        public boolean runOnFirst( Runnable runnable )
        {
            assert( runnable != null );
            if (!isStarted() )
                return false;

            // Goes to the head of the queue, ahead of tasks already waiting; tasks that are
            // already running are unaffected.
            m_task_queue.enqueueToFront( runnable );

            return true;
        }


        private TSDataQueue<Runnable> m_task_queue = null;

        private Thread[] m_pool = null;

        /**
         * volatile so the value written by start and stop is seen by every worker thread.
         */
        private volatile boolean m_is_working = false;

    }
}
