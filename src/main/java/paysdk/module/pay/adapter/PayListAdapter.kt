/*
 * Binds PayListBean entries to rows whose layout and name view are looked up by name through
 * ProxyUtils, and forwards a row click with its position and pay_type to clickListener. payList
 * and clickListener are plain properties with no setter logic, so a caller that changes the list
 * must notify the adapter itself.
 */
package paysdk.module.pay.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galravex.lib.util.ProxyUtils
import com.galravex.pay.bean.PayListBean

/** The cashier's grid of pay ways (layout xqhy_item_pay_way); a click reports the way's type. */
class PayListAdapter(private val context: Context) : RecyclerView.Adapter<PayListAdapter.ViewHolder>() {

    interface OnPayWayClickListener {
        fun onClick(pos: Int, payType: Int)
    }

    var clickListener: OnPayWayClickListener? = null
    var payList: ArrayList<PayListBean>? = null

    class ViewHolder(view: View, val name: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(ProxyUtils.getLayout(context, "xqhy_item_pay_way"), parent, false)
        /**
         * The name view is found once per holder here instead of on each bind.
         */
        return ViewHolder(view, view.findViewById<TextView>(ProxyUtils.getControl(context, "tv_pay_way_name")))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null list leaves the row unbound.
        val bean = payList?.get(position) ?: return
        holder.name.text = bean.name
        holder.itemView.setOnClickListener {
            // The position is read when clicked, so it follows moved rows, and can be -1
            // (NO_POSITION) once the row is gone; pay_type comes from the bean captured at bind.
            clickListener?.onClick(holder.bindingAdapterPosition, bean.pay_type)
        }
    }

    override fun getItemCount(): Int = payList?.size ?: 0
}
