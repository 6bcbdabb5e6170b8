/*
 * Runs HTTP requests through NetworkClient.performRequest and turns every reply into an
 * ApiResponse via the factory passed to the superclass. Synchronous calls wrap the request in a
 * RequestTask inside a PriorityFutureTask and run it on the caller's thread. Asynchronous calls
 * hand the same wrapper to a per-instance thread pool, whose PriorityBlockingQueue orders waiting
 * tasks by Priority. RequestTask decides what is returned and what reaches the optional
 * ResponseListener; NamedThreadFactory only names and normalises the pool's threads.
 */
package cn.alletia.nga.shell.api;

import cn.alletia.nga.shell.http.HttpRequest;
import cn.alletia.nga.shell.http.HttpResponse;
import cn.alletia.nga.shell.http.NetworkClient;
import cn.alletia.nga.shell.http.RequestExecutor;
import cn.alletia.nga.shell.http.SecureCodec;
import cn.alletia.nga.shell.logging.ShellLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 统一API客户端
 */
public class ApiClient extends NetworkClient implements RequestExecutor
{
    /**
     * 构造方法, 初始化一个 ApiClient
     */
    ApiClient()
    {
        super(new HttpResponse.ResponseFactory()
        {
            /**
             * 两个参数分别是响应的 httpstatuscode 和 响应的原始(解码后)数据
             */
            @Override
            public HttpResponse create(int responseCode, byte[] data)
            {
                // parseResponse builds a failed ApiResponse for non-200 codes and unreadable
                // bodies rather than returning null, so the null check here only guards the
                // logging call.
                HttpResponse response = ApiResponse.parseResponse(responseCode, data);
                if (null != response)
                {
                    ShellLogger.debug("response: %s", response.toString());
                }
                return response;
            }
        }, new SecureCodec());
    }

    // 保持活跃时间
    private static final int KEEP_ALIVE_SECONDS = 60;
    // CPU 核数
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    // 核心线程池数
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    // 最大线程池数
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Each ApiClient owns its own pool; the ApiManager singleton holds one client, so all of its
     * async requests share one pool.
     */
    private final ExecutorService executor;

    {
        // The instance initializer runs after super(...) returns and before any method can be
        // called, so the pool exists before the first execute.
        executor = createExecutor();
    }

    /**
     * 获取可支持优先级的线程池
     *
     * @return ExecutorService
     */
    private static ExecutorService createExecutor()
    {
        // Waiting tasks sit in the PriorityBlockingQueue ordered by compareTo, and idle threads
        // above the core count end after KEEP_ALIVE_SECONDS.
        return new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                                      new PriorityBlockingQueue<Runnable>(), new NamedThreadFactory());
    }

    /**
     * <p>
     * 根据优先级在当前线程中同步执行请求
     *
     * @param request 要执行的请求
     * @param priority 对应请求的优先级
     *
     * @return 请求返回的响应
     */
    @Override
    public Future<HttpResponse> executeWithPriority(HttpRequest request, RequestExecutor.Priority priority)
    {
        // run() executes RequestTask.call before this method returns, so the returned Future is
        // already done and the priority has no effect on order. With no listener, failures caught
        // in RequestTask show only as a null result from get().
        PriorityFutureTask<HttpResponse> task = new PriorityFutureTask<HttpResponse>(new RequestTask(request, this),
                                                                                     priority);
        task.run();
        return task;
    }

    /**
     * <p>
     * 在线程池中异步执行操作请求
     * <p>
     *
     * @param request 请求对象
     * @param priority 请求优先级
     * @param networkCallBack 接口请求回调监听
     */
    @Override
    public void executeAsyncWithPriority(HttpRequest request, RequestExecutor.Priority priority, RequestExecutor.ResponseListener networkCallBack)
    {
        // The result reaches the caller only through networkCallBack, which is invoked on a pool
        // thread; no Future is returned.
        PriorityFutureTask task = new PriorityFutureTask<HttpResponse>(new RequestTask(request, this, networkCallBack),
                                                                       priority);
        // Uses execute rather than submit so that the queued object is the Comparable
        // PriorityFutureTask itself; submit would queue a plain FutureTask, which the priority
        // queue cannot order.
        executor.execute(task);
    }

    /**
     * <p>
     * 执行中优先级的请求, 同步参数参考{@link ApiClient#executeWithPriority(HttpRequest, RequestExecutor.Priority)}
     *
     * @param request 要执行的请求
     *
     * @return 请求返回的响应
     */
    @Override
    public Future<HttpResponse> execute(HttpRequest request)
    {
        return executeWithPriority(request, Priority.Mid);
    }

    /**
     * 异步执行中优先级请求, 异步参数参考 {@link ApiClient#executeAsyncWithPriority(HttpRequest, RequestExecutor.Priority, RequestExecutor.ResponseListener)}
     *
     * @param request 要执行的请求
     * @param networkCallBack 接口请求回调监听
     */
    @Override
    public void executeAsync(HttpRequest request, ResponseListener networkCallBack)
    {
        executeAsyncWithPriority(request, Priority.Mid, networkCallBack);
    }

    /**
     * 请求任务,主要处理同步请求与异步请求统一处理
     */
    static class RequestTask implements Callable
    {
        private HttpRequest request;
        private NetworkClient client;
        /**
         * May be null, as in the synchronous path; results are then reported only through the
         * return value.
         */
        private ResponseListener callBack;

        /**
         * 构造方法
         *
         * @param request 请求对象
         * @param networkClient 请求客户端
         * @param callBack 接口请求回调监听
         */
        public RequestTask(HttpRequest request, NetworkClient networkClient, ResponseListener callBack)
        {
            this.request = request;
            this.client = networkClient;
            this.callBack = callBack;
        }

        /**
         * 构造方法
         *
         * @param request 请求对象
         * @param networkClient 请求客户端
         */
        public RequestTask(HttpRequest request, NetworkClient networkClient)
        {
            this(request, networkClient, null);
        }

        /**
         * 执行 api 请求
         *
         * @return (HttpResponse)
         */
        @SuppressWarnings("unchecked")
        public HttpResponse executeRequest() throws Exception
        {
            try
            {
                // An exception from performRequest, or from the listener's own onResponse, lands
                // in the catch below, so a listener that throws in onResponse also receives
                // onError and the method returns null.
                HttpResponse response = client.performRequest(request);
                if (response != null)
                {
                    // Only an ApiResponse is returned; isSuccess is not checked, so a failure
                    // reported by the server still arrives via onResponse and listeners must
                    // inspect it.
                    if (response instanceof ApiResponse)
                    {
                        if (null != callBack)
                        {
                            callBack.onResponse(request, response);
                        }
                        return response;
                    }
                    else if(null != callBack)
                    {
                        callBack.onError(new Exception("not ad response"));
                    }
                }
                else if(null != callBack)
                {
                    callBack.onError(new Exception("non response"));
                }
            }
            catch (Exception e)
            {
                if (null != callBack)
                {
                    callBack.onError(e);
                }
            }
            return null;
        }

        /**
         * 执行请求并返回结果, 供{@link FutureTask#get()}获取
         *
         * @return Object
         *
         * @throws Exception exception
         */
        @Override
        public Object call() throws Exception
        {
            // Exceptions are caught in executeRequest, so FutureTask.get yields a response or null
            // instead of an ExecutionException for them.
            return executeRequest();
        }
    }

    /**
     * Pairs a Callable with a Priority so the pool's queue can compare tasks; the queue hands out
     * the smallest element first.
     */
    static class PriorityFutureTask<T> extends FutureTask<T> implements Comparable
    {
        private final Priority priority;

        PriorityFutureTask(Callable<T> callable, Priority priority)
        {
            super(callable);
            this.priority = priority;
        }

        /**
         * 比较优先级
         *
         * @param other 需要比较的优先级对象
         *
         * @return int
         */
        public int comparePriority(PriorityFutureTask<T> other)
        {
            // A smaller Priority.getValue() sorts first: with values 1 and 3 the result is -2, so
            // the value-1 task leaves the queue first. A null other ranks below this task.
            return other == null ? 1 : priority.getValue() - other.priority.getValue();
        }

        /**
         * 比较任务优先级
         *
         * @param o 需要比较的任务
         *
         * @return int
         */
        @Override
        public int compareTo(Object o)
        {
            // Casting throws ClassCastException for anything other than a PriorityFutureTask; the
            // pool queue holds only these.
            return comparePriority((PriorityFutureTask) o);
        }
    }

    public static class NamedThreadFactory implements ThreadFactory
    {
        /**
         * Static, so shared by all factories: each new factory takes the next pool id, and
         * TOTAL_THREAD_SEQUENCE counts threads across all of them, while threadSequence counts
         * only this factory's threads.
         */
        private static final AtomicInteger POOL_SEQUENCE = new AtomicInteger(1);
        private static final AtomicInteger TOTAL_THREAD_SEQUENCE = new AtomicInteger(1);
        private final AtomicInteger threadSequence = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;

        public NamedThreadFactory()
        {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the group
            // of the thread creating the factory.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "pool-id-" + POOL_SEQUENCE.getAndIncrement();
        }

        @Override
        public Thread newThread(Runnable r)
        {
            // The second thread of the first pool, created when four threads already exist across
            // all pools, is named pool-id-1-thread-id-2-total-thread-num-5; a stack size of 0
            // leaves the choice to the VM.
            Thread t = new Thread(
                    group,
                    r,
                    namePrefix + "-thread-id-" + threadSequence.getAndIncrement() + "-total-thread-num-" + TOTAL_THREAD_SEQUENCE.getAndIncrement(),
                    0L);
            // New threads inherit daemon status and priority from the creating thread, so both are
            // reset: pool threads are non-daemon and run at normal priority.
            if (t.isDaemon())
            {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY)
            {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }
}
