/*
 * Runs a started service that draws a draggable counter bubble and a hidden drop target over other
 * apps, tied to a foreground notification. An ADD_BUBBLE intent carries a count, a planting type
 * and a language code, which feed both the notification text and the overlay: the type picks the
 * bubble layout and the count drives its badge. Every overlay view is registered in
 * activeBubbleViews by tag, so repeated adds are skipped and removeAllBubbles can detach them all
 * and drop the foreground state together. Dropping the bubble on the target opens a dialog whose
 * hide choice removes everything, while a near-still tap opens the incomplete-activity screen
 * through a deep link and also removes everything.
 */
package com.seldebex.verity_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.NotificationCompat

import notifications.BubbleTags
import app.notifications.PlantingType

import kotlin.math.abs

class FloatingBubbleService : Service() {

    private lateinit var windowManager: WindowManager
    /**
     * Drop target shown only while the bubble is being dragged; null until the first ADD_BUBBLE
     * attaches it.
     */
    private var hideBin: View? = null
    private var bubbleView: View? = null
    private var badgeCount: TextView? = null
    /**
     * Set only after startForeground succeeds; removeAllBubbles uses it to decide whether to drop
     * foreground status and stop the service.
     */
    private var isForeground = false
    /**
     * The same id must be used when creating the channel and when building the notification, or
     * the notification has no channel on API 26+.
     */
    private val channelId = "verity_bubble_service"
    /**
     * Each call returns a separate params object, so the bin and the bubble keep independent
     * positions; these run during construction and rely only on Build, not on the service context.
     */
    private val hideBinLayoutParams = createBubbleLayoutParams()
    private val bubbleLayoutParams = createBubbleLayoutParams()
    /**
     * Pixels; the bubble's start position subtracts twice this horizontally and four times it
     * vertically.
     */
    private val margin = 160
    private lateinit var inflater: LayoutInflater
    /**
     * Tag to view for every view currently attached to the window manager; hasBubbleView and
     * removal both rely on it staying in step with the window manager.
     */
    private val activeBubbleViews = mutableMapOf<String, View>()

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // System services are fetched here rather than in field initializers because the service
        // context is only attached by the time onCreate runs.
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Notification channels exist only from API 26; below that the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, or any other action does nothing.
        if (intent?.action == "ADD_BUBBLE") {
            // A missing count defaults to 0, which leaves the bubble hidden and the notification
            // title empty.
            val count = intent.getIntExtra("count", 0)
            val plantingType = intent.getIntExtra("type", PlantingType.PLANTING.value)
            val languageCode = intent.getStringExtra("languageCode") ?: "en"
            // An unknown type value falls back to PLANTING.
            val type = PlantingType.fromValue(plantingType) ?: PlantingType.PLANTING
            updateBubble(count, type, languageCode)
        }
        if (intent?.action == "REMOVE_BUBBLE") {
            removeAllBubbles()
        }

        // Service's default return makes the system restart the service after it is killed,
        // redelivering no intent.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        removeAllBubbles()
    }

    /**
     * Runs when the app's task is swiped away, so the overlay does not outlive the app's UI.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        removeAllBubbles()
    }

    private fun updateBubble(count: Int, type: PlantingType, languageCode: String) {
        // Below API 26 no notification is posted, so the service never becomes foreground and
        // isForeground stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification(count, type, languageCode)
        }

        addBubbleViews(count, type)
    }

    private fun addBubbleViews(count: Int, type: PlantingType) {
        // The bin is attached before the bubble; both calls return early if their tag is already
        // attached.
        addHideBin()

        addFloatingBubble(
            tag = BubbleTags.bubbleTag(),
            layoutRes = when {
                // PROTECTING picks the batch layout and every other type the plain bubble; both
                // share one tag, so whichever type arrives first is the one kept on screen.
                type == PlantingType.PROTECTING -> R.layout.layout_protect_batch
                else -> R.layout.layout_floating_bubble
            },
            count = count
        )
    }

    private fun buildNotificationText(
        count: Int,
        type: PlantingType,
        languageCode: String
    ): String {
        // Example: count 1, type PLANTING, language en gives "Hey there, don't forget to finish
        // your tree planting activity!".
        val isProtecting = type == PlantingType.PROTECTING
        val possessive = if(count == 1) "yako" else "zako"
        val activityType = if(languageCode == "sw") {
            if(isProtecting) "kulinda" else "upandaji"
        } else {
            if(isProtecting) "tree protecting" else "tree planting"
        }
        val activityNoun = if(count == 1) "activity" else "activities"

        // Only "sw" selects Swahili; any other code, including the "en" default, gets English.
        return if(languageCode == "sw") {
            "Hujambo, usisahau kumaliza shughuli $possessive za $activityType miti!"
        } else {
            "Hey there, don't forget to finish your $activityType $activityNoun!"
        }
    }

    private fun buildCountText(
        count: Int,
        languageCode: String
    ): String {
        // Zero or negative counts yield an empty title.
        return if (count > 0) {
            formatCountMessage(count, languageCode)
        } else {
            ""
        }
    }

    private fun showForegroundNotification(count: Int, type: PlantingType, languageCode: String) {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with a plain intent; FLAG_IMMUTABLE is required for PendingIntents on
        // Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val title = buildCountText(count, languageCode)
        val text = buildNotificationText(count, type, languageCode)

        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_bubble)
            .setContentIntent(pendingIntent)
            .build()

        // From API 34 a type must be passed; FOREGROUND_SERVICE_TYPE_MANIFEST uses the types
        // declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
        } else {
            // Id 1 is fixed, so each later ADD_BUBBLE replaces the same notification instead of
            // adding another.
            startForeground(1, notification)
        }
        isForeground = true
    }

    @Synchronized
    fun removeAllBubbles() {
        // With nothing attached it returns at once, leaving foreground state and the running
        // service untouched.
        if (activeBubbleViews.isEmpty()) return

        if (isForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            // stopSelf only requests the stop; onDestroy runs later, after the map below is
            // cleared, so its own removeAllBubbles call returns early.
            stopSelf()
        }

        // Keys are copied first because removeBubbleView deletes from the map while the loop runs.
        val tags = activeBubbleViews.keys.toList()
        tags.forEach {
            removeBubbleView(it)
        }
        activeBubbleViews.clear()
        isForeground = false
    }

    private fun addFloatingBubble(tag: String, layoutRes: Int, count: Int) {
        // If the bubble is already attached, a new count reaches only the notification; the
        // bubble's badge and visibility stay as they were.
        if (hasBubbleView(tag)) return

        // Inflated with no parent, so sizing comes from the window layout params rather than the
        // XML root's own params.
        val floatingView = inflater.inflate(layoutRes, null)

        bubbleView = floatingView?.apply {
            this.tag = tag
            // A count of 0 still attaches the bubble, but hidden.
            visibility = if (count == 0) View.GONE else View.VISIBLE

            bubbleLayoutParams.apply {
                // x and y are offsets from the top-left.
                gravity = Gravity.START or Gravity.TOP
                // Inside this nested apply, width and height resolve to the layout params' own
                // fields, the innermost receiver, not the view's; with margin 160 the offset
                // subtracts 320 across and 640 down.
                x = (resources.displayMetrics.widthPixels) - width - (margin * 2)
                y = (resources.displayMetrics.heightPixels) - height - (margin * 4)
            }

            // Update badge counter
            val badge = findViewById<TextView>(R.id.badge_count)
            badge?.let {
                it.text = count.toString()
                // The number is shown only for 2 or more; a count of 1 shows the bubble without a
                // badge.
                it.visibility = if (count > 1) View.VISIBLE else View.GONE
                badgeCount = it
            }

            // The listener keeps the same params object passed to addView, so drags move this
            // exact window.
            setOnTouchListener(
                createTouchListener(
                    view = this,
                    params = bubbleLayoutParams
                )
            )
            addBubbleView(this, tag, bubbleLayoutParams)
        }
    }

    private fun addHideBin() {
        val tag = BubbleTags.hideBinTag()
        // At most one bin exists; later adds reuse the attached one.
        if (hasBubbleView(tag)) return

        val hideBinView = inflater.inflate(R.layout.layout_hide_bin, null).apply {
            this.tag = tag
            // Stays hidden until the first drag move.
            visibility = View.GONE
        }

        hideBin = hideBinView

        // Place hide bin at bottom center
        hideBinLayoutParams.apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            // With BOTTOM gravity, y is measured upward from the bottom edge.
            y = 100 // A margin above the bottom
        }

        addBubbleView(hideBinView, tag, hideBinLayoutParams)
    }

    private fun createNotificationChannel() {
        // Low importance posts without sound.
        val channel = NotificationChannel(
            channelId,
            "Greenleaf Bubble Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            lightColor = Color.BLUE
            // Private visibility hides the notification's content on a secure lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun createTouchListener(view: View, params: WindowManager.LayoutParams): View.OnTouchListener {
        // Being an inner class, the listener also reads hideBin and windowManager straight from
        // this service.
        return DragTouchListener(params, this@FloatingBubbleService, view)
    }

    private fun hasBubbleView(tag: String) = activeBubbleViews.containsKey(tag)

    private fun addBubbleView(view: View, tag: String, params: WindowManager.LayoutParams) {
        // The tag is reassigned so the view always matches its map key, whatever the caller set.
        view.tag = tag
        activeBubbleViews[tag] = view
        windowManager.addView(view, params)
    }

    private fun removeBubbleView(tag: String) {
        // Unknown tags are ignored, so repeated removal is harmless.
        val view = activeBubbleViews[tag] ?: return
        windowManager.removeView(view)
        activeBubbleViews.remove(tag)
    }

    private fun openIncompleteActivity() {
        val packageName = "verity.official.app"
        val host = "incomplete-activity"
        val isResubmit = 0

        val uri = "verity://$packageName/$host?isResubmit=$isResubmit"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
            // the target if it is already on top.
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)

        // After the launch the whole overlay is removed, which also drops foreground status.
        removeAllBubbles()
    }

    /**
     * Axis-aligned rectangle test in screen coordinates; example: v1 at (100,100) 50x50 and v2 at
     * (140,120) 80x80 give 100<220, 150>140, 100<200, 150>120, so true. Strict comparisons mean
     * edges that only touch do not count.
     */
    private fun overlapsViews(v1: View, v2: View): Boolean {
        val loc1 = IntArray(2)
        val loc2 = IntArray(2)
        v1.getLocationOnScreen(loc1)
        v2.getLocationOnScreen(loc2)
        return loc1[0] < loc2[0] + v2.width &&
                loc1[0] + v1.width > loc2[0] &&
                loc1[1] < loc2[1] + v2.height &&
                loc1[1] + v1.height > loc2[1]
    }

    private inner class DragTouchListener(
        private val params: WindowManager.LayoutParams,
        private val service: FloatingBubbleService,
        private val view: View,
    ) : View.OnTouchListener {
        /**
         * Seeded from params at construction and refreshed on every ACTION_DOWN.
         */
        private var initialX = params.x
        private var initialY = params.y
        private var initialTouchX = 0f
        private var initialTouchY = 0f

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Reports a click on every event so accessibility services see the view as clickable.
            v.performClick()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = params.x
                    initialY = params.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Raw coordinates are screen-based, so the delta is not skewed by the window
                    // moving under the finger; example: params.x 760 and DOWN rawX 500, then MOVE
                    // rawX 530 gives x 790.
                    val newX = initialX + (event.rawX - initialTouchX).toInt()
                    val newY = initialY + (event.rawY - initialTouchY).toInt()
                    params.x = newX
                    params.y = newY
                    windowManager.updateViewLayout(view, params)

                    // Show hide bin while dragging
                    hideBin?.visibility = View.VISIBLE
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // With no bin attached, ACTION_UP changes nothing but is still consumed.
                    hideBin?.let { bin ->
                        if (service.overlapsViews(view, bin)) {
                            // Move the bubble back
                            params.x = initialX
                            // The bubble snaps back to where this drag started before the dialog
                            // opens.
                            params.y = initialY
                            windowManager.updateViewLayout(view, params)
                            // Only the hide choice removes the overlay; close and delete leave the
                            // bubble in place.
                            showActionDialog(view = view) { isHide ->
                                if(isHide)
                                    service.removeAllBubbles()
                            }
                        } else {
                            // Barely moved: treat as a tap
                            if (abs(params.x - initialX) < 10 && abs(params.y - initialY) < 10) {
                                service.openIncompleteActivity()
                                // By now openIncompleteActivity has already detached this view
                                // from the window manager.
                                view.visibility = View.GONE
                            }
                        }
                        bin.visibility = View.GONE
                    }
                    return true
                }
            }
            // Other actions, such as ACTION_CANCEL, are not consumed.
            return false
        }
    }

    private fun showActionDialog(view: View, callback: (Boolean) -> Unit) {
        // The service context has no theme, so an AppCompat dialog theme is wrapped around it.
        val contextThemeWrapper = ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog)
        val builder = AlertDialog.Builder(contextThemeWrapper)
        val dialogView = inflater.inflate(R.layout.dialog_layout, null)
        builder.setView(dialogView)

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // Remove default dialog background

        // Touches outside cannot dismiss it; the user must pick one of the three buttons.
        dialog.setCanceledOnTouchOutside(false)

        fun onCloseClicked(view: View) {
            dialog.dismiss()
            callback(false)
        }

        fun onHideClicked(view: View) {
            dialog.dismiss()
            callback(true)
        }

        // Delete reports the same result as close.
        fun onDeleteClicked(view: View) {
            dialog.dismiss()
            callback(false)
        }

        dialogView.findViewById<View>(R.id.btn_close).setOnClickListener {
            onCloseClicked(it)
        }

        dialogView.findViewById<View>(R.id.btn_hide).setOnClickListener {
            onHideClicked(it)
        }

        dialogView.findViewById<View>(R.id.btn_delete).setOnClickListener {
            onDeleteClicked(it)
        }

        val layoutParams = view.layoutParams as WindowManager.LayoutParams
        // The bubble window is made focusable while the dialog is open, and the dismiss listener
        // restores FLAG_NOT_FOCUSABLE.
        layoutParams.flags = layoutParams.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        windowManager.updateViewLayout(view, layoutParams)

        dialog.setOnDismissListener {
            layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            windowManager.updateViewLayout(view, layoutParams)
        }

        // A dialog shown from a service has no activity window, so it needs an overlay window
        // type, which depends on the draw-over-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        } else {
            dialog.window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
        }

        dialog.show()
    }

    private fun formatCountMessage(
        count: Int,
        languageCode: String,
    ): String {
        // Single digits are zero-padded: 3 gives "03", while 10 stays "10".
        val formattedCount: String = if (count >= 10) {
            count.toString()
        } else {
            "0$count"
        }

        val swahiliEventNoun = if (count == 1) "tukio" else "matukio"
        val eventNoun = if (count == 1) "event" else "events"

        // Only "sw" selects the Swahili sentence; every other code gets English.
        return if (languageCode == "sw") {
            "Una tukio $formattedCount mti $swahiliEventNoun linalosubiri"
        } else {
            "You have $formattedCount tree $eventNoun pending"
        }
    }

    private fun createBubbleLayoutParams(): WindowManager.LayoutParams {
        // From API 26, TYPE_APPLICATION_OVERLAY is required for overlays and TYPE_SYSTEM_ALERT can
        // no longer be used for them; FLAG_NOT_FOCUSABLE leaves keyboard focus with the app
        // underneath while touches on the window still arrive, and TRANSLUCENT keeps transparent
        // areas see-through.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            )
        } else {
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            )
        }
    }

}
