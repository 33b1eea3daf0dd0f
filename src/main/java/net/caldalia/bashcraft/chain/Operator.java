/*
 * Joins between sequence items; pipes and '&' become Pipeline and Background nodes instead.
 */
package net.caldalia.bashcraft.chain;

public enum Operator {
    AND, // &&
    OR,  // ||
    SEQ  // ;
}
