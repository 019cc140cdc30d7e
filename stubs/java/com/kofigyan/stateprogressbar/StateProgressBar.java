/*
 * Stand-in for the step indicator library com.kofigyan.stateprogressbar, which no registry here
 * serves: a plain view that names the current step.
 */
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class StateProgressBar extends TextView {

    public enum StateNumber {
        ONE, TWO
    }

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentStateNumber(StateNumber stateNumber) {
        setText("Step " + (stateNumber.ordinal() + 1));
    }
}
