/*
 * CoordinatorLayout behavior for a FloatingActionButton that depends on any TerminalView sibling,
 * so the coordinator calls onDependentViewChanged whenever that view changes. Returning true there
 * reports the button as changed without moving it.
 */
package com.cysatix.obdcarcontrol;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import com.cysatix.obdcarcontrol.terminal.TerminalView;

@SuppressWarnings("unused")
public class KeyboardFabBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    /**
     * This two-argument constructor lets the behavior be named from a layout attribute.
     */
    public KeyboardFabBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child,
                                   View dependency) {
        return (dependency instanceof TerminalView);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return true;
    }
}
