/*
 * Hides a CardView in a CoordinatorLayout while a RecyclerView scrolls down and shows it again
 * while it scrolls up. When the card is visible, the list's bottom padding is set to the card's
 * height, and it drops to 0 when the card is hidden. Only vertical nested scrolls from a
 * RecyclerView are accepted. The typed onNestedScroll updates hidden and records target.
 * onLayoutChild later reads target to bring the card back when the list has ten or fewer items.
 */
package com.eldelin.qvatelrecargas.behaviors

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

class NavigationViewBehavior: CoordinatorLayout.Behavior<CardView> {

    /**
     * This is read only when hidden is true, and hidden becomes true only after onNestedScroll has
     * assigned target.
     */
    private lateinit var target: View
    private var hidden = false

    constructor(): super()
    /**
     * This constructor lets the behavior be named from layout XML.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    override fun onLayoutChild(parent: CoordinatorLayout, child: CardView, layoutDirection: Int): Boolean {
        // A short list can no longer be scrolled to bring the card back, so show it again
        if(hidden && target is RecyclerView){
            if((target as RecyclerView).adapter!!.itemCount <= 10){
                child.visibility = View.VISIBLE
                target.setPadding(target.paddingLeft, target.paddingTop, target.paddingRight, child.height)
                hidden = false
            }
        }
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: CardView, directTargetChild: View, target: View, axes: Int): Boolean {
        // This requires exactly the vertical axis, so a scroll that reports both axes is refused.
        return target is RecyclerView && axes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: CardView, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        // The typed overload applies the same rule to touch and fling scrolls alike.
        return onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes)
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: CardView, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: CardView, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)

        // Moves of 1 pixel or less in either direction leave the card as it is.
        if (dyConsumed > 1) {
            // Hide the card and drop the space reserved for it
            child.visibility = View.INVISIBLE
            target.setPadding(target.paddingLeft, target.paddingTop, target.paddingRight, 0)
            hidden = true

        } else if (dyConsumed < -1) {
            // Show the card and reserve space for it below the list
            child.visibility = View.VISIBLE
            target.setPadding(target.paddingLeft, target.paddingTop, target.paddingRight, child.height)
            hidden = false
        }
        this.target = target
    }
}
