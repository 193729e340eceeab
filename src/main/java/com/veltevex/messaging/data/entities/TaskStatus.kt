/*
 * Maps the numeric task status codes 1 to 8 to a display string resource and an icon resource.
 */
package com.veltevex.messaging.data.entities

import com.veltevex.messaging.R

/**
 * id is the numeric code, and nameRes and mipmapRes are Android resource ids from R.
 */
enum class TaskStatus(val id: Int, val nameRes: Int, val mipmapRes: Int) {

    STATUS_PLANNED(1, R.string.status_planned,R.mipmap.planned_status),
    STATUS_ASSIGNED(2, R.string.status_assigned,R.mipmap.status_assigned),
    STATUS_ACCEPTED(3, R.string.status_accepted,R.mipmap.accepted_status),
    STATUS_IN_PROGRESS(4, R.string.status_in_progress,R.mipmap.progress_status),
    STATUS_PAUSED(5, R.string.status_paused,R.mipmap.paused_status),
    STATUS_COMPLETED(6, R.string.status_completed,R.mipmap.done_status),
    STATUS_FAILED(7, R.string.status_failed,R.mipmap.failed_status),
    /**
     * This status uses the same done icon as STATUS_COMPLETED, so only nameRes tells the two
     * apart.
     */
    STATUS_COMPLETE_CONFIRMED(8, R.string.status_complete_confirmed,R.mipmap.done_status)


    ;

    companion object {

        /**
         * Returns the constant whose id matches, so 4 gives STATUS_IN_PROGRESS; any code outside 1
         * to 8, such as 0 or 9, gives null, and callers must handle that case.
         */
        fun getStatusById(id: Int): TaskStatus? {
            return when (id) {
                STATUS_PLANNED.id -> STATUS_PLANNED
                STATUS_ASSIGNED.id -> STATUS_ASSIGNED
                STATUS_ACCEPTED.id -> STATUS_ACCEPTED
                STATUS_IN_PROGRESS.id -> STATUS_IN_PROGRESS
                STATUS_PAUSED.id -> STATUS_PAUSED
                STATUS_COMPLETED.id -> STATUS_COMPLETED
                STATUS_FAILED.id -> STATUS_FAILED
                STATUS_COMPLETE_CONFIRMED.id -> STATUS_COMPLETE_CONFIRMED
                else -> null
            }
        }
    }
}
