/*
 * Cleanup result for a Compose DisposableEffect: on dispose it removes the lifecycle observer and
 * unregisters the broadcast receiver, both from the same activity.
 */
package com.renvidor.myapplication

import android.content.BroadcastReceiver
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverDisposable(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        activity.unregisterReceiver(receiver)
    }
}
