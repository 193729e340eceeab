/*
 * Drives zone alerts on a paired tracker and on the phone itself. playCustomAlert loads an alert's
 * settings through the repository, then plays them on the bound BluetoothLeService and on the
 * phone's vibrator, torch and a looping sound. One-off alerts share a single reused CustomAlert,
 * while repeat alerts collect in a set that plays in turn, two seconds apart, when it holds more
 * than one. A one-off alert that starts while repeat alerts exist halts the rotation, and a timer
 * resumes the rotation after the one-off alert's duration. Each playAlert first runs pauseAlert,
 * so a new alert replaces whatever was sounding.
 */
package com.veltevex.helper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import com.veltevex.GeofenceApplication
import com.veltevex.R
import com.veltevex.messaging.MessagingApp
import com.veltevex.messaging.presentation.ConnectDevice.bluetooth.BluetoothLeService
import java.util.Timer
import java.util.TimerTask

class CustomAlertHelper(var bluetoothLeService: BluetoothLeService? = null) {

    /**
     * Set in init and cleared in onDestroy, so it holds the most recently created helper until
     * that helper is destroyed.
     */
    companion object {
        @JvmStatic
        var instance: CustomAlertHelper? = null
    }

    /**
     * stopInfiniteAlertIfActiveZoneUpdated acts only on EnteringZone, ExpireZone, ExclusionZone
     * and LeavingZone, so repeat alerts for the other events stay until they are stopped by event
     * or paused.
     */
    enum class Event {
        EnteringZone,
        LeavingZone,
        ApproachingZone,
        ExclusionZone,
        ExpireZone,
        AccuracyChange,
        SyncApprove,
        Custom
    }

    private val context = GeofenceApplication.getContext()

    //vibration
    private var vibratorService: Vibrator =
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    //camera service
    private val cameraService =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /**
     * Seconds of strobing done so far by the current strobe timer, compared against the alert
     * duration.
     */
    private var torchFlashTimesCount = 0
    private var mobileStrobeAlertTimer: Timer? = null
    private var mobileSoundAlertPlayer: MediaPlayer? = null
    private var mobileSoundAlertStopTimer: Timer? = null
    /**
     * Both handlers post to the main looper, so the vibration stop and the torch switches run on
     * the main thread, while Timer tasks run on each Timer's own thread.
     */
    private val mobileHapticAlertStopHandler = Handler(Looper.getMainLooper())
    private val mobileStrobeAlertHandler = Handler(Looper.getMainLooper())
    internal var infiniteAlertsTimer: Timer? = null
    private var continueInfiniteAlertsTimer: Timer? = null

    private val infiniteCustomAlerts = mutableSetOf<CustomAlert>()
    /**
     * Starts empty, so a rotation tick before any snapshot finds no next alert.
     */
    private var infiniteAlertsIterator: Iterator<CustomAlert> = emptyList<CustomAlert>().iterator()
    /**
     * The one object reused for every one-off alert, so a new one-off alert overwrites the fields
     * of the previous one.
     */
    private var finiteCustomAlert = CustomAlert()

    // Bound while the helper lives, so the tracker service and its links keep running for the alerts
    private val bluetoothConnection = object : ServiceConnection {
        // A binder that is not a LocalBinder leaves the service null, and tracker calls are then
        // skipped through the safe calls.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            bluetoothLeService = (service as? BluetoothLeService.LocalBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bluetoothLeService = null
        }
    }

    init {
        instance = this
        // BIND_AUTO_CREATE starts the service if it is not already running, and the link holds
        // until onDestroy unbinds it.
        context.bindService(Intent(context, BluetoothLeService::class.java), bluetoothConnection, Context.BIND_AUTO_CREATE)
    }

    fun playCustomAlert(
        customAlertId: String,
        event: Event,
        kmlId: Int = -1,
        isRepeatAlert: Boolean = false
    ) {
        Log.e("CustomAlertHelper", "Start Alert: $customAlertId, $kmlId, $isRepeatAlert")
        var customAlert: CustomAlert
        // A repeat alert gets its own object so it can stay in the set, while a one-off alert
        // first stops the current one and then reuses finiteCustomAlert.
        if (isRepeatAlert) {
            customAlert = CustomAlert()
        } else {
            stopFiniteAlerting()
            customAlert = finiteCustomAlert
        }
        customAlert.apply {
            id = customAlertId
            this.event = event
            this.isRepeatAlert = isRepeatAlert
            zoneId = kmlId
        }
        //load the alert settings from the repository
        val customAlertsRepository = MessagingApp.customAlertsRepository
        // Everything after this point waits for the settings, because playback needs
        // customAlertEntity to pick durations, patterns and the sound.
        customAlertsRepository.getCustomAlert(customAlert.id) { customAlertEntity ->
            customAlert.customAlertEntity = customAlertEntity
            if (customAlert.isRepeatAlert) {
                infiniteCustomAlerts.add(customAlert)
            }
            if (infiniteCustomAlerts.isNotEmpty()) {
                // While a one-off alert is active, it plays and the rotation waits; otherwise the
                // rotation restarts so that it includes any alert just added.
                if (finiteCustomAlert.isActive) {
                    Log.e("CustomAlertHelper", "schedule continue infinite alerts")
                    // A repeat alert that loads meanwhile waits too. The resume is timed by the
                    // finite alert's duration, once its own settings have loaded.
                    finiteCustomAlert.customAlertEntity?.let { finiteEntity ->
                        infiniteAlertsTimer?.cancel()
                        continueInfiniteAlertsTimer?.cancel()
                        continueInfiniteAlertsTimer = Timer()
                        continueInfiniteAlertsTimer?.schedule(object : TimerTask() {
                            override fun run() {
                                stopFiniteAlerting()
                                playInfiniteAlerts()
                            }
                        }, finiteEntity.duration * 1000L)
                    }
                    // A repeat alert that loads here is only added to the set and plays once the
                    // rotation resumes.
                    if (!customAlert.isRepeatAlert) playAlert(customAlert)
                } else {
                    playInfiniteAlerts()
                }
            } else if (finiteCustomAlert.isActive) {
                playAlert(customAlert)
            }
        }
    }

    internal fun playAlert(customAlert: CustomAlert) {
        pauseAlert()
        // Passes the loaded settings and the repeat flag to the tracker; when no service is bound,
        // only the phone alerts.
        bluetoothLeService?.alertTracker(customAlert.customAlertEntity, customAlert.isRepeatAlert)
        alertMobile(customAlert)
    }

    fun playInfiniteAlerts() {
        pauseAlert()
        Log.e("CustomAlertHelper", "playInfiniteAlerts")
        infiniteAlertsTimer?.cancel()
        // Clearing the iterator stops a tick already under way from playing an alert from the
        // previous snapshot.
        infiniteAlertsIterator = emptyList<CustomAlert>().iterator()
        if (infiniteCustomAlerts.isEmpty()) {
            return
        } else if (infiniteCustomAlerts.size == 1) {
            Log.e("CustomAlertHelper", "playInfiniteAlerts: for one")
            // A single repeat alert plays once with no timer, since its vibration and sound loop
            // on their own and its strobe runs until paused.
            playAlert(infiniteCustomAlerts.first())
        } else {
            Log.e("CustomAlertHelper", "playInfiniteAlerts: for many")
            infiniteAlertsIterator = infiniteCustomAlerts.toList().iterator()
            infiniteAlertsTimer = Timer()
            // With three alerts, they play at 0, 2 and 4 s; the tick at 6 s finds the iterator
            // done, cancels this timer and restarts, so the first plays again at once.
            infiniteAlertsTimer?.schedule(object : TimerTask() {
                override fun run() {
                    if (infiniteAlertsIterator.hasNext()) {
                        Log.e("CustomAlertHelper", "playInfiniteAlerts: has next")
                        // An alert stopped since the snapshot was taken is skipped.
                        val next = infiniteAlertsIterator.next()
                        if (next in infiniteCustomAlerts) playAlert(next)
                    } else {
                        Log.e("CustomAlertHelper", "playInfiniteAlerts: reset")
                        cancel()
                        playInfiniteAlerts()
                    }
                }
            }, 0L, 2000L)
        }
    }

    /**
     * Without loaded settings, nothing plays on the phone. Each channel is started from the same
     * entity, and a zero frequency turns off that channel.
     */
    private fun alertMobile(customAlert: CustomAlert) {
        Log.e("CustomAlertHelper", "alertMobile: ${customAlert.id}")
        customAlert.customAlertEntity?.let { customAlertEntity ->
            val intensity = when (customAlertEntity.hapticIntensity) {
                // Intensity levels 0, 1 and 2 map to 30, 60 and 100 percent, and any other value
                // gives zero, so the pulses have zero amplitude.
                0 -> 0.3f
                1 -> 0.6f
                2 -> 1f
                else -> 0f
            }
            startMobileHapticAlert(
                customAlert.isRepeatAlert,
                customAlertEntity.hapticFrequency,
                intensity,
                customAlertEntity.duration
            )
            startMobileStrobeAlert(
                customAlert.isRepeatAlert,
                customAlertEntity.strobeFrequency,
                customAlertEntity.duration
            )
            // Only values 1 to 6 choose a bundled sound; any other value plays no sound.
            val soundId = when (customAlertEntity.soundFrequency) {
                1 -> R.raw.custom_1
                2 -> R.raw.custom_2
                3 -> R.raw.custom_3
                4 -> R.raw.custom_4
                5 -> R.raw.custom_5
                6 -> R.raw.custom_6
                else -> null
            }
            val volume = when (customAlertEntity.soundIntensity) {
                0 -> 0.3f
                1 -> 0.6f
                2 -> 1f
                else -> 0f
            }
            soundId?.let {
                startMobileSoundAlert(
                    customAlert.isRepeatAlert,
                    it,
                    volume,
                    customAlertEntity.duration
                )
            }
        }
    }

    private fun startMobileHapticAlert(
        isRepeatAlert: Boolean, frequency: Int, intensity: Float, duration: Int
    ) {
        // Cancels any earlier pattern first, so a zero frequency also leaves the phone still.
        vibratorService.cancel()
        if (frequency == 0) return
        // A negative frequency would make these array sizes negative and throw, so the zero check
        // above only guards the empty case.
        // The vibration pattern alternates off/on durations, and frequency sets how many
        // pulses share one cycle of about 500 ms. For example, frequency 2 gives [500,
        // 200, 50, 200], and the leading delay replaces the first gap.
        val pattern = LongArray(frequency * 2)
        // Only the odd, on-phase slots get an amplitude; even slots stay zero, so they are silent
        // gaps. At level 0, the amplitude is 255 × 0.3 = 76.
        val amplitudes = IntArray(frequency * 2)
        for (i in 0 until frequency * 2) {
            when {
                i == 0 -> {
                    // first data to delay
                    pattern[i] = 500L
                }
                i % 2 == 0 -> {
                    // 0 - zero intensity pause between
                    pattern[i] = (100 / frequency).toLong()
                }
                else -> {
                    // 1 - not zero intensity pause between
                    pattern[i] = (400 / frequency).toLong()
                    // set amplitude for not zero pause
                    amplitudes[i] = (255 * intensity).toInt()
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index 0 loops the whole pattern from its first slot until the vibrator is
            // cancelled.
            vibratorService.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, 0))
        } else {
            vibratorService.vibrate(pattern, 0)
        }
        if (!isRepeatAlert) {
            // A one-off alert is cut off after duration seconds; a repeat alert vibrates until
            // pauseAlert cancels it.
            mobileHapticAlertStopHandler.postDelayed(object : Runnable {
                override fun run() {
                    vibratorService.cancel()
                }
            }, (duration * 1000).toLong())
        }
    }

    private fun startMobileStrobeAlert(isRepeatAlert: Boolean, frequency: Int, duration: Int) {
        // Unlike haptics, nothing earlier is cancelled here, because playAlert has already run
        // pauseAlert.
        if (frequency == 0) return
        // Each strobe alert counts its seconds from zero.
        torchFlashTimesCount = 0
        mobileStrobeAlertTimer = Timer()
        // The first burst comes at 500 ms and one more follows each second. With duration 3,
        // bursts come at 0.5, 1.5 and 2.5 s, and the tick at 3.5 s cancels the timer.
        mobileStrobeAlertTimer?.schedule(object : TimerTask() {
            override fun run() {
                if ((isRepeatAlert) || (torchFlashTimesCount < duration)) {
                    var delay = 0
                    // Delays add up across the burst. For frequency 2, the torch goes on at 50 ms,
                    // off at 250, on at 300 and off at 500, which fits inside the 1 s period.
                    for (i in 0 until frequency * 2) {
                        val isTorchActive = when {
                            i % 2 == 0 -> {
                                // torch on
                                delay += (100 / frequency)
                                true
                            }
                            else -> {
                                // torch off
                                delay += (400 / frequency)
                                false
                            }
                        }
                        activateTorch(isTorchActive, delay)
                    }
                    torchFlashTimesCount++
                } else {
                    mobileStrobeAlertTimer?.cancel()
                    torchFlashTimesCount = 0
                }
            }
        }, 500L, 1000L)
    }

    private fun activateTorch(enable: Boolean, delay: Int) {
        mobileStrobeAlertHandler.postDelayed(object : Runnable {
            override fun run() {
                try {
                    // Always uses the first camera id. Access errors are printed and ignored, so a
                    // failed switch does not stop the strobe.
                    cameraService.setTorchMode(cameraService.cameraIdList[0], enable)
                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }, delay.toLong())
    }

    private fun startMobileSoundAlert(
        isRepeatAlert: Boolean,
        soundId: Int,
        volume: Float,
        duration: Int,
    ) {
        // The earlier player, which pauseAlert has stopped, is released before it is replaced.
        mobileSoundAlertPlayer?.release()
        // MediaPlayer.create can return null, and the safe calls then skip the sound.
        mobileSoundAlertPlayer = MediaPlayer.create(context, soundId)
        // Looping keeps a short clip playing for the whole alert, until the stop timer or
        // pauseAlert stops it.
        mobileSoundAlertPlayer?.isLooping = true
        mobileSoundAlertPlayer?.setVolume(volume, volume)
        mobileSoundAlertPlayer?.start()
        if (!isRepeatAlert) {
            mobileSoundAlertStopTimer = Timer()
            mobileSoundAlertStopTimer?.schedule(object : TimerTask() {
                override fun run() {
                    mobileSoundAlertPlayer?.stop()
                }
            }, duration * 1000L)
        }
    }

    fun stopInfiniteAlertIfActiveZoneUpdated(activeKmlIds: List<Int>) {
        // Iterates a copy because stopInfiniteAlert removes entries from the set.
        val infiniteCustomAlertsCopy = infiniteCustomAlerts.toList()
        infiniteCustomAlertsCopy.forEach { infiniteCustomAlert ->
            val zoneActive = activeKmlIds.contains(infiniteCustomAlert.zoneId)
            when (infiniteCustomAlert.event) {
                // These events keep alerting while their zone is still in the active list;
                // LeavingZone stops once its zone turns active again.
                Event.EnteringZone, Event.ExpireZone, Event.ExclusionZone -> {
                    if (!zoneActive) {
                        stopInfiniteAlert(infiniteCustomAlert)
                    }
                }
                Event.LeavingZone -> {
                    if (zoneActive) {
                        stopInfiniteAlert(infiniteCustomAlert)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Matches on both zone and event, so it can stop several alerts, or none.
     */
    fun stopInfiniteAlert(kmlId: Int, event: Event) {
        for (customAlert in infiniteCustomAlerts.toList()) {
            if (customAlert.zoneId == kmlId && customAlert.event == event) {
                stopInfiniteAlert(customAlert)
            }
        }
    }

    private fun pauseAlert() {
        // Stops the tracker with an alert value of 0, then silences every phone channel.
        bluetoothLeService?.alertTracker(0L)
        vibratorService.cancel()
        mobileStrobeAlertTimer?.cancel()
        mobileSoundAlertPlayer?.stop()
        mobileSoundAlertStopTimer?.cancel()
        mobileHapticAlertStopHandler.removeCallbacksAndMessages(null)
        mobileStrobeAlertHandler.removeCallbacksAndMessages(null)
        // Posted after the handler is cleared, so this torch-off request survives the clearing and
        // turns off a torch left on mid-burst.
        activateTorch(enable = false, delay = 0)
    }

    private fun stopInfiniteAlert(customAlert: CustomAlert) {
        Log.e("CustomAlertHelper", "stopInfiniteAlert: ${customAlert.id}")
        pauseAlert()
        // Stopping one alert silences everything now playing. A running rotation keeps its timer
        // and skips this alert, since each tick checks the set.
        infiniteCustomAlerts.remove(customAlert)
    }

    internal fun stopFiniteAlerting() {
        Log.e("CustomAlertHelper", "finiteAlert: ${finiteCustomAlert.id}")
        // The reused finite alert is passed to reset before its isActive flag is read, so only
        // that flag decides whether output is silenced.
        finiteCustomAlert.reset()
        if (finiteCustomAlert.isActive) {
            pauseAlert()
        }
    }

    /**
     * Cancels both rotation timers but keeps the set, so a later playInfiniteAlerts can resume the
     * same repeat alerts.
     */
    fun pause() {
        continueInfiniteAlertsTimer?.cancel()
        infiniteAlertsTimer?.cancel()
        pauseAlert()
    }

    fun onDestroy() {
        // Stops all output before unbinding, so the tracker still gets its stop call while the
        // service is bound.
        pause()
        instance = null
        context.unbindService(bluetoothConnection)
    }
}
