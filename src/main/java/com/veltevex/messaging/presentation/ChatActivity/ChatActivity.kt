/*
 * Shows one chat conversation and its composer. onCreate sets up the message list and the
 * attachment button, then initModel observes ChatActivityViewModel for details, messages, errors,
 * loading state and pending attachments, and each emission updates the matching views. Files
 * picked through FilePickerFragment come back in onActivityResult and go to the view model, whose
 * attachment list is then drawn as a removable strip. Sending disables the button and hands the
 * last known location to OnLastLocationSuccess. A network callback registered in onResume and
 * removed in onPause shows a dialog while the connection is lost, and the users, shapes and tasks
 * from the latest details load are passed to ChatDetailsActivity from the menu.
 */
package com.veltevex.messaging.presentation.ChatActivity

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.Attachment
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.presentation.BaseActivity.BaseActivity
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.BaseActivity.viewModelFactory.ViewModelFactory
import com.veltevex.messaging.presentation.ChatActivity.MessagesList.MessagesListAdapter
import com.veltevex.messaging.presentation.ChatActivity.MessagesList.OnMessageClickListener
import com.veltevex.messaging.presentation.ChatDetailsActivity.ChatDetailsActivity
import com.veltevex.messaging.presentation.ComposeActivity.CAPTURE_IMAGE_REQUEST
import com.veltevex.messaging.presentation.ComposeActivity.CHOOSE_DOCUMENT_REQUEST
import com.veltevex.messaging.presentation.ComposeActivity.CHOOSE_IMAGE_REQUEST
import com.veltevex.messaging.presentation.ComposeActivity.FilePickerFragment
import com.veltevex.messaging.presentation.TaskRelatedObjectsActivity.RELATED_SHAPE_RESULT
import com.veltevex.messaging.presentation.custom.extended.DropDownPickerFlowLayout
import com.veltevex.messaging.presentation.enitites.ChatDetails
import com.veltevex.messaging.utils.CachedDocumentsUtil
import com.veltevex.utils.NetworkUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import java.io.File

class ChatActivity : BaseActivity(), OnMessageClickListener {
    /**
     * Created on first access by ViewModelFactory from the launching intent.
     */
    internal val chatViewModel by viewModels<ChatActivityViewModel> { ViewModelFactory(intent) }
    /**
     * Internal, along with layoutManager, so ScrollToLastRunnable can read the item count and
     * scroll the list.
     */
    internal var messagesAdapter = MessagesListAdapter(this)
    internal var layoutManager = LinearLayoutManager(this)
    /**
     * These three lists hold copies of the latest successful details load and are read only when
     * the details menu item is chosen; until that load they are empty.
     */
    private val chatUsers = mutableListOf<BaseIdName>()
    private val chatShapes = mutableListOf<BaseIdName>()
    private val chatTasks = mutableListOf<BaseIdName>()
    /**
     * Holds only the dialog shown by the most recent onLost; onAvailable dismisses that one.
     */
    private var alertDialog: AlertDialog? = null
    private var connectivityManager: ConnectivityManager? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * The same instance is registered in onResume and unregistered in onPause, so it has to stay a
     * single object.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            alertDialog?.dismiss()
        }

        override fun onLost(network: Network) {
            alertDialog = AlertDialog.Builder(this@ChatActivity)
                .setTitle("Connection Lost")
                .setMessage("Please connect to internet to use messaging")
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        initMessagesList()
        // sendMessage reads this lateinit client, and the send button that calls it is only wired
        // up once a details load succeeds.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        findViewById<ImageButton>(R.id.new_message_add_attachment).setOnClickListener {
            openFilePicker()
        }
        initModel()
    }

    private fun openFilePicker() {
        val filePicker = FilePickerFragment()
        filePicker.show(supportFragmentManager, "FILE_PICKER_DIALOG")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultIntent)

        // RELATED_SHAPE_RESULT is forwarded to the caller and closes this screen; it is checked
        // before RESULT_OK, so it applies whatever the request code was.
        if (resultCode == RELATED_SHAPE_RESULT) {
            setResult(resultCode, resultIntent)
            finish()
        }

        // Cancelled or failed picks stop here and leave the attachments unchanged.
        if (resultCode != RESULT_OK) return

        // A captured image returns a direct file path; a chosen image or document returns a
        // content URI that CachedDocumentsUtil has to copy into a local path first.
        if (requestCode == CAPTURE_IMAGE_REQUEST) {
            // If the intent, its URI or the path is null, nothing is passed to the view model.
            resultIntent?.data?.path?.let { path ->
                chatViewModel.updateAttachments(arrayListOf(File(path)))
            }
        } else if (requestCode == CHOOSE_IMAGE_REQUEST || requestCode == CHOOSE_DOCUMENT_REQUEST) {
            resultIntent?.data?.apply {
                // When handleUri returns null, no attachment is added.
                CachedDocumentsUtil.handleUri(this@ChatActivity, this)?.let { path ->
                    chatViewModel.updateAttachments(arrayListOf(File(path)))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering on every resume and unregistering on every pause keeps one registration
        // active while the screen is visible.
        initNetworkListener()
    }

    override fun onPause() {
        super.onPause()
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    override fun onLocationClick(latitude: Double, longitude: Double) {
        // The coordinates become the map search query, e.g. latitude 52.1 and longitude 4.3 give
        // geo:0,0?q=52.1,4.3.
        val mapIntentUri: Uri = Uri.parse("geo:0,0?q=${latitude},${longitude}")
        val mapIntent = Intent(Intent.ACTION_VIEW, mapIntentUri)
        // Limits the intent to the Google Maps app rather than any handler of geo URIs.
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    }

    override fun onAttachmentClick(attachment: Attachment) {
        Toast.makeText(this, "Downloading ${attachment.name}", Toast.LENGTH_SHORT).show()

        // Saved under the public Downloads folder with the reduced name from downloadFileName; the
        // system notification stays visible while running and after completion.
        val downloadRequest = DownloadManager.Request(Uri.parse(attachment.url))
            .setMimeType("*/*")
            .setTitle(attachment.name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                downloadFileName(attachment.name)
            )

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The download id returned by enqueue is not kept, so the download is not tracked by this
        // screen.
        downloadManager.enqueue(downloadRequest)
    }

    /**
     * Keeps only the last path segment, so a name containing directories cannot place the file
     * outside Downloads; backslashes become slashes first so both count as separators. Example:
     * "x\\..\\report.pdf" becomes "x/../report.pdf", whose last segment is "report.pdf"; a bare
     * ".." becomes "__" and "." becomes "_".
     */
    private fun downloadFileName(name: String): String =
        File(name.replace('\\', '/')).name.let {
            if (it == "." || it == "..") it.replace('.', '_') else it
        }

    private fun initMessagesList() {
        findViewById<RecyclerView>(R.id.chat_messages_list).apply {
            adapter = messagesAdapter
            layoutManager = this@ChatActivity.layoutManager
            // Touching the list hides the keyboard and clears the input's focus; returning false
            // leaves the touch to the RecyclerView so scrolling still works.
            setOnTouchListener { view, _ ->
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                this@ChatActivity.findViewById<EditText>(R.id.new_message_input).clearFocus()
                false
            }
        }
    }

    private fun initModel() {
        chatViewModel.getChatDetails().observe(this, Observer {
            // Any state other than STATE_SUCCESS is treated as a connection problem and closes the
            // screen; a success with null data changes nothing.
            when (it.state) {
                "STATE_SUCCESS" -> it.data?.let { details ->
                    initView(details)
                    // Cleared before refilling so each successful emission replaces the lists
                    // instead of appending to them.
                    chatShapes.clear()
                    chatUsers.clear()
                    chatTasks.clear()
                    chatUsers.addAll(details.users)
                    chatShapes.addAll(details.shapes)
                    chatTasks.addAll(details.tasks)
                }
                else -> {
                    Toast.makeText(this, "Check your internet connection", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        })
        chatViewModel.getChatMessages().observe(this, Observer {
            messagesAdapter.updateData(it)
            // Jumps to the last message after every update so the newest one is in view.
            layoutManager.scrollToPosition(it.size - 1)
        })
        chatViewModel.listenForErrors().observe(this, Observer { error ->
            if (error) handleError()
        })
        chatViewModel.listenForLoading().observe(this, Observer { loading ->
            findViewById<ProgressBar>(R.id.progressBar).visibility = if (loading) View.VISIBLE else View.GONE
        })
        chatViewModel.getAttachments().observe(this, Observer {
            // A null list hides the strip, while any non-null list, even an empty one, shows it.
            it?.let { showAttachments(it) } ?: hideAttachments()
        })
    }

    private fun showAttachments(files: List<File>) {
        findViewById<DropDownPickerFlowLayout>(R.id.new_message_attachments).apply {
            visibility = View.VISIBLE
            // The adapter gets its own copy of the files, labels each by file name, and hands
            // removal to the view model instead of editing the list itself.
            adapter =
                Adapter(files.toList(), removableItems = true, mapItem = { file -> file.name }, onItemRemoveClick = { file ->
                    chatViewModel.removeAttachment(file)
                })

        }
    }

    private fun hideAttachments() {
        findViewById<DropDownPickerFlowLayout>(R.id.new_message_attachments).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.message_input_container).invalidate()
    }

    private fun updateFlag(flagged: Boolean) {
        if (flagged) {
            findViewById<ImageView>(R.id.toolbar_flag_chat).setImageResource(R.mipmap.flag_ic_enabled)
        } else {
            findViewById<ImageView>(R.id.toolbar_flag_chat).setImageResource(R.mipmap.flag_ic)
        }
    }

    private fun handleError() {
        Toast.makeText(this, "An Error occurred, please try again later", Toast.LENGTH_SHORT)
            .show()
        // Resets the error flag so the observer does not keep a stale true value.
        chatViewModel.clearError()
    }

    private fun initView(chatDetails: ChatDetails) {
        findViewById<TextView>(R.id.chat_subject).text = chatDetails.subject
        findViewById<TextView>(R.id.chat_from_username).text = chatDetails.from
        findViewById<TextView>(R.id.chat_to_username).text = chatDetails.to
        findViewById<ImageButton>(R.id.ic_message_send).setOnClickListener {
            sendMessage()
        }
        findViewById<EditText>(R.id.new_message_input).onFocusChangeListener = NewMessageFocusListener(this)
        updateFlag(chatDetails.flagged)
        // Compared with true, so a null archived value shows as not archived.
        findViewById<ImageView>(R.id.toolbar_archive).apply { isActivated = chatDetails.archived == true }
    }

    private fun sendMessage() {
        // Disabled first so a second tap cannot send again while the location lookup is pending.
        findViewById<ImageButton>(R.id.ic_message_send).isEnabled = false
        // OnLastLocationSuccess re-enables the send button once the message is sent; without a
        // connection, or when the location can't be read, it is enabled again at once.
        if (NetworkUtils.hasConnection(this) == true) {
            fusedLocationClient.lastLocation
                .addOnSuccessListener(OnLastLocationSuccess(this))
                .addOnFailureListener { findViewById<ImageButton>(R.id.ic_message_send).isEnabled = true }
        } else {
            Toast.makeText(
                this,
                "Message has not been sent. Please check your internet connection",
                Toast.LENGTH_LONG
            ).show()
            findViewById<ImageButton>(R.id.ic_message_send).isEnabled = true
        }
    }

    override fun initToolbar() {
        setSupportActionBar(findViewById(R.id.chat_toolbar))
        super.initToolbar()
        findViewById<ImageView>(R.id.toolbar_flag_chat).apply {
            setOnClickListener { chatViewModel.flagChat() }
        }
        findViewById<ImageView>(R.id.toolbar_archive).apply {
            setOnClickListener { chatViewModel.archiveChat() }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chat_details_menu, menu)
        return true
    }

    /**
     * Returns true for every item, including ones not matched below, so the menu event is always
     * consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = true.also {
        when (item.itemId) {
            R.id.details -> startActivity(Intent(this, ChatDetailsActivity::class.java).apply {
                // USERS and TASKS carry names only, while SHAPES carries id and name pairs as a
                // serializable ArrayList of Pair.
                putExtra("USERS", ArrayList<String>().apply {
                    addAll(chatUsers.map { it.name })
                })
                putExtra("SHAPES", ArrayList(chatShapes.map { Pair(it.id, it.name) }))
                putExtra("TASKS", ArrayList<String>().apply {
                    addAll(chatTasks.map { it.name })
                })
            })
            android.R.id.home -> finish()
        }
    }

    internal fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window of the focused view; with no focused view the token passed is null.
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    private fun initNetworkListener() {
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 24 the callback follows the default network; older versions watch every network
        // with internet capability, so onLost fires when any one of them drops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } else {
            val builder = NetworkRequest.Builder()
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            connectivityManager?.registerNetworkCallback(builder.build(), networkCallback)
        }
    }

    /**
     * Gives BaseActivity the same chat view model instance this screen observes.
     */
    override fun getViewModel(): BaseActivityViewModel = chatViewModel
}
