package app.bootstrap

import androidx.appcompat.app.AppCompatActivity
import java.util.Stack

class ActivityStack {

    var activities: Stack<AppCompatActivity>? = Stack()
        private set

    /**
     * Finishes the activity even when it was never pushed.
     */
    fun removeActivity(activity: AppCompatActivity?) {
        if (activity != null) {
            activities!!.remove(activity)
            activity.finish()
        }
    }

    fun pushActivity(activity: AppCompatActivity) {
        if (activities == null) {
            activities = Stack()
        }
        activities!!.add(activity)
    }

    /**
     * Length is read once before the loop, so the loop only visits activities that were on the
     * stack when it began.
     */
    fun finishAll() {
        var i = 0
        val length = activities!!.size
        while (i < length) {
            if (null != activities!![i]) {
                activities!![i].finish()
            }
            i++
        }
        activities!!.clear()
    }

    /**
     * Starts one below the top and walks down, which keeps the top (current) activity. Going
     * downward keeps the lower indices valid while entries are removed.
     */
    fun finishAllExceptCurrent() {
        var i = activities!!.size - 2
        while (i >= 0) {
            removeActivity(activities!![i])
            i--
        }
    }

    companion object Statics {

        var instance: ActivityStack? = null
            set(activityStack) {
                field = activityStack
            }

        // Returns the shared stack, creating it on first use
        fun get(): ActivityStack {
            if (instance == null) {
                instance = ActivityStack()
            }
            return instance!!
        }
    }
}
