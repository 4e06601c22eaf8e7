/*
 * Names the states a cancellable background job can be in.
 */
package com.nortaza.jw_music;

/**
 * State of a cancellable background job; CANCELLED may be set from another thread.
 */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
