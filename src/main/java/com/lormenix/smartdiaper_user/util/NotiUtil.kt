/*
 * Posts and cancels local notifications for the app through one shared instance held in the
 * companion object. getInstance creates it on the first call and otherwise swaps in the newest
 * Context, so later calls run against whichever Context was passed last. showNoti posts nothing
 * while mIsForeground is true. Otherwise it posts a notification under the given id that reopens
 * the app's launch activity, and hideNoti or hideNotiAll remove it.
 */
package com.lormenix.smartdiaper_user.util

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log

class NotiUtil private constructor(context: Context) {
    private var mContext: Context = context

    private fun setContext(context: Context) {
        this.mContext = context
    }

    /**
     * Posting again with an id already in use replaces the notification shown under that id.
     */
    fun showNoti(id: Int = 0, title: String, content: String) {
        if(mIsForeground) {
            return
        }

        val intent = mContext.packageManager.getLaunchIntentForPackage(mContext.packageName)
                .apply {
                    // SINGLE_TOP brings back the launch activity if it is already on top, rather
                    // than stacking a second copy.
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; the notification id as request code
        // gives each notification its own.
        val pendingIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_ONE_SHOT)
        // setAutoCancel removes the notification once the user taps it.
        val builder =
                NotificationCompat.Builder(mContext, CHANNEL_ID).setSmallIcon(mContext.applicationInfo.icon)
                        .setContentTitle(title).setContentText(content)
                        .setAutoCancel(true).setContentIntent(pendingIntent)

        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only on API 26 and above, and re-creating an existing channel id does not
        // add a second channel, so this runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NM, NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(id, builder.build())
        Log.e("ssb_noti3::::", "fddf")

    }

    fun hideNoti(id: Int = 0) {
        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
    }

    fun hideNotiAll() {
        Log.e("ssb_noti3::::", "Alldelete")

        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    companion object {
        private const val CHANNEL_ID = "appLocalNoti"
        private const val CHANNEL_NM = "appLocalNoti"

        @SuppressLint("StaticFieldLeak")
        private var mInstance: NotiUtil? = null

        fun getInstance(context: Context): NotiUtil {
            if (mInstance == null) {
                mInstance = NotiUtil(context)
            } else {
                // Updating the Context keeps one instance while still using the caller's current
                // Context.
                mInstance!!.setContext(context)
            }
            return mInstance!!
        }

        /**
         * While this is true, showNoti returns early, but the cancel methods still work.
         */
        var mIsForeground: Boolean = false
    }
}
