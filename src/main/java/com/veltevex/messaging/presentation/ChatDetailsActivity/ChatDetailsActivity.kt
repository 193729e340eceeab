/*
 * Shows three optional lists, users, shapes and tasks, read from the USERS, SHAPES and TASKS
 * intent extras. Each list goes into its own RecyclerView with a vertical LinearLayoutManager.
 * When an extra is missing, its list gets no adapter and shows nothing. Tapping a shape sends its
 * id back to the caller and closes the screen. Tapping a user or a task does nothing.
 */
package com.veltevex.messaging.presentation.ChatDetailsActivity

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.BaseActivity.BaseActivity
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.TaskRelatedObjectsActivity.EXTRA_SHAPE
import com.veltevex.messaging.presentation.TaskRelatedObjectsActivity.RELATED_SHAPE_RESULT

class ChatDetailsActivity : BaseActivity() {

    /**
     * With null returned, BaseActivity gets no view model from this screen.
     */
    override fun getViewModel(): BaseActivityViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_details)
        setSupportActionBar(findViewById(R.id.chat_details_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Every extra is read separately, so any one of the three can be absent without affecting
        // the others.
        intent?.let { intent ->
            val users = intent.extras?.get("USERS") as ArrayList<String>?
            val shapes =
                intent.extras?.get("SHAPES") as ArrayList<Pair<Int, String>>?
            val tasks = intent.extras?.get("TASKS") as ArrayList<String>?
            users?.let {
                // The list of strings uses the secondary constructor, so each user row gets id 0
                // and the default no-op click.
                findViewById<RecyclerView>(R.id.users_list).adapter =
                    DetailsListAdapter(it.toList())
                findViewById<RecyclerView>(R.id.users_list).layoutManager =
                    LinearLayoutManager(this)
            }
            shapes?.let {
                // Shapes keep their own Int ids, so the id of the tapped row is the one returned.
                findViewById<RecyclerView>(R.id.shapes_list).adapter =
                    DetailsListAdapter(it) { shapeId: Int ->
                        val returnIntent = Intent()
                        // The caller reads the tapped shape's id from the EXTRA_SHAPE extra; the
                        // result code is RELATED_SHAPE_RESULT, not RESULT_OK.
                        returnIntent.putExtra(EXTRA_SHAPE, shapeId)
                        setResult(RELATED_SHAPE_RESULT, returnIntent)
                        finish()
                    }
                findViewById<RecyclerView>(R.id.shapes_list).layoutManager =
                    LinearLayoutManager(this)
            }
            tasks?.let {
                findViewById<RecyclerView>(R.id.tasks_list).adapter =
                    DetailsListAdapter(it.toList())
                findViewById<RecyclerView>(R.id.tasks_list).layoutManager =
                    LinearLayoutManager(this)
            }
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves like back, which closes the screen without calling setResult, so
        // the caller sees the default canceled result.
        onBackPressed()
        return true
    }


}
