/*
 * Contract for running an HttpRequest in one of two ways: it can return a Future of the response,
 * or report to a ResponseListener that receives the response or an exception. Each form also has a
 * variant that takes a Priority.
 */
package cn.alletia.nga.shell.http;

import java.util.concurrent.Future;

/**
 * Executes HTTP requests.
 */
public interface RequestExecutor {

    public void executeAsync(final HttpRequest request, ResponseListener listener);

    public Future<HttpResponse> execute(HttpRequest request);

    public void executeAsyncWithPriority(final HttpRequest request, Priority priority, ResponseListener callback);

    public Future<HttpResponse> executeWithPriority(final HttpRequest request, Priority priority);

    /**
     * getValue maps High to 1, Mid to 2 and Low to 3.
     */
    public enum Priority {
        High(1),
        Mid(2),
        Low(3);
        private int value;

        private Priority(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    public interface ResponseListener {
        void onResponse(HttpRequest request, HttpResponse response);
        void onError(Exception exception);
    }

}
