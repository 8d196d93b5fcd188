package org.xx.armory.db.impl;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.Transaction;

/** Tracker for transactions.
 *
 * <p>Thie class record stack trace for all transactions in JVM scope.
 * After enabling it by calling {@link #enable()},
 * creating of a transaction will record it's stack trace, and
 * {@link org.xx.armory.db.Transaction#close() closing} a transaction
 * will remove it's recoder too.
 *
 * <p>When we need to inspect the active transactions, just call {@link #dumpAll(OutputStream)}.
 *
 */
public final class TransactionRecorder {
    /**
     * A concurrent map, since transactions are added and removed from any thread.
     */
    private static final Map<Transaction, StackTraceElement[]> STACK_TRACES = new ConcurrentHashMap<Transaction, StackTraceElement[]>();

    private static volatile boolean enabled = false;

    private TransactionRecorder() { }

    /**
     * Allow recording transaction.
     */
    public static void enable() { enabled = true; }

    /**
     * Disable recording transaction.
     */
    public static void disable() { enabled = false; }

    /**
     * Clear all recorded transactions.
     */
    public static void clear() { STACK_TRACES.clear(); }


    /**
     * Record an create of transaction instance.
     *
     * @param transaction Created transaction.
     */
    public static void add(Transaction transaction) {
        Validators.notNull(transaction, "transaction");

        // Transactions created while recording is disabled are never recorded.
        if (!enabled) return;

        StackTraceElement[] eles = Thread.currentThread().getStackTrace();
        // Skips three frames: getStackTrace, add and the transaction constructor, so the trace
        // starts at the code that created the transaction. putIfAbsent keeps the first trace
        // recorded.
        STACK_TRACES.putIfAbsent(transaction, Arrays.copyOfRange(eles, 3, eles.length));
    }

    /**
     * Remove an transaction from record.
     *
     * @param transaction Transaction to be removed.
     */
    public static void remove(Transaction transaction) {
        Validators.notNull(transaction, "transaction");

        // Removals are skipped while disabled, so an entry recorded earlier stays until clear is
        // called.
        if (!enabled) return;

        STACK_TRACES.remove(transaction);
    }

    /**
     * Dump all recorded transactions to the specified stream.
     *
     * @param out Output stream.
     */
    public static void dumpAll(OutputStream out) throws UnsupportedEncodingException {
        // Nothing is written when no transactions are recorded, not even the header.
        if (STACK_TRACES.size() == 0) return;

        // Written as UTF-8. The writer is flushed but never closed, so the caller keeps ownership
        // of the stream.
        PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "utf-8")));
        pw.printf("---- BEGIN (%3d) TRANSACTIONS ----\n", STACK_TRACES.size());

        int i = 0;
        for (Map.Entry<Transaction, StackTraceElement[]> entry : STACK_TRACES.entrySet()) {
            // Numbered in map iteration order, not creation order.
            pw.println("[" + (i++) + "]");
            for (StackTraceElement ele : entry.getValue()) {
                pw.println("  at " + ele.toString());
            }
        }
        pw.println("-------- END TRANSACTIONS --------");
        pw.flush();
    }
}
