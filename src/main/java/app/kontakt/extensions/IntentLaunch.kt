/*
 * Launches activities with extras taken from a map. Each helper copies every entry into one Intent
 * and starts it. The Fragment variants use the fragment's context.
 */
package app.kontakt.extensions

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * The value type of the map picks the putExtra overload, so Parcelable values go through
 * putExtra(String, Parcelable).
 */
fun Context.startActivityWithParcelables(clazz: Class<out AppCompatActivity>, args: Map<String, Parcelable?>) {
    val intent = Intent(this, clazz)
    // Entries are added in map order, and a repeated key keeps the last value.
    for (entry in args.entries) intent.putExtra(entry.key, entry.value)
    startActivity(intent)
}

fun Fragment.startFragmentActivityWithParcelables(clazz: Class<out AppCompatActivity>, args: Map<String, Parcelable?>) {
    // Without a context, as when the fragment is not attached, nothing is started and no error is
    // raised.
    context?.let { context ->
        val intent = Intent(context, clazz)
        for (entry in args.entries) intent.putExtra(entry.key, entry.value)
        context.startActivity(intent)
    }
}

fun Context.startActivityWithInts(clazz: Class<out AppCompatActivity>, args: Map<String, Int>) {
    val intent = Intent(this, clazz)
    // Int values go through putExtra(String, Int), so the target reads them with getIntExtra.
    for (entry in args.entries) intent.putExtra(entry.key, entry.value)
    startActivity(intent)
}

fun Fragment.startFragmentActivityWithInts(clazz: Class<out AppCompatActivity>, args: Map<String, Int>) {
    context?.let { context ->
        val intent = Intent(context, clazz)
        for (entry in args.entries) intent.putExtra(entry.key, entry.value)
        context.startActivity(intent)
    }
}

fun Fragment.startFragmentActivityWithLongs(clazz: Class<out AppCompatActivity>, args: Map<String, Long>) {
    context?.let { context ->
        val intent = Intent(context, clazz)
        // Long values go through putExtra(String, Long), so the target must read them with
        // getLongExtra, not getIntExtra.
        for (entry in args.entries) intent.putExtra(entry.key, entry.value)
        context.startActivity(intent)
    }
}

fun Fragment.startFragmentActivityWithStrings(clazz: Class<out AppCompatActivity>, args: Map<String, String>) {
    context?.let { context ->
        val intent = Intent(context, clazz)
        for (entry in args.entries) intent.putExtra(entry.key, entry.value)
        context.startActivity(intent)
    }
}

/**
 * Starts the activity with no extras, and only when the fragment has a context.
 */
fun Fragment.startFragmentActivity(clazz: Class<out AppCompatActivity>) {
    context?.let { context ->
        context.startActivity(Intent(context, clazz))
    }
}
