/*
 * Stand-in for the Play services Task that the Firebase Messaging stand-in returns: a task that
 * is already complete with its result, so a success listener runs at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }

    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
