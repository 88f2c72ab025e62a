/*
 * Enum with exactly two constants, JUMP and FILTER, in that order, so JUMP has ordinal 0.
 */
package com.rallerix.spotwifi.mobipcs2;

enum ResultAction {
  JUMP,
  FILTER
}
