/*
 * Exercises the messaging repositories end to end against the test server, after a login through
 * ServerManager's repository has stored a token. Chat and task repositories are built fresh in
 * each test from ServiceFactory services and the token MessagingApp reads back, so logIn must come
 * first. Custom alerts and trackers use MessagingApp's shared repositories. Results that arrive
 * later on the main looper are polled with waitFor, and the last test shows a 401 leaving
 * createChat as an HttpException.
 */
package com.veltevex.messaging

import android.location.Location
import com.veltevex.AppTestBase
import com.veltevex.GeofenceApplication
import com.veltevex.Recorder
import com.veltevex.messaging.data.api.base.ServiceFactory
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.data.entities.ChatSearch
import com.veltevex.messaging.data.repository.ChatRepository
import com.veltevex.messaging.data.repository.TasksRepository
import com.veltevex.messaging.presentation.enitites.ChatCreate
import com.veltevex.model.AuthenticateModel
import com.veltevex.repository.model.TokenModel
import com.veltevex.server.ServerManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import retrofit2.HttpException
import java.io.File

/**
 * The messaging repositories as MessagingApp and ViewModelFactory build them, against the
 * stand-in server.
 */
class MessagingDataTest : AppTestBase() {

    /**
     * Authenticates for project 1, with the Recorder only collecting the callback. chats(),
     * tasks() and MessagingApp's repositories all depend on the token this stores.
     */
    private fun logIn() {
        val auth = AuthenticateModel().apply {
            mEmail = "worker@example.com"
            mPassword = "field-pass-1"
            projectId = 1
        }
        ServerManager.getInstance(GeofenceApplication.getContext()).repository.authenticateUser(auth, Recorder<TokenModel>())
    }

    /**
     * Reads the stored token at each call, so a token changed after logIn, as in the
     * expired-session test, is the one the new repository uses.
     */
    private fun chats() = ChatRepository(ServiceFactory().buildChatService(), MessagingApp.retrieveTokenFromStorage())

    private fun tasks() = TasksRepository(ServiceFactory().buildTasksService(), MessagingApp.retrieveTokenFromStorage())

    /**
     * Calls get up to 400 times, 25 ms apart, so about 10 s, and idles the main looper between
     * tries so posted results can land. The first non-null value is returned at once; null after
     * the last try is left to the caller's assertions.
     */
    private fun <T> waitFor(get: () -> T?): T? {
        for (i in 0 until 400) {
            get()?.let { return it }
            Thread.sleep(25)
            ShadowLooper.idleMainLooper()
        }
        return null
    }

    @Test
    fun aChatWithAnAttachmentIsCreatedListedSearchedAndAnswered() = runBlocking {
        logIn()
        val repository = chats()
        val users = repository.fetchAvailableUsersList()
        val lead = users.first { it.name == "Alex Lead" }
        val file = File(GeofenceApplication.getContext().cacheDir, "photo.txt").apply { writeText("barrier photo") }
        for (subject in listOf("Barrier damaged", "Crane schedule", "Lunch break")) {
            val chat = ChatCreate(subject, 1, "About $subject", "Alex Lead", "", "", "", false, 51.5, -0.129)
            // Only the first subject carries the file, so exactly one attachment upload is
            // expected below.
            val sent = repository.createChat(chat, listOf(lead), emptyList(), emptyList(), if (subject == "Barrier damaged") listOf(file) else null)
            assertTrue(sent.second, sent.first)
        }
        assertEquals(1, server.received("POST api/Attachment").size)

        // With an empty text and a page size of 2, two of the three chats come back while total
        // still counts all three.
        val page = repository.fetchChatList(ChatSearch("", 0, 2, null, false))!!
        assertEquals(3, page.total)
        assertEquals(2, page.list.size)
        // Lower-case "crane" finding "Crane schedule" shows the search ignores case.
        val found = repository.fetchChatList(ChatSearch("crane", 0, 10, null, false))!!
        assertEquals(listOf("Crane schedule"), found.list.map { it.subject })

        val chatId = found.list[0].id
        val location = Location("gps").apply { latitude = 51.5005; longitude = -0.1290 }
        // The no-op observer keeps the returned LiveData observed while waitFor polls its value.
        // That value is a pair whose first part is the success flag.
        val sending = repository.sendMessage("On my way", location, chatId, null).apply { observeForever { } }
        val result = waitFor { sending.value }
        assertEquals(true, result?.first)
        val messages = repository.fetchChatMessages(chatId)
        assertEquals(listOf("About Crane schedule", "On my way"), messages.map { it.text })
        assertEquals(51.5005, messages[1].lat, 1e-6)
    }

    @Test
    fun aTaskStatusChangeAndItsNotesAreKept() = runBlocking {
        logIn()
        val repository = tasks()
        val ids = repository.fetchTasks().map { it.id }
        assertTrue(ids.contains(101))
        assertEquals(listOf(102), repository.searchTasks("signage").map { it.id })

        repository.changeTaskStatus(101, 4, null)
        assertEquals(4, repository.getTaskDetails(101)!!.status)

        // Counting before posting lets the final check prove that post and delete cancel out. The
        // new note is taken to be the last one listed.
        val before = repository.getTaskNotes(101).size
        repository.postTaskNote("Barrier fixed", 101)
        val note = repository.getTaskNotes(101).last()
        assertEquals("Barrier fixed", note.text)
        repository.editNote("Barrier fixed and checked", note.id)
        assertEquals("Barrier fixed and checked", repository.getTaskNotes(101).last().text)
        repository.deleteNote(note.id)
        assertEquals(before, repository.getTaskNotes(101).size)
    }

    @Test
    fun customAlertsAreSyncedIntoRoomAndFoundByOption() {
        logIn()
        MessagingApp.customAlertsRepository.syncCustomAlerts()
        // The sync is awaited by polling, with each try running a blocking lookup until "RED" is
        // found. An option with no alert gives null, as the next check shows.
        val red = waitFor { runBlocking { MessagingApp.customAlertsRepository.getCustomAlert("RED") } }
        assertNotNull(red)
        assertEquals(1, red!!.id)
        assertNull(runBlocking { MessagingApp.customAlertsRepository.getCustomAlert("PURPLE") })
    }

    @Test
    fun decodedTrackersAreCachedInRoom() = runBlocking {
        logIn()
        val repository = MessagingApp.bluetoothTrackerRepository
        // Identifiers and addresses are paired by position, and the serials come back in the same
        // order.
        val decoded = repository.getDecodedDevices(listOf("LB-7F3A9C01D2E4", "LB-7F3A9C01D2F0"), listOf("AA:BB:CC:00:00:01", "AA:BB:CC:00:00:02"))
        assertEquals(listOf("TRK-100231", "TRK-200117"), decoded.map { it.serial })
        // With the server stopped, the lookup below can only be answered from what
        // getDecodedDevices stored.
        server.stop()
        val cached = repository.getDecodedDevice("TRK-100231")!!
        assertEquals("AA:BB:CC:00:00:01", cached.address)
        assertEquals("Tracker Alpha", cached.name)
    }

    @Test
    fun anExpiredSessionReachesTheCallerAsUnauthorised() = runBlocking<Unit> {
        logIn()
        // Overwrites the token logIn stored, so the repository chats() builds next sends it and
        // gets a 401.
        GeofenceApplication.getContext().getSharedPreferences("AuthPref", 0).edit().putString("TOKEN", "expired").commit()
        try {
            chats().createChat(ChatCreate("s", 1, "m", "Alex Lead", "", "", "", false, 0.0, 0.0), listOf(BaseIdName(2, "Alex Lead")), emptyList(), emptyList(), null)
            // fail throws an AssertionError, which the HttpException catch doesn't take, so a call
            // that succeeds fails the test.
            fail("a 401 must reach the caller")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
        }
    }
}
