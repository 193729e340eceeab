/*
 * Shows the user's chat list and hands loading, paging, search, the flag filter and the archived
 * toggle to MessagingMainViewModel. onCreate builds the views and, if the launching intent carries
 * a chat id, opens that chat straight away. onResume restores state that onPause stored in this
 * activity's own intent, observes the chats and registers a network callback. onPause saves that
 * state and unregisters the callback, so the two must stay paired. Losing the network shows a
 * dialog that onAvailable later dismisses, and results with RELATED_SHAPE_RESULT are passed back
 * to whoever started this screen.
 */
package com.veltevex.messaging.presentation.MainActivity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.BaseActivity.BaseActivity
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.BaseActivity.viewModelFactory.ViewModelFactory
import com.veltevex.messaging.presentation.ChatActivity.ChatActivity
import com.veltevex.messaging.presentation.ComposeActivity.ComposeActivity
import com.veltevex.messaging.presentation.MainActivity.ChatList.ChatListAdapter
import com.veltevex.messaging.presentation.MainActivity.ChatList.OnChatListItemPress
import com.veltevex.messaging.presentation.TaskRelatedObjectsActivity.RELATED_SHAPE_RESULT
import com.veltevex.messaging.presentation.enitites.ChatListItem
import com.veltevex.messaging.presentation.enitites.MainActivityState
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Intent extra key for a chat id, shared with other screens in this module.
 */
internal const val CHAT_ID = "chat_id"

class  MessagingMainActivity : BaseActivity(), OnChatListItemPress {

    /**
     * The adapter gets this activity as its OnChatListItemPress, so taps on a row come back to
     * onChatItemPress.
     */
    private val listAdapter = ChatListAdapter(this)
    /**
     * The model is created lazily by ViewModelFactory, and viewModels scopes it to this activity.
     */
    private val model: MessagingMainViewModel by viewModels { ViewModelFactory() }
    /**
     * Tells toggleSearch whether the search field is open, and so which way to switch.
     */
    private var searchShown = false
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Holds the current "Connection Lost" dialog, so a later loss or onAvailable can dismiss it.
     */
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging_main)
        initViewModel()
        initMessagesList()

        findViewById<FloatingActionButton>(R.id.compose_fab).setOnClickListener { onComposePress() }

        // The id is forwarded to ChatActivity with -1 as the fallback. It is then removed, so
        // later reads of this intent no longer find it.
        intent.takeIf { it.hasExtra(CHAT_ID) }?.run {
            startActivity(Intent(this@MessagingMainActivity, ChatActivity::class.java).apply {
                putExtra(CHAT_ID, this@run.getIntExtra(CHAT_ID,-1))
            })
            removeExtra(CHAT_ID)
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first resume there is no "MAIN_STATE" extra, so null is passed. After a pause,
        // the state written in onPause is read back.
        model.initSavedState(intent?.getSerializableExtra("MAIN_STATE") as MainActivityState?)
        model.getChats().observe(this) {
            listAdapter.updateData(it)
        }
        // Registered on every resume. onPause undoes it, so a callback is never left registered
        // twice.
        initNetworkListener()
    }

    override fun onPause() {
        super.onPause()

        intent?.putExtra("MAIN_STATE", model.getDataToSave())
        // connectivityManager is set only in initNetworkListener, which runs in onResume before
        // any onPause.
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Sends the whole list item under "CHAT", not just a chat id as the CHAT_ID path in onCreate
     * does.
     */
    override fun onChatItemPress(item: ChatListItem) {
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("CHAT", item)
        startActivity(intent)
    }

    /**
     * Composing is allowed only with a live connection. Offline, the user gets a toast instead.
     */
    private fun onComposePress() {
        if (isNetworkConnected()) {
            val intent = Intent(this, ComposeActivity::class.java)
            startActivity(intent)
        } else {
            Toast.makeText(this, "Please connect to internet", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.messaging_main_menu, menu)
        return true
    }

    /**
     * Home acts as back only in the normal view. In the archived view it first toggles back and
     * retitles, fetching the menu item from the toolbar because none was passed in. Every item
     * returns true, so unmatched items are consumed too.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.archived -> {
                model.toggleArchived()
                changeTitle(item)
            }
            android.R.id.home -> {
                if (!model.isArchived()) {
                    onBackPressed()
                } else {
                    model.toggleArchived()
                    findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.archived)?.let {
                        changeTitle(it)
                    }
                }
            }
        }
        return true

    }

    /**
     * Reads archivedFilterEnabled after the toggle. In the archived view the heading reads
     * "Archived" and the menu item offers "All Chats", and the reverse in the normal view.
     */
    private fun changeTitle(item: MenuItem) {
        if (model.archivedFilterEnabled) {
            findViewById<TextView>(R.id.messaging_title).text = "Archived"
            item.title = "All Chats"
        } else {
            findViewById<TextView>(R.id.messaging_title).text = "Messages"
            item.title = "Archived"
        }
    }

    override fun showLoading() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * Stops the swipe-to-refresh spinner as well, so one call ends both a pull refresh and an
     * initial load.
     */
    override fun hideLoading() {
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    private fun initMessagesList() {
        with(findViewById<RecyclerView>(R.id.chat_list)) {
            adapter = listAdapter
            layoutManager = LinearLayoutManager(this@MessagingMainActivity)
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            fetchChats()
        }
        // canScrollVertically(1) checks downward scrolling. Once the list is at its bottom, every
        // scroll-state change (for example dragging, then settling) asks for the next page, so
        // fetchNextPage can be called more than once in a row.
        findViewById<RecyclerView>(R.id.chat_list).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val canScrollDown = recyclerView.canScrollVertically(1)
                if (!canScrollDown) {
                    model.fetchNextPage()
                }
            }
        })
        findViewById<RecyclerView>(R.id.chat_list).scrollBarStyle
    }

    /**
     * A pull refresh reaches the model only when isNetworkConnected reports a connection.
     */
    private fun fetchChats() {
        if (isNetworkConnected()) {
            model.fetchChats()
        } else {
            Toast.makeText(this, "Please connect to internet", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Gives BaseActivity this screen's model as its BaseActivityViewModel.
     */
    override fun getViewModel(): BaseActivityViewModel = model

    override fun fetchData() {}

    override fun initToolbar() {
        // The toolbar becomes the action bar before the base class setup runs.
        setSupportActionBar(findViewById(R.id.toolbar))
        super.initToolbar()

        findViewById<ImageView>(R.id.toolbar_filter_is_flagged).setOnClickListener { toggleFilter() }
        findViewById<ImageView>(R.id.toolbar_search_ic).setOnClickListener { toggleSearch() }
        initSearch()
    }

    private fun initSearch() {
        findViewById<EditText>(R.id.search_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Sends every change of the search text to the model, including the empty text
            // produced when toggleSearch clears the field.
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                model.onSearchChange(text.toString())
            }
        })
    }

    /**
     * Opening hides the title, focuses the input and forces the keyboard up. Closing clears the
     * text, which fires onSearchChange(""), and then hides the keyboard and calls resetSearch.
     */
    private fun toggleSearch() {
        val imm =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (!searchShown) {
            findViewById<TextView>(R.id.messaging_title).visibility = View.GONE
            findViewById<EditText>(R.id.search_input).visibility = View.VISIBLE
            findViewById<EditText>(R.id.search_input).requestFocus()
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
            searchShown = true
        } else {
            findViewById<TextView>(R.id.messaging_title).visibility = View.VISIBLE
            findViewById<EditText>(R.id.search_input).visibility = View.GONE
            findViewById<EditText>(R.id.search_input).clearFocus()
            findViewById<EditText>(R.id.search_input).text.clear()
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)
            model.resetSearch()
            searchShown = false
        }
    }

    /**
     * The model receives the icon view itself, so it can change the icon along with the filter.
     */
    private fun toggleFilter() {
        val imageView = findViewById<ImageView>(R.id.toolbar_filter_is_flagged)
        model.toggleFilter(imageView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pass a chosen shape on to the caller and close this screen
        if (resultCode == RELATED_SHAPE_RESULT) {
            setResult(resultCode, data)
            finish()
        }
    }

    /**
     * From API 24 (N) it follows the default network. Below that, it listens for any network that
     * offers internet. Runs on each resume, after the previous registration was removed in
     * onPause.
     */
    private fun initNetworkListener() {
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } else {
            val builder = NetworkRequest.Builder()
            connectivityManager?.registerNetworkCallback(
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                networkCallback
            )
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Dismisses whichever loss dialog is current, if one exists.
        override fun onAvailable(network: Network) {
            alertDialog?.dismiss()
        }

        override fun onLost(network: Network) {
            // Shown on the main thread, and an earlier dialog is dismissed first, so onAvailable
            // dismisses the only one.
            runOnUiThread {
                alertDialog?.dismiss()
                alertDialog =
                    AlertDialog.Builder(this@MessagingMainActivity).setTitle("Connection Lost")
                        .setMessage("Please connect to internet to use messaging").show()
            }
        }
    }
}
