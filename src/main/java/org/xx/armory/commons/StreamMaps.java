/*
 * Supplies a Stream.map function that pairs each element with a running number, wrapped together
 * in an immutable Indexed. The number is held in a one-element array captured by the returned
 * lambda.
 */
package org.xx.armory.commons;

import java.util.function.Function;

/**
 * 用于{@link java.util.stream.Stream#map(Function)}的映射函数。
 */
public final class StreamMaps {
    private StreamMaps() {
    }

    /**
     * 带有序号的元素。
     *
     * @param <T>
     *         元素的类型。
     */
    public static final class Indexed<T> {
        private final int index;
        private final T value;

        private Indexed(int index, T value) {
            this.index = index;
            this.value = value;
        }

        /**
         * 返回元素的序号。
         *
         * @return 元素的序号。
         */
        public int getIndex() {
            return index;
        }

        /**
         * 返回元素。
         *
         * @return 元素。
         */
        public T getValue() {
            return value;
        }
    }

    /**
     * 返回为元素依次编号的映射函数，序号从0开始。
     *
     * @return 为元素编号的映射函数，只能用于顺序流。
     */
    public static <T> Function<T, Indexed<T>> toIndexed() {
        return toIndexed(0);
    }

    /**
     * 返回为元素依次编号的映射函数。
     *
     * @param start
     *         第一个元素的序号。
     * @return 为元素编号的映射函数，只能用于顺序流。
     */
    public static <T> Function<T, Indexed<T>> toIndexed(int start) {
        // Each call gets its own counter, but one returned function keeps counting across uses.
        // toIndexed(1) over "a","b" gives (1,"a"),(2,"b"), and reusing the function continues at
        // 3.
        final int[] next = {start};
        return value -> new Indexed<>(next[0]++, value);
    }
}
