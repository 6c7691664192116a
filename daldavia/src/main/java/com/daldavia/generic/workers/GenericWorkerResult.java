package com.daldavia.generic.workers;

/**
 * Result of a background worker.
 */
public class GenericWorkerResult {
}
