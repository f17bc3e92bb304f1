package draw.sketch.doodle

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app as the launcher does: SplashScreen from the launcher intent, then, after its 2 s,
 * the main screen that it opens.
 */
fun launchMainScreen(): ActivityController<ImageTabActivity> {
    clearFileProviderCache()
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    val splash = Robolectric.buildActivity(SplashScreen::class.java, launch).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    return open(splash, ImageTabActivity::class.java)
}

/**
 * FileProvider keeps its roots in a static cache, and each Robolectric test has other app folders.
 */
fun clearFileProviderCache() {
    val cache = FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as HashMap<*, *>).clear()
}

/** Opens the activity that `from` started last, as the host would. */
fun <T : Activity> open(from: Activity, type: Class<T>): ActivityController<T> {
    val intent: Intent = shadowOf(from).nextStartedActivity
    check(intent.component?.className == type.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(type, intent).setup()
}

/** Idles the main looper until `done` holds: async tasks and Volley answer from other threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The message of the last error dialog that the activity showed through showError. */
fun lastError(activity: BaseActivity): String? {
    shadowOf(Looper.getMainLooper()).idle()
    return activity.supportFragmentManager.fragments.filterIsInstance<BaseActivity.ErrorDialog>().lastOrNull()?.mMessage
}

/** Presses the positive button of the last dialog that the activity showed through showError. */
fun confirmError(activity: BaseActivity) {
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = activity.supportFragmentManager.fragments.filterIsInstance<BaseActivity.ErrorDialog>().last().dialog
    (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types into the last dialog's text field and presses its positive button. */
fun answerDialog(text: String) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    findView(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun <T : View> findView(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) findView(view.getChildAt(i), type)?.let { return it }
    return null
}

/** Hands the child's result back to the activity that started it, as the host does on finish. */
fun returnResult(child: Activity, parent: Activity) {
    shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps the grid item at `position` of a screen's items_recycler. */
fun tapItem(activity: Activity, position: Int) {
    shadowOf(Looper.getMainLooper()).idle()
    activity.findViewById<RecyclerView>(R.id.items_recycler).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

fun itemCount(activity: Activity): Int {
    return activity.findViewById<RecyclerView>(R.id.items_recycler).adapter?.itemCount ?: -1
}
