/*
 * Shows BluetoothDevice items as rows in a picker list, with each row's text1 view showing the
 * device name and reporting a tap through onItemSelected. updateData replaces the whole list, so
 * callers pass the full current device set each time.
 */
package io.enode.link.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import io.enode.link.model.BluetoothDevice

internal class BluetoothDeviceAdapter(
    context: Context,
    private val layoutResource: Int,
    private val onItemSelected: (BluetoothDevice?) -> Unit
) :
    ArrayAdapter<BluetoothDevice>(context, layoutResource, ArrayList()) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The recycled row is reused when given; the layout is inflated only for new rows, and
        // attaching is left to the list.
        var view = convertView
        if (view == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(layoutResource, parent, false)
        }
        val item = getItem(position)

        view!!.findViewById<TextView>(android.R.id.text1).apply {
            // A null item and a null name both fall back to the placeholder label, and a tap still
            // passes the possibly null item.
            text = item?.name ?: "Unknown Device"
            setOnClickListener {
                onItemSelected.invoke(item)
            }
        }
        return view
    }

    fun updateData(newDevices: Set<BluetoothDevice?>) {
        clear()
        addAll(newDevices)
        notifyDataSetChanged()
    }
}
