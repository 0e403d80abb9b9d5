/*
 * Holds elements in a LinkedList and hands them, in order, to one Consumer on a single background
 * thread, which enqueue starts on demand. The queue's monitor guards both the list and
 * consumerThread. The consumer thread exits on its own after idleTimeout ms with nothing to do,
 * and the next enqueue starts a new one.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.utils.Logger;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Android消费模型
 * 1.消费者使用的线程为非界面线程
 */
public final class BackgroundQueue<E> {

    /**
     * 消费者空闲的释放时间
     */
    int idleTimeout = 17000; // 17秒
    /**
     * Only the first consumer thread started by this queue sleeps 3000 ms before draining. Threads
     * started later begin at once.
     */
    boolean firstRun = true;

    final Consumer<E> consumer;
    /**
     * Set and cleared only while holding the queue lock, so enqueue sees either a live consumer
     * thread or null.
     */
    Thread consumerThread = null;
    final Queue<E> queue = new LinkedList<>();

    BackgroundQueue(QueueConfig<E> queueConfig) {
        consumer = queueConfig.consumer;
    }

    /**
     * 消息入列
     * consumerThread唯一且顺序消费
     * firstRun保证消费者线程第一次消费启动延迟3秒
     */
    public void enqueue(E obj) {
        if (obj == null) {
            return;
        }
        // wait() releases this lock. A waiting consumer can therefore be woken by the notify
        // below, issued under the same lock.
        synchronized (queue) {
            queue.offer(obj);

            if (consumerThread == null) {
                consumerThread = new Thread() {
                    @Override
                    public void run() {
                        Logger.log("创建消费队列线程");
                        if (firstRun) {
                            firstRun = false;
                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        while (true) {
                            E obj;
                            synchronized (queue) {
                                if (queue.isEmpty()) {
                                    try {
                                        // Waits once for up to 17000 ms. If the queue is still
                                        // empty after that, the thread clears consumerThread and
                                        // exits while still holding the lock, so a concurrent
                                        // enqueue will start a fresh thread instead of losing its
                                        // element.
                                        queue.wait(idleTimeout);
                                        if (queue.isEmpty()) {
                                            consumerThread = null;
                                            return;
                                        }
                                    } catch (InterruptedException e) {
                                        consumerThread = null;
                                        return;
                                    }
                                }
                                obj = queue.poll();
                            }
                            // accept runs outside the lock, so producers are not blocked during
                            // processing. A RuntimeException is only logged, so one bad element
                            // does not stop the thread.
                            try {
                                if (consumer != null) consumer.accept(obj);
                            } catch (RuntimeException e) {
                                Logger.log(e);
                            }
                        }
                    }
                };
                consumerThread.start();
            }
            // If the consumer is busy or still in its start delay, this notify has no effect. The
            // element is still picked up at its next isEmpty check.
            queue.notify();// 通知一个竞争线程
        }
    }

    /**
     * 消息处理
     *
     * @param <E> 元素类型
     */
    public interface Consumer<E> {
        void accept(E element);
    }

    static final class QueueConfig<E> {
        /**
         * 元素处理接收者
         */
        Consumer<E> consumer = null;
    }

}
