/*
 * Keeps one list of tracker rows keyed by Bluetooth address and draws each row as a name, a status
 * and the disconnect control. Callers push changes through addItem, removeIfStatusChanged and
 * updateItemStatus, and each of these finds its row by address. Because addItem replaces a row
 * whose address is already listed, that method never adds a second row for the same device.
 */
package com.veltevex.messaging.presentation.ConnectDevice.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.enitites.BluetoothDeviceWithStatus

/**
 * One list of trackers, one row per address; the disconnect control shows only when
 * onDisconnectClick is given (the bonded list).
 */
class DevicesListAdapter(
    private val onItemClick: (BluetoothDeviceWithStatus) -> Unit,
    private val onDisconnectClick: ((String) -> Unit)? = null
) : RecyclerView.Adapter<DevicesListAdapter.ViewHolder>() {

    /**
     * Rows keep the order in which their addresses were first added; a later addItem for the same
     * address keeps its position.
     */
    private val devices = mutableListOf<BluetoothDeviceWithStatus>()

    fun clearData() {
        devices.clear()
        notifyDataSetChanged()
    }

    // A device already listed is replaced, so its latest status and name show
    fun addItem(device: BluetoothDeviceWithStatus) {
        val index = indexOf(device.device.address)
        if (index < 0) devices.add(device) else devices[index] = device
        notifyDataSetChanged()
    }

    // Drops the device that moved to the other list
    fun removeIfStatusChanged(device: BluetoothDeviceWithStatus) {
        // removeAll returns true only when some row matched, so an unknown address causes no
        // redraw.
        if (devices.removeAll { it.device.address == device.device.address }) notifyDataSetChanged()
    }

    fun updateItemStatus(address: String, status: BluetoothDeviceWithStatus.Status) {
        val index = indexOf(address)
        if (index >= 0) {
            // Changes the stored object in place and redraws only that row; an unknown address is
            // ignored.
            devices[index].status = status
            notifyItemChanged(index)
        }
    }

    /**
     * Returns -1 when no row has the address, which both callers check.
     */
    private fun indexOf(address: String) = devices.indexOfFirst { it.device.address == address }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.name.text = device.decodedName
        holder.status.text = device.status.name
        // Each listener captures the device bound at this moment, so a recycled row reports the
        // item it currently shows.
        holder.itemView.setOnClickListener { onItemClick(device) }
        holder.disconnect.isVisible = onDisconnectClick != null
        holder.disconnect.setOnClickListener { onDisconnectClick?.invoke(device.device.address) }
    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val name: TextView = item.findViewById(R.id.tv_device_name)
        val status: TextView = item.findViewById(R.id.tv_device_status)
        val disconnect: Button = item.findViewById(R.id.btn_disconnect)
    }
}
