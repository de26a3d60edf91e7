/*
 * Handlers for a detected step (count) or a non-step sample (notCount).
 */
package jp.gr.java_conf.kino.walkroid.service;

interface CountingState {
    void count(CountingSteps cs);

    void notCount(CountingSteps cs);
}
