/*
 * Streams a logged-in user's position to the server and reacts to it on the device. Zones, user
 * action rules and the reporting interval arrive as EventBus events from KmlDataLoaderService and
 * are kept in volatile fields. Location fixes arrive on the private HandlerThread and drive
 * onLocationChanged. It throttles position reports, checks the accuracy and no-movement rules,
 * then walks the zones for entering, leaving, approach and expiry movements. Tracker SOS and fall
 * events are reposted onto that same thread. onCreate must start the thread before anything uses
 * its looper, and onDestroy undoes each registration made there.
 */
package com.veltevex.service;

import android.app.PendingIntent;
import android.app.Service;
import android.media.MediaPlayer;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.veltevex.BuildConfig;
import com.veltevex.Config;
import com.veltevex.GeofenceApplication;
import com.veltevex.R;
import com.veltevex.activity.task.RefreshKmlFilesTask;
import com.veltevex.activity.task.ReloadTimerTask;
import com.veltevex.command.SendAlertCommand;
import com.veltevex.command.SendAlertUserCommand;
import com.veltevex.command.SendInitialKmlStates;
import com.veltevex.command.SendPositionCommand;
import com.veltevex.command.SendUserActionRuleCommand;
import com.veltevex.entity.Alert;
import com.veltevex.entity.CustomAlertDataEntity;
import com.veltevex.entity.DistanceType;
import com.veltevex.entity.KmlState;
import com.veltevex.entity.MoveExclusionZoneEntity;
import com.veltevex.entity.NotifyEntity;
import com.veltevex.entity.PositionWithTimestamp;
import com.veltevex.entity.TrackerDeletedEntity;
import com.veltevex.entity.UpdateZoneEntity;
import com.veltevex.firebase.PushNotificationService;
import com.veltevex.helper.CustomAlertHelper;
import com.veltevex.kml.KmlArea;
import com.veltevex.messaging.MessagingApp;
import com.veltevex.messaging.data.entities.AccuracyDelayedNotificationEntity;
import com.veltevex.messaging.data.entities.AccuracyIndicationWithRulesEntity;
import com.veltevex.messaging.data.entities.AccuracyNotificationRuleEntity;
import com.veltevex.messaging.data.entities.AccuracyTriggeredEntity;
import com.veltevex.messaging.data.local.SettingsLocalData;
import com.veltevex.messaging.presentation.ConnectDevice.bluetooth.BluetoothGattReceiver;
import com.veltevex.messaging.presentation.enitites.StatusCharacteristic;
import com.veltevex.messaging.data.local.SettingsLocalDataKt;
import com.veltevex.messaging.utils.OSGBUtils;
import com.veltevex.model.ActionRule;
import com.veltevex.model.AreaMovement;
import com.veltevex.model.AreaMovementActions;
import com.veltevex.model.AreaMovementSet;
import com.veltevex.model.ExclusionZoneLayer;
import com.veltevex.model.KmlFileResponseModel;
import com.veltevex.model.UserActionRules;
import com.veltevex.model.WorkingDay;
import com.veltevex.repository.model.AlertUserModel;
import com.veltevex.server.ServerManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the user once logged in: takes location fixes, sends the position at the project's
 * reporting interval, tells the server when the user enters or leaves a zone, runs the zones'
 * movement actions, the user action rules and the accuracy rules, and sends an alert when GPS is
 * switched off or on. Keeps the live connection (SignalRHub) open meanwhile. Started by
 * HomeActivity and by its alarm; stopped by logout.
 */
public class GpsService extends Service implements LocationListener, SignalRHub.SignalRHubListener, OnUserActionRuleCallback,
        BluetoothGattReceiver.BluetoothGattReceiverListener {

    /**
     * The handlers below replace these volatile references and onLocationChanged reads them. The
     * volatile keyword lets the location thread see the newest value.
     */
    private volatile List<KmlArea> mAreas = new ArrayList<>();
    /**
     * Holds the default until a positive interval arrives by push or from ReloadTimerTask. Both
     * store seconds converted to milliseconds.
     */
    private volatile long mIntervalMillis = Config.UPDATE_LOCATION_TIMEOUT;
    /**
     * The fix time, in epoch milliseconds, of the last reported position. It starts at 0, so the
     * first fix is always reported.
     */
    private long mLastSent;
    /**
     * Started in onCreate and quit in onDestroy. Its looper receives the location fixes and the
     * tracker rule posts.
     */
    private final HandlerThread mThread = new HandlerThread("GpsService");
    private CustomAlertHelper mCustomAlerts;
    private volatile UserActionRules mRules;
    /**
     * The fix where the user was last seen to move. A fix farther away than its own accuracy
     * replaces it.
     */
    private Location mLastMove;
    /**
     * Keeps the no-movement rule to one alert per still period. It is cleared each time mLastMove
     * is replaced.
     */
    private boolean mNoMovementSent;
    private volatile AccuracyIndicationWithRulesEntity mAccuracy;
    /**
     * The previous fix's accuracy. It is null until the first fix, so that fix is only recorded.
     */
    private Float mLastAccuracy;
    /**
     * Set when zones load and cleared by the next fix, which sends the INITIAL zone state.
     */
    private volatile boolean mInitialState;
    /**
     * Becomes true once OSGBUtils gives a non-null answer. Until then each fix asks again.
     */
    private boolean mCountryKnown;
    /**
     * The newest fix, read by runActionRule. That method can also run for tracker events between
     * fixes.
     */
    private volatile Location mLastLocation;
    private BluetoothGattReceiver mTrackerReceiver;
    /**
     * These two hold the last tracker status, so that only a change from off to on fires a rule.
     */
    private boolean mSosPressed;
    private boolean mFallDetected;

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT always yields the same PendingIntent for this
     * service. The alarm can therefore set or cancel it by rebuilding it here.
     */
    public static PendingIntent getAlarmManagerPendingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, GpsService.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering before KmlDataLoaderService is started below means none of its posted
        // results are missed.
        EventBus.getDefault().register(this);
        mCustomAlerts = new CustomAlertHelper(null);
        // The thread must be running before getLooper is used for location updates and the tracker
        // handler.
        mThread.start();
        mTrackerReceiver = BluetoothGattReceiver.register(this, this);
        SignalRHub.Companion.getInstance().addListener(this);
        SignalRHub.Companion.getInstance().establishConnection();
        // Falls back to -1 when no project is stored, and that value is passed on as is.
        int projectId = GeofenceApplication.getSecureSharedPreferences().getInt("project_id", -1);
        // The rules arrive asynchronously. Until they do, checkAccuracy returns early.
        MessagingApp.Companion.getAccuracyRepository().getAccuracyIndicationWithRules(projectId, accuracy -> {
            mAccuracy = accuracy;
            return kotlin.Unit.INSTANCE;
        });
        MessagingApp.Companion.getSettingsRepository().syncZoneStateNotifications();
        MessagingApp.Companion.getCustomAlertsRepository().syncCustomAlerts();
        // started by its alarm, by the system or once location is granted, the service has missed
        // what HomeActivity loaded: it loads the zones, rules and interval itself, quietly
        startService(new Intent(this, KmlDataLoaderService.class).putExtra(KmlDataLoaderService.EXTRA_SILENT, true));
        try {
            // fixes arrive on the service's own thread, where the server is called
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    Config.UPDATE_TIME, Config.UPDATE_DISTANCE, this, mThread.getLooper());
        } catch (SecurityException e) {
            // Without location permission the service stops itself, and onDestroy then undoes the
            // registrations above.
            stopSelf();
        }
    }

    /**
     * A push may hand over the project's new reporting interval, in seconds, a custom, zone-expiry
     * or exclusion-zone alert to play, or ask for the user action rules again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The three alert extras are checked independently. A sticky restart delivers a null
        // intent, and playPushedAlert allows for that.
        playPushedAlert(intent, "EXTRA_CUSTOM_ALERT", CustomAlertHelper.Event.Custom);
        playPushedAlert(intent, "EXTRA_ALERT_ZONE_EXPIRE", CustomAlertHelper.Event.ExpireZone);
        playPushedAlert(intent, "EXTRA_ALERT_EXCLUSION_ZONE", CustomAlertHelper.Event.ExclusionZone);
        if (intent != null && intent.getBooleanExtra("EXTRA_UPDATE_USER_RULES", false)) {
            startService(new Intent(this, KmlDataLoaderService.class).putExtra(KmlDataLoaderService.EXTRA_SILENT, true));
        }
        if (intent != null && intent.getBooleanExtra("EXTRA_INTERVAL_UPDATE_REQUEST", false)) {
            // The value is in seconds. For example, 30 becomes 30000 ms. A missing or non-positive
            // value keeps the current interval.
            Long seconds = (Long) intent.getSerializableExtra("EXTRA_INTERVAL_UPDATE_REQUEST_ACTUAL_TIME");
            if (seconds != null && seconds > 0) {
                mIntervalMillis = seconds * 1000;
            }
        }
        // START_STICKY has the system recreate the service after it is killed, so tracking
        // resumes.
        return START_STICKY;
    }

    /** A pushed alert comes as CustomAlertDataEntity's JSON: the zone, the alert and whether it repeats. */
    private void playPushedAlert(Intent intent, String extra, CustomAlertHelper.Event event) {
        String json = intent == null ? null : intent.getStringExtra(extra);
        if (json != null) {
            // Gson builds the entity from the JSON. Its zone id and repeat flag decide which alert
            // plays and whether it loops.
            CustomAlertDataEntity alert = new Gson().fromJson(json, CustomAlertDataEntity.class);
            mCustomAlerts.playCustomAlert(alert.getCustomAlert(), event, alert.getKmlId(), alert.getRepeatAlert());
        }
    }

    @Override
    public void onDestroy() {
        // Each registration from onCreate is undone here before the thread quits.
        unregisterReceiver(mTrackerReceiver);
        SignalRHub.Companion.getInstance().removeListener(this);
        SignalRHub.Companion.getInstance().stopHubConnection();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        EventBus.getDefault().unregister(this);
        mCustomAlerts.onDestroy();
        // quitSafely lets messages already due on the thread run before the looper stops.
        mThread.quitSafely();
        super.onDestroy();
    }

    @Subscribe
    public void onZonesLoaded(RefreshKmlFilesTask.Data data) {
        // The whole zone list is replaced. The next fix then reports the INITIAL state for this
        // list.
        mAreas = data.mKmlAreas;
        mInitialState = true;
        stopAlertsOfOtherZones();
    }

    /** Repeating zone alerts last while the user is in (or, after leaving, out of) their zone. */
    private void stopAlertsOfOtherZones() {
        mCustomAlerts.stopInfiniteAlertIfActiveZoneUpdated(insideIds());
    }

    /**
     * Gathers the ids of zones whose stored presence is INSIDE. The list is empty when there are
     * none.
     */
    private List<Integer> insideIds() {
        List<Integer> inside = new ArrayList<>();
        for (KmlArea area : mAreas) {
            if (area.getPresence() == KmlArea.PRESENCE_STATE_INSIDE) {
                inside.add(area.getKmlRespModel().mId);
            }
        }
        return inside;
    }

    @Subscribe
    public void onIntervalLoaded(ReloadTimerTask.Data data) {
        // Ignores null and non-positive values, so a bad reply keeps the current interval.
        if (data.mSeconds != null && data.mSeconds > 0) {
            mIntervalMillis = data.mSeconds * 1000;
        }
    }

    @Subscribe
    public void onRulesLoaded(UserActionRules rules) {
        mRules = rules;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // Uses fix timestamps, not the wall clock. With a 60000 ms interval and a last send at
        // 1000000, a fix at 1045000 is skipped and one at 1060000 is sent.
        if (location.getTime() - mLastSent >= mIntervalMillis) {
            mLastSent = location.getTime();
            PositionWithTimestamp position = new PositionWithTimestamp(location.getLatitude(), location.getLongitude(),
                    location.getAltitude(), location.getBearing(), location.getTime(), false, null,
                    PositionWithTimestamp.LocationSourceType.fromLocation(location));
            // Sends over the live connection when it is up, otherwise through an HTTP command.
            if (SignalRHub.Companion.getInstance().isConnected()) {
                SignalRHub.Companion.getInstance().sendUserPosition(position);
            } else {
                new SendPositionCommand(position).execute();
            }
        }
        // The accuracy and movement checks run on every fix, whether or not its position was
        // reported.
        checkAccuracy(location);
        checkMovementRule(location);
        // where the user works decides which coordinate datums the settings offer
        if (!mCountryKnown) {
            // A null answer means the country is not known yet. Nothing is stored then, and the
            // next fix asks again.
            Boolean greatBritain = OSGBUtils.isGreatBritain(this, location);
            mCountryKnown = greatBritain != null;
            if (mCountryKnown) {
                SettingsLocalData.edit().invoke(SettingsLocalDataKt.IS_GREAT_BRITAIN, greatBritain);
            }
        }
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        boolean presenceChanged = false;
        for (KmlArea area : mAreas) {
            KmlArea.KmlAreaStatus status = area.calculateDistance(position);
            // A zone without a status is skipped entirely. It keeps its presence and last
            // distance.
            if (status == null) {
                continue;
            }
            int presence = status.mInside ? KmlArea.PRESENCE_STATE_INSIDE : KmlArea.PRESENCE_STATE_OUTSIDE;
            // Inside a zone the band is INSIDE; outside, DistanceType buckets the distance.
            // runActions uses the band to pick a sound.
            DistanceType band = status.mInside ? DistanceType.INSIDE : DistanceType.getDistance(status.mDistance);
            int previous = area.getPresence();
            // Entering is reported from any other presence. A move to outside is reported as
            // leaving only if the zone was INSIDE, so otherwise it is just stored.
            if (presence != previous) {
                area.setPresence(presence);
                presenceChanged = true;
                int id = area.getKmlRespModel().mId;
                if (presence == KmlArea.PRESENCE_STATE_INSIDE) {
                    new SendInitialKmlStates(KmlState.STATE_ENTERING, id).execute();
                    runMovements(area, AreaMovement.AreaMovementType.ENTERING, band, location);
                } else if (previous == KmlArea.PRESENCE_STATE_INSIDE) {
                    new SendInitialKmlStates(KmlState.STATE_LEAVING, id).execute();
                    runMovements(area, AreaMovement.AreaMovementType.LEAVING, band, location);
                }
            }
            // approaching: each movement fires once while the user comes nearer than its
            // distance, and is re-armed once the user is farther away again
            AreaMovementSet approach = area.getAreaMovementSet(AreaMovement.AreaMovementType.APPROACH.ordinal());
            // Approach movements are checked only while the user is outside the zone.
            if (approach != null && !status.mInside) {
                for (AreaMovement movement : approach.getMovementActions()) {
                    // All three must hold: within the movement's distance, the area's
                    // isApproximation check passing, and the movement's limit not used up.
                    if (status.mDistance <= movement.mApproachDistance && area.isApproximation(status.mDistance)
                            && !approach.isLimitOver(movement)) {
                        approach.increaseLimit(movement);
                        runActions(area, movement, band, location);
                    }
                }
                approach.resetAtBottom(status.mDistance);
            }
            // Stored after the approach check, so during that check the area still holds the
            // previous fix's distance.
            area.setLastDistance(status.mDistance);
            // expiry: warned once, the given minutes before the zone's date-to, while inside
            AreaMovementSet expire = area.getAreaMovementSet(AreaMovement.AreaMovementType.EXPIRE.ordinal());
            // A negative value skips the expiry check.
            long left = area.getKmlRespModel().timeToExpire();
            if (expire != null && status.mInside && left >= 0) {
                for (AreaMovement movement : expire.getMovementActions()) {
                    // For example, 15 minutes is 900000 ms, so the warning fires once 600000 ms
                    // are left and the limit allows.
                    if (left <= movement.warnBeforeExpirationMinutes * 60_000L && !expire.isLimitOver(movement)) {
                        expire.increaseLimit(movement);
                        runActions(area, movement, band, location);
                    }
                }
            }
        }
        // Repeating alerts are re-evaluated only when a presence changed on this fix.
        if (presenceChanged) {
            stopAlertsOfOtherZones();
        }
        // the first fix with the zones loaded tells the server all the zones the user is inside
        if (mInitialState) {
            mInitialState = false;
            KmlState state = new KmlState();
            state.state = KmlState.STATE_INITIAL;
            state.ids = insideIds().toArray(new Integer[0]);
            new SendInitialKmlStates(state).execute();
        }
    }

    /**
     * Entering and leaving run every movement of that type, with no firing limit, unlike approach
     * and expiry.
     */
    private void runMovements(KmlArea area, AreaMovement.AreaMovementType type, DistanceType band, Location location) {
        AreaMovementSet set = area.getAreaMovementSet(type.ordinal());
        if (set != null) {
            for (AreaMovement movement : set.getMovementActions()) {
                runActions(area, movement, band, location);
            }
        }
    }

    /** Runs a movement's actions: warn the user here, log the event, or have the server warn others. */
    private void runActions(KmlArea area, AreaMovement movement, DistanceType band, Location location) {
        KmlFileResponseModel zone = area.getKmlRespModel();
        // A movement without actions does nothing.
        if (movement.mAreaMovementActions == null) {
            return;
        }
        for (AreaMovementActions action : movement.mAreaMovementActions) {
            switch (AreaMovementActions.AreaMovementActionType.fromValue(action.mActionId)) {
                case WARN_USER:
                    // The text comes from the zone_movements array at the movement type's ordinal
                    // and is formatted with the zone name.
                    String[] texts = getResources().getStringArray(R.array.zone_movements);
                    PushNotificationService.sendPush(this, zone.mName,
                            String.format(texts[movement.getType().ordinal()], zone.mName), "com.veltevex.ZONES", false);
                    // A custom alert takes precedence. Otherwise the band's sound plays if it has
                    // one.
                    if (action.mCustomAlert != null) {
                        mCustomAlerts.playCustomAlert(action.mCustomAlert, EVENTS[movement.getType().ordinal()],
                                zone.mId, Boolean.TRUE.equals(action.mRepeatAlert));
                    } else if (band != null && band.getSoundId() != 0) {
                        // create can return null. The player releases itself once it completes.
                        MediaPlayer player = MediaPlayer.create(this, band.getSoundId());
                        if (player != null) {
                            player.setOnCompletionListener(MediaPlayer::release);
                            player.start();
                        }
                    }
                    break;
                case LOG_EVENT:
                    // The movement id is the alert type. The fix time is passed for both time
                    // fields.
                    Alert alert = new Alert(movement.mMovementId, location.getLatitude(), location.getLongitude(),
                            location.getAltitude(), location.getTime(), location.getTime(), BuildConfig.VERSION_NAME);
                    alert.mKmlId = zone.mId;
                    // The approach distance is truncated to an int. The global zone name is sent
                    // only for global zones.
                    alert.mApproachDistance = (int) movement.mApproachDistance;
                    alert.mGlobalKMLName = zone.mIsGlobal ? zone.mName : null;
                    new SendAlertCommand(alert).execute();
                    break;
                case SEND_WARN_USER:
                    // Only the zone id and the action id are sent, and the server handles the
                    // rest.
                    new SendAlertUserCommand(new AlertUserModel(zone.mId, action.mId)).execute();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indexed by the movement type's ordinal, so entry i is the event for the type with ordinal i.
     * Reordering this array changes which alert event plays.
     */
    private static final CustomAlertHelper.Event[] EVENTS = {CustomAlertHelper.Event.LeavingZone,
            CustomAlertHelper.Event.EnteringZone, CustomAlertHelper.Event.ApproachingZone, CustomAlertHelper.Event.ExpireZone,
            CustomAlertHelper.Event.Custom};

    /**
     * Accuracy worse than the project's alert value is "lost", back within it "achieved"; each
     * rule for that event warns the user if it says so and is reported to the server.
     */
    private void checkAccuracy(Location location) {
        AccuracyIndicationWithRulesEntity accuracy = mAccuracy;
        Float previous = mLastAccuracy;
        // Stored before the early return, so the next fix compares against this one even while no
        // rules are loaded.
        mLastAccuracy = location.getAccuracy();
        if (accuracy == null || accuracy.getAccuracyNotificationSettingsEntity() == null
                || accuracy.getAccuracyNotificationRules() == null || previous == null) {
            return;
        }
        float limit = accuracy.getAccuracyNotificationSettingsEntity().getAccuracyAlertValue();
        // A reading equal to the limit counts as within. With limit 10: 8 to 12 is lost, 12 to 9
        // is achieved, and 12 to 15 does nothing.
        boolean lost = previous <= limit && location.getAccuracy() > limit;
        if (!lost && !(previous > limit && location.getAccuracy() <= limit)) {
            return;
        }
        AccuracyNotificationRuleEntity.AccuracyEvent event = lost
                ? AccuracyNotificationRuleEntity.AccuracyEvent.Lost : AccuracyNotificationRuleEntity.AccuracyEvent.Achieved;
        for (AccuracyNotificationRuleEntity rule : accuracy.getAccuracyNotificationRules()) {
            // Rules store their event as the ordinal of AccuracyEvent.
            if (rule.getEvent() != event.ordinal()) {
                continue;
            }
            String message = getString(lost ? R.string.text_accuracy_lost_s : R.string.text_accuracy_achieved_s,
                    String.valueOf(location.getAccuracy()));
            if (rule.getWarnSelf()) {
                PushNotificationService.sendPush(this, getString(R.string.title_accuracy), message, PushNotificationService.ACCURACY_GROUP, false);
                if (rule.getCustomAlert() != null) {
                    mCustomAlerts.playCustomAlert(rule.getCustomAlert(), CustomAlertHelper.Event.AccuracyChange, -1, false);
                }
            }
            // Each matching rule is reported to the server whether or not it warns the user.
            MessagingApp.Companion.getAccuracyRepository().sendAccuracyNotification(rule.getId(),
                    new AccuracyTriggeredEntity(location.getAccuracy(), previous),
                    new AccuracyDelayedNotificationEntity(0, rule.getProjectId(), rule.getId(), location.getAccuracy(),
                            previous, message, location.getTime()));
        }
    }

    /**
     * The no-movement rule: a user who has not moved for the rule's interval, in working time or
     * when the rules apply all the time, is logged and, if the rule says so, the other users are
     * alerted.
     */
    private void checkMovementRule(Location location) {
        // Movement is measured against this fix's accuracy. With 20 m accuracy, a 25 m move
        // becomes the new reference and re-arms the rule.
        if (mLastMove == null || mLastMove.distanceTo(location) > location.getAccuracy()) {
            mLastMove = location;
            mNoMovementSent = false;
            return;
        }
        UserActionRules rules = mRules;
        // Nothing fires after an alert in this still period, or outside tracking time.
        if (rules == null || rules.mActionRules == null || mNoMovementSent || !isTrackingTime(rules)) {
            return;
        }
        for (ActionRule rule : rules.mActionRules) {
            if (rule.getAction() == ActionRule.Action.NO_MOVEMENT_DETECTED
                    && location.getTime() - mLastMove.getTime() >= rule.mInterval * 1000L) {
                // Every matching rule on this fix still runs; the flag blocks later fixes.
                mNoMovementSent = true;
                runActionRule(rule, Alert.AlertType.NO_MOVEMENT_DETECTION);
            }
        }
    }

    /** A rule's event is logged as its alert when the rule says so; then the rule alerts others. */
    private void runActionRule(ActionRule rule, Alert.AlertType type) {
        // Uses the newest fix. Without one, the alert carries only the current time.
        Location location = mLastLocation;
        if (rule.mLogEvent) {
            long now = location == null ? System.currentTimeMillis() : location.getTime();
            // The service is handed to the command as its callback, so onUserActionRuleSent can
            // follow the logging.
            new SendAlertCommand(location == null ? new Alert(now, type.value, BuildConfig.VERSION_NAME)
                    : new Alert(type.value, location.getLatitude(), location.getLongitude(), location.getAltitude(),
                    now, now, BuildConfig.VERSION_NAME), this).execute();
        } else {
            // Without logging, the alert-others step runs at once, as if the event had been sent.
            onUserActionRuleSent(rule.getAction(), true);
        }
    }

    /** The tracker's SOS button and fall detection run their rules once per press or fall. */
    @Override
    public void onGattDataAvailable(StatusCharacteristic status) {
        UserActionRules rules = mRules;
        if (status == null || rules == null || rules.mActionRules == null) {
            return;
        }
        // Only a change from off to on fires. A button reported pressed on two reads fires once.
        boolean sos = status.isSosButtonPressed() && !mSosPressed;
        boolean fall = status.isFallDetected() && !mFallDetected;
        mSosPressed = status.isSosButtonPressed();
        mFallDetected = status.isFallDetected();
        // the alerts are sent from the service's own thread, where the server is called
        Handler tracking = new Handler(mThread.getLooper());
        for (ActionRule rule : rules.mActionRules) {
            if (sos && rule.getAction() == ActionRule.Action.SOS_BUTTON) {
                // Each lambda captures its own rule, so every matching rule runs.
                tracking.post(() -> runActionRule(rule, Alert.AlertType.SOS_BUTTON));
            } else if (fall && rule.getAction() == ActionRule.Action.FALL_DETECTION) {
                tracking.post(() -> runActionRule(rule, Alert.AlertType.FALL_DETECTION));
            }
        }
    }

    @Override
    public void onGattUpdated() {
    }

    @Override
    public void onGattConnected() {
    }

    @Override
    public void onGattDisconnected() {
    }

    /** Working days come as .NET's DayOfWeek (0 is Sunday) with times of day. */
    private static boolean isTrackingTime(UserActionRules rules) {
        // Rules that apply all the time, or have no working days, always track.
        if (Boolean.TRUE.equals(rules.mTrackActionRulesAllTime) || rules.mWorkingDays == null) {
            return true;
        }
        LocalDateTime now = LocalDateTime.now();
        for (WorkingDay day : rules.mWorkingDays) {
            // Java numbers Monday 1 through Sunday 7, so modulo 7 turns Sunday into 0 and
            // Wednesday stays 3. The window includes FromTime and excludes ToTime.
            if (day.DayOfWeekEnum == now.getDayOfWeek().getValue() % 7
                    && !now.toLocalTime().isBefore(LocalTime.parse(day.FromTime))
                    && now.toLocalTime().isBefore(LocalTime.parse(day.ToTime))) {
                return true;
            }
        }
        return false;
    }

    /** Once an action rule's event is logged, the rule alerts the other users when it says so. */
    @Override
    public void onUserActionRuleSent(ActionRule.Action action, boolean isSent) {
        // Every rule with this action that alerts others sends its own command.
        UserActionRules rules = mRules;
        if (rules == null || rules.mActionRules == null) {
            return;
        }
        for (ActionRule rule : rules.mActionRules) {
            if (rule.getAction() == action && rule.mSendAlertToUsers) {
                new SendUserActionRuleCommand(rule).execute();
            }
        }
    }

    @Override
    public void onUpdateZones(List<UpdateZoneEntity> updateZoneEntities) {
        // The named zones go to the loader as JSON, so only they are synced.
        startService(new Intent(this, KmlDataLoaderService.class)
                .putExtra(KmlDataLoaderService.EXTRA_UPDATES, new Gson().toJson(updateZoneEntities)));
    }

    @Override
    public void onMoveZone(MoveExclusionZoneEntity moveExclusionZoneEntity) {
        // stored too, so that the next reload keeps the zone where it was moved
        ServerManager.getInstance(this).getRepository().updateExistingExclusionZone(moveExclusionZoneEntity);
        // The zone's live layer is moved too, but only when its id matches and its layer is an
        // exclusion zone.
        for (KmlArea area : mAreas) {
            if (area.getKmlRespModel().mId == moveExclusionZoneEntity.getId()
                    && area.getLayerPresenter().getLayer() instanceof ExclusionZoneLayer) {
                ((ExclusionZoneLayer) area.getLayerPresenter().getLayer()).invalidate(
                        new LatLng(moveExclusionZoneEntity.getLat(), moveExclusionZoneEntity.getLng()), true);
            }
        }
    }

    @Override
    public void onNotify(NotifyEntity notifyEntity) {
        // Only the zone-state sync notification is acted on.
        if (notifyEntity.getType() == NotifyEntity.NotifyType.SyncZoneStateNotification.ordinal()) {
            MessagingApp.Companion.getSettingsRepository().syncZoneStateNotifications();
        }
    }

    @Override
    public void onTrackerDeleted(TrackerDeletedEntity trackerDeletedEntity) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Both provider alerts use the wall clock, not a fix time.
        new SendAlertCommand(new Alert(System.currentTimeMillis(), Alert.AlertType.GPS_TURNED_ON.value, BuildConfig.VERSION_NAME)).execute();
    }

    @Override
    public void onProviderDisabled(String provider) {
        new SendAlertCommand(new Alert(System.currentTimeMillis(), Alert.AlertType.GPS_TURNED_OFF.value, BuildConfig.VERSION_NAME)).execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }
}
