/*
 * Callback that receives a request's error flag, its latency and its result.
 */
package com.airpush.android.cardboard;

interface NetworkTaskListener<T> {

	void onTaskComplete(boolean isError, long latency, T result);
}
