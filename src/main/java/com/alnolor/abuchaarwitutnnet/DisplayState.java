/*
 * Int constants 0 to 3, one for each moment the pending action may run.
 */
package com.alnolor.abuchaarwitutnnet;

/**
 * When InterstitialHelperBase runs its pending action.
 */
final class DisplayState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_CLOSE = 2;
    static final int ON_CLOSE_OR_FAIL = 3;
}
