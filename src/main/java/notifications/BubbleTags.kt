/*
 * Tags that mark the floating bubble view and its hide-bin view.
 */
package notifications

object BubbleTags {
    fun bubbleTag(): String = "floating_bubble"

    fun hideBinTag(): String = "hide_bin"
}
