// Stand-in for the treasury library: runs an operation over parts of a parameter list on several threads.
package kd.tmc.fbp.common.compare.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import kd.bos.exception.KDException;

public class MultiThreadOperationExecutor<P, R> {

    /**
     * Splits the params into that many parts, runs the operation on each part on its own thread
     * and returns all results, part by part.
     */
    public List<R> doBatchOperation(List<P> params, int threads, Function<List<P>, List<R>> operation) {
        int size = (params.size() + threads - 1) / Math.max(threads, 1);
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(threads, 1));
        try {
            List<Future<List<R>>> parts = new ArrayList<>();
            for (int from = 0; from < params.size(); from += size) {
                List<P> part = params.subList(from, Math.min(from + size, params.size()));
                parts.add(pool.submit(() -> operation.apply(part)));
            }
            List<R> results = new ArrayList<>();
            for (Future<List<R>> part : parts) {
                results.addAll(part.get());
            }
            return results;
        } catch (InterruptedException | ExecutionException e) {
            throw new KDException(e.getMessage());
        } finally {
            pool.shutdown();
        }
    }
}
