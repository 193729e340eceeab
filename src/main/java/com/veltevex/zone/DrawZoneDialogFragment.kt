/*
 * Shows a full-screen dialog where the user places a circular zone on a satellite map and sends it
 * to the server. onCreateDialog inflates the form and wires its listeners. onActivityCreated then
 * restores the zone centre, starts the MapView and reattaches any loader still running, and
 * onMapReady draws the marker and circle. Panning keeps the circle under the screen centre, and
 * radius edits resize it and refit the camera. Save packs the form into a CircleKMLModel for the
 * create loader, whose result either dismisses the dialog or leaves it open with a toast.
 */
package com.veltevex.zone

import android.app.Dialog
import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.veltevex.R
import com.veltevex.activity.HomeActivity
import com.veltevex.loader.DataServerResponse
import com.veltevex.repository.model.CircleKMLModel
import com.veltevex.utils.Utils
import com.veltevex.zone.loader.CreateKMLCircleLoader
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.SphericalUtil

import me.priyesh.chroma.ChromaDialog
import me.priyesh.chroma.ColorMode
import me.priyesh.chroma.ColorSelectListener

import java.util.Calendar

/**
 * The fragment is itself the map-ready callback, the camera-move listener and the loader callback,
 * so each of those APIs is handed this instance.
 */
class DrawZoneDialogFragment : DialogFragment(), OnMapReadyCallback,
    GoogleMap.OnCameraMoveListener,
    LoaderManager.LoaderCallbacks<DataServerResponse<Boolean>> {
    /**
     * A MapView embedded in a dialog gets no lifecycle of its own, so each lifecycle override
     * below forwards its event to it.
     */
    private var vMapPosition: MapView? = null
    private var etZoneTitle: EditText? = null
    private var etRadius: EditText? = null
    private var btnSave: Button? = null
    private var btnCancel: Button? = null
    /**
     * The date fields hold text in day-month-year form, with two-digit day and month, exactly as
     * the picker listener writes it.
     */
    internal var etFromDate: EditText? = null
    internal var etToDate: EditText? = null
    internal var etColor: EditText? = null

    private var ibGetCord: ImageButton? = null
    private var loading: View? = null
    private var content: View? = null

    /**
     * Stays null until onMapReady runs, and every use goes through a safe call, so colour or
     * radius edits made before then only change the text fields.
     */
    internal var currentCircle: Circle? = null
    private var currentMarker: Marker? = null
    private var currentMap: GoogleMap? = null
    private var switchAlerting: SwitchCompat? = null


    /**
     * Set in onActivityCreated, replaced on every camera move and saved for recreation; the Save
     * button reads it, falling back to 0.0 for each coordinate when it is null.
     */
    private var zoneCenter: LatLng? = null

    /**
     * Runs on every keystroke, so typing 120 resizes the circle to 1, then 12, then 120 metres and
     * refits the camera each time.
     */
    private val etRadiusTw = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s?.isNotEmpty() == true) {
                val radius = s.toString().toInt()
                currentCircle?.radius = radius.toDouble()
                // set to camera focus
                calculateBounds(radius)
            }
            // Validation also runs when the text is empty, so clearing the radius disables Save.
            validateFields()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    }

    private val etNameTw = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            validateFields()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    /**
     * Called through restartLoader from Save with the model bundle, or through initLoader with
     * null args, which are replaced by Bundle.EMPTY; the spinner is shown as soon as the loader is
     * made.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<DataServerResponse<Boolean>> {
        val loader = CreateKMLCircleLoader(requireContext(), args ?: Bundle.EMPTY)
        onDataLoading(loader)
        return loader
    }

    /**
     * Swaps the form for the loading view; the loader argument is not read.
     */
    private fun onDataLoading(loader: Loader<DataServerResponse<Boolean>>) {
        loading?.visibility = View.VISIBLE
        content?.visibility = View.GONE
    }


    override fun onLoaderReset(loader: Loader<DataServerResponse<Boolean>>) {

    }

    /**
     * Restores the form before branching so it stays usable when creation fails. A 401 code takes
     * priority and hands the message to the activity's unauthorized dialog. Otherwise a true
     * result asks the activity to sync KML and closes, and anything else shows a toast and keeps
     * the dialog open for another try.
     */
    override fun onLoadFinished(
        loader: Loader<DataServerResponse<Boolean>>,
        data: DataServerResponse<Boolean>
    ) {
        this.loading?.visibility = View.GONE
        this.content?.visibility = View.VISIBLE
        if (data.mCode == 401) {
            (activity as? HomeActivity)?.showUnauthorizedDialog(data.message)
            dismiss()
        } else if (data.mData == true) {
            // refresh KML
            (activity as? HomeActivity)?.syncKml(true)
            this.dismiss()
        } else {
            Toast.makeText(requireContext(), "Can't create the zone", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Save is enabled only when title, radius and colour are all non-empty, checked in that order
     * and stopping at the first empty one; dates are optional, and a null field counts as empty.
     */
    internal fun validateFields() {
        val name = etZoneTitle?.text?.toString()
        if (TextUtils.isEmpty(name)) {
            btnSave?.isEnabled = false
            return
        }

        val radius = etRadius?.text?.toString()
        if (TextUtils.isEmpty(radius)) {
            btnSave?.isEnabled = false
            return
        }

        val color = etColor?.text?.toString()
        if (TextUtils.isEmpty(color)) {
            btnSave?.isEnabled = false
            return
        }

        btnSave?.isEnabled = true
    }


    /**
     * Fits the camera to the circle by taking points at radius distance on headings 0, 90, 180 and
     * 270 from its centre, plus heading 360, which points north like the first. A 50 m radius
     * gives a box about 100 m across, padded by 100 pixels.
     */
    private fun calculateBounds(newRadius: Int) {
        val north = currentCircle?.center?.let {
            SphericalUtil.computeOffset(
                it,
                newRadius.toDouble(),
                0.0
            )
        }
        val east = currentCircle?.center?.let {
            SphericalUtil.computeOffset(
                it,
                newRadius.toDouble(),
                90.0
            )
        }
        val south = currentCircle?.center?.let {
            SphericalUtil.computeOffset(
                it,
                newRadius.toDouble(),
                180.0
            )
        }
        val west = currentCircle?.center?.let {
            SphericalUtil.computeOffset(
                it,
                newRadius.toDouble(),
                270.0
            )
        }
        val center = currentCircle?.center?.let {
            SphericalUtil.computeOffset(
                it,
                newRadius.toDouble(),
                360.0
            )
        }

        val bounds =
            LatLngBounds.builder()
        north?.let { bounds.include(it) }
        east?.let { bounds.include(it) }
        south?.let { bounds.include(it) }
        west?.let { bounds.include(it) }
        center?.let { bounds.include(it) }

        focusCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
    }


    /**
     * The view is inflated with no parent because the AlertDialog built at the end hosts it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val li = LayoutInflater.from(requireContext())
        val viewDialog = li.inflate(R.layout.dial_draw_zone, null, false)
        vMapPosition = viewDialog.findViewById(R.id.mapPosition)
        etZoneTitle = viewDialog.findViewById(R.id.etZoneTitle)
        btnSave = viewDialog.findViewById(R.id.btnSave)
        btnCancel = viewDialog.findViewById(R.id.btnCancel)

        etRadius = viewDialog.findViewById(R.id.etRadius)
        etFromDate = viewDialog.findViewById(R.id.etFromDate)
        etToDate = viewDialog.findViewById(R.id.etToDate)
        ibGetCord = viewDialog.findViewById(R.id.ibGetCord)
        loading = viewDialog.findViewById(R.id.loading)
        content = viewDialog.findViewById(R.id.content)
        etColor = viewDialog.findViewById(R.id.color)
        switchAlerting = viewDialog.findViewById(R.id.switch_alerting)

        val instance = Calendar.getInstance()

        btnCancel?.setOnClickListener {
            dismiss()
        }

        // Moves the camera to the activity's last known coordinate; the resulting camera moves
        // drag the marker and circle along through onCameraMove.
        ibGetCord?.setOnClickListener {
            val lastCord = (activity as? HomeActivity)?.getLastCord()
            lastCord?.let { it1 -> focusCamera(it1) }
        }

        // Builds the model from the current form. Missing dates become empty strings, a missing
        // radius field becomes 0 and the centre comes from zoneCenter. restartLoader drops any
        // earlier run, so each press sends a fresh request.
        btnSave?.setOnClickListener {
            val fromDateStr = etFromDate?.text?.toString() ?: ""
            val from = Utils.convertStrToDate(fromDateStr)

            val toDateStr = etToDate?.text?.toString() ?: ""
            val to = Utils.convertStrToDate(toDateStr)

            // Both dates are cut to the start of their hour, with minutes, seconds and
            // milliseconds zeroed, before conversion with Utils.convertTime.
            val toCal = to?.let {
                Calendar.getInstance().apply {
                    time = it
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

            }

            val fromCal = from?.let {
                Calendar.getInstance().apply {
                    time = it
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

            }

            val title = etZoneTitle?.text?.toString() ?: ""
            val color = etColor?.text?.toString() ?: ""
            val startTimeBlocking = fromCal?.timeInMillis?.let{ Utils.convertTime(it, true)} ?: ""
            val endTimeBlocking = toCal?.timeInMillis?.let{ Utils.convertTime(it, true)} ?: ""

            val radius = etRadius?.text?.toString()?.toInt() ?: 0

            val currentLat = zoneCenter?.latitude ?: 0.0
            val currentLng = zoneCenter?.longitude ?: 0.0

            val alertingEnable = switchAlerting?.isChecked() ?: false

            val model =
                CircleKMLModel(title, color, startTimeBlocking, endTimeBlocking, radius, currentLat, currentLng, alertingEnable)
            // The model goes under the key BUNDLE_CIRCLE_MODEL in the args that onCreateLoader
            // passes into CreateKMLCircleLoader.
            LoaderManager.getInstance(this).restartLoader(LOADER_CREATE_CIRCLE, Bundle().apply {
                putParcelable("BUNDLE_CIRCLE_MODEL", model)
            }, this)
        }

        etFromDate?.text?.let {
            if (it.isNotEmpty()) {
                val dateStr = etFromDate?.text?.toString() ?: ""
                val date = Utils.convertStrToDate(dateStr)
                instance.time = date
            }
        }

        // Reads a field's text, giving an empty string when the field or its text is null.
        val getText: (et: EditText?) -> String = { et ->
            et?.text?.toString() ?: ""
        }

        // For the from field the pair is (to text, from text), and for the to field it is (from
        // text, to text). The first value is the other field's date, used as a limit, and the
        // second is the clicked field's own value, used to open the picker.
        val onDateClickListener = View.OnClickListener {
            val dateTime = when (it.id) {
                etFromDate?.id -> {
                    Pair(getText(etToDate), getText(etFromDate))
                }
                etToDate?.id -> {
                    Pair(getText(etFromDate), getText(etToDate))
                }
                else -> "" to ""
            }

            val defaultDate = dateTime.first
            val currentVal = Utils.convertStrToDate(dateTime.second)

            val calendar = Calendar.getInstance()
            // When the clicked field has no parseable date, the picker opens on today.
            calendar.time = currentVal ?: calendar.time

            // DatePicker months are zero-based, so month + 1 is written, with day and month padded
            // to two digits; day 5 with month index 2 becomes 05-03 followed by the year.
            val dialog = DatePickerDialog(requireContext(), object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                    (it as EditText).setText(
                        "${if (dayOfMonth < 10) "0$dayOfMonth" else "$dayOfMonth"}-${if (month < 9) "0${month + 1}-${year}" else "${month + 1}-${year}"}"
                    )

                    validateFields()
                }
            },calendar.get(Calendar.YEAR) , calendar.get(Calendar.MONTH),  calendar.get(Calendar.DAY_OF_MONTH)
            )

            // The from picker cannot go past the chosen to date and the to picker cannot go before
            // the chosen from date, which keeps from no later than to.
            if (defaultDate.isNotEmpty()) {
                when (it.id) {
                    etFromDate?.id -> {
                        dialog.datePicker.maxDate = Utils.convertStrToDate(  defaultDate).time
                    }
                    etToDate?.id -> {
                        dialog.datePicker.minDate = Utils.convertStrToDate(  defaultDate).time
                    }
                }
            }
            dialog.show()
        }

        etFromDate?.setOnClickListener(onDateClickListener)
        etToDate?.setOnClickListener(onDateClickListener)

        // Opens an RGB colour picker that starts from the field's hex value, or from colorPrimary
        // when the field is empty. A pick sets the circle's fill and stroke to the same colour and
        // writes its hex form back into the field.
        etColor?.setOnClickListener {
            val initialColor =
                if (!TextUtils.isEmpty(etColor?.text)) convertHexToInt(etColor?.text?.toString() ?: "") else resources.getColor(
                    R.color.colorPrimary, context?.theme
                )

            ChromaDialog.Builder()
                .initialColor(initialColor).colorMode(ColorMode.RGB)
                .onColorSelected(object : ColorSelectListener{
                    override fun onColorSelected(color: Int) {
                        val hexColor = convertIntColorToHex(color)
                        currentCircle?.fillColor = color
                        currentCircle?.strokeColor = color
                        etColor?.setText(hexColor)
                        validateFields()
                    }
                })
                .create()
                .show(childFragmentManager, "select-color")
        }

        // Sets Save's starting state from whatever the inflated fields already contain.
        validateFields()

        return AlertDialog.Builder(requireContext(), R.style.dialogFullScreen)
            .setIcon(R.drawable.ic_launcher)
            .setView(viewDialog)
            .create()
    }

    /**
     * The window is sized to match its parent here, once the dialog exists, so the map takes the
     * whole screen.
     */
    override fun onStart() {
        super.onStart()
        // set dialog to full screen
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * zoneCenter comes from saved state first, so the point chosen before recreation is kept. It
     * then falls back to the argument Location, then to 0,0. MapView.onCreate must run before
     * getMapAsync. An existing loader is reconnected with initLoader so its result still reaches
     * this fragment, and the spinner is shown if that loader is still started.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val initLoc = arguments?.getParcelable<Location>(BUNDLE_COORDINATE)
        zoneCenter =
            savedInstanceState?.getParcelable(BUNDLE_COORDINATE_SAVE) ?: LatLng(
                initLoc?.latitude ?: 0.0,
                initLoc?.longitude ?: 0.0
            )
        vMapPosition?.onCreate(savedInstanceState)
        vMapPosition?.getMapAsync(this)

        val loaderManager = LoaderManager.getInstance(this)
        val loader = loaderManager.getLoader<DataServerResponse<Boolean>>(
            LOADER_CREATE_CIRCLE)
        if (loader != null) {
            if (loader.isStarted) {
                onDataLoading(loader)
            }
            loaderManager.initLoader(LOADER_CREATE_CIRCLE, null, this)
        }
    }

    /**
     * The watchers are attached only while resumed, so text restored before resume does not resize
     * the circle or move the camera.
     */
    override fun onResume() {
        super.onResume()
        vMapPosition?.onResume()
        etRadius?.addTextChangedListener(etRadiusTw)
        etZoneTitle?.addTextChangedListener(etNameTw)
    }

    override fun onPause() {
        vMapPosition?.onPause()
        etRadius?.removeTextChangedListener(etRadiusTw)
        etZoneTitle?.removeTextChangedListener(etNameTw)
        super.onPause()
    }


    override fun onStop() {
        vMapPosition?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        vMapPosition?.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        vMapPosition?.onLowMemory()
        super.onLowMemory()
    }

    /**
     * Besides the map state, the current zoneCenter is saved so that onActivityCreated can restore
     * it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        vMapPosition?.onSaveInstanceState(outState)
        vMapPosition?.onStop()

        outState.putParcelable(BUNDLE_COORDINATE_SAVE, zoneCenter)
    }

    /**
     * Uses the radius already in the field if there is one, otherwise 50 metres. Writing it back
     * into the field keeps the text and the circle in step, and the final calculateBounds call
     * frames the new circle.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        googleMap?.setOnCameraMoveListener(this)
        currentMap = googleMap
        currentMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE

        zoneCenter?.let {
            val markerOptions = MarkerOptions().draggable(true)
                .position(LatLng(it.latitude, it.longitude))

            val initRadius = 50
            val textRadius = etRadius?.text?.toString()
            val radiusDraw = if (textRadius?.isNotEmpty() == true) {
                textRadius.toInt()
            } else {
                initRadius
            }

            currentMarker = currentMap?.addMarker(markerOptions)
            currentCircle = currentMap?.addCircle(
                CircleOptions()
                    .center(LatLng(it.latitude, it.longitude))
                    .radius(radiusDraw.toDouble())
            )
            etRadius?.setText("$radiusDraw")
            currentCircle?.let { calculateBounds(it.radius.toInt()) }
        }
    }

    /**
     * Takes the map position under the middle of the MapView, such as pixel (540, 960) on a 1080
     * by 1920 view. The marker, the circle and zoneCenter all move to it, so the zone follows the
     * screen centre while panning.
     */
    override fun onCameraMove() {
        val newCenter = currentMap?.projection?.fromScreenLocation(
            Point(
                vMapPosition?.width?.div(
                    2
                ) ?: 0, vMapPosition?.height?.div(2) ?: 0
            )
        )

        zoneCenter = newCenter

        currentCircle?.center = newCenter
        currentMarker?.position = newCenter
    }


    /**
     * Pans without changing zoom; like the overload below, it does nothing until the map is ready.
     */
    private fun focusCamera(latLng: LatLng) {
        focusCamera(CameraUpdateFactory.newLatLng(latLng))
    }

    private fun focusCamera(cameraUpdate: CameraUpdate) {
        currentMap?.animateCamera(cameraUpdate)
    }


    /**
     * Masking with 0xFFFFFF drops the alpha byte, so 0xFF336699 becomes #336699.
     */
    internal fun convertIntColorToHex(color: Int): String {
        return String.format("#%06X", 0xFFFFFF and color)
    }

    /**
     * Accepts the #RRGGBB form that convertIntColorToHex writes.
     */
    internal fun convertHexToInt(color: String): Int {
        return Color.parseColor(color)
    }

    /**
     * BUNDLE_COORDINATE is the argument key for the starting Location, BUNDLE_COORDINATE_SAVE the
     * state key for the chosen centre, and LOADER_CREATE_CIRCLE the single loader id used for both
     * the lookup and the restart.
     */
    companion object {
        const val BUNDLE_COORDINATE: String = "BUNDLE_COORDINATE"
        const val BUNDLE_COORDINATE_SAVE: String = "BUNDLE_COORDINATE_SAVE"
        private const val LOADER_CREATE_CIRCLE = 1
    }
}
