package net.caldalia.bashcraft.exec;

/**
 * Options for running a chain.
 *
 * @param swallowSuccess whether success output is discarded
 * @param failurePrefix  text put before failure output, or null
 */
public record RunOptions(boolean swallowSuccess, String failurePrefix) {}
