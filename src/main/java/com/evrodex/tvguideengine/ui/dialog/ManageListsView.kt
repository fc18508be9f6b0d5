/*
 * A ConstraintLayout that inflates the manage-lists layout and shows the user's lists in a
 * vertical RecyclerView, with a built-in "All Channels" entry always placed first. Callers push
 * data through updateData, which forwards it to the inner adapter. The adapter keeps its rows as
 * Any, so they can hold DBList entries or a string marker, and picks the row holder by runtime
 * type. Each row's Apply button passes its list to the onItemClick callback. The overflow menu
 * opens the list editor or removes the list through ListDBRepository, calling onRequireRefresh
 * when the removed list was the applied one. Both callbacks are read at click time, so they can be
 * set at any point before the user taps.
 */
package com.evrodex.tvguideengine.ui.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.customlists.ListDBRepository
import com.evrodex.tvguideengine.data.dbmodel.DBList
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.ui.customlists.ListActivity

class ManageListsView @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyle: Int = 0
):ConstraintLayout(context, attrs, defStyle){
    /**
     * Receives the list whose Apply button was tapped; while it is null, taps do nothing.
     */
    private var onItemClick : ( (DBList) -> Unit )? = null
    /**
     * Invoked only after a removal through the overflow menu, and only when the removed list's id
     * matches the currently applied list's id.
     */
    private var onRequireRefresh : ( () -> Unit)? = null

    fun setOnItemClickListener( onItemClickListener : ((DBList) -> Unit) ){
        onItemClick = onItemClickListener
    }

    fun setOnRequireRefreshListener( onRequireRefresh : (() -> Unit) ){
        this.onRequireRefresh = onRequireRefresh
    }

    /**
     * Inflating during construction means the RecyclerView already exists when updateData looks it
     * up.
     */
    init {
        initializeView()
    }

    private fun initializeView(){
        // Passing this as the root attaches the layout's children directly to this view, so
        // findViewById on this can find them.
        View.inflate(context, R.layout.dialog_manage_lists, this)

        setupViews()
    }

    private fun setupViews(){
        val recyclerView = this.findViewById<RecyclerView>(R.id.listsRecyclerView)
        recyclerView.run {
            this.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
            this.adapter = ListElementAdapter()
        }
    }

    /**
     * Relies on setupViews having installed a ListElementAdapter; the cast fails if the
     * RecyclerView's adapter is replaced with another type.
     */
    fun updateData( data : ArrayList<DBList>){
        val listsRecyclerView = this.findViewById<RecyclerView>(R.id.listsRecyclerView)
        val adapter = listsRecyclerView.adapter as ListElementAdapter
        adapter.updateData(data)
    }

    /**
     * Rows are typed Any so DBList entries and the KEY_EMPTY marker can share one list;
     * getItemViewType tells them apart.
     */
    inner class ListElementAdapter( private val items : ArrayList<Any> = ArrayList() ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Replaces all rows. Passing two lists gives three rows with the default first, and
         * passing an empty list still gives one row: the default.
         */
        fun updateData( newList : ArrayList<DBList> ){
            this.items.clear()
            this.items.add(DBList( ID_DEFAULT_LIST, "All Channels" , 0L, ArrayList()) )  // default list
            this.items.addAll(newList)
            this.notifyDataSetChanged()
        }

        private fun markAsEmpty(){
            this.items.clear()
            this.items.add(KEY_EMPTY)   // for no data/content
            this.notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if(viewType == TYPE_VIEW_CONTENT)
                ContentViewHolder(parent)
            else
                NoContentViewHolder(parent)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Anything that is not a DBList, such as the KEY_EMPTY string, gets the no-content layout.
         */
        override fun getItemViewType(position: Int): Int {
            return if(items[position] is DBList)
                TYPE_VIEW_CONTENT
            else
                TYPE_VIEW_NO_CONTENT
        }

        /**
         * Only content rows need binding; the no-content holder sets its text once in its own
         * init.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ContentViewHolder -> {
                    holder.bind(items[position] as DBList)
                }
            }
        }

        inner class ContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder
            (LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.adapter_list_item, parent, false)
                ) {

            fun bind(item: DBList){
                // The click reads items[layoutPosition] when the tap happens instead of using the
                // bound item, so it reports the list at the row's current position.
                itemView.findViewById<Button>(R.id.applyListButton).setOnClickListener {
                    onItemClick?.invoke(items[layoutPosition] as DBList)
                }

                itemView.findViewById<Button>(R.id.applyListButton).run {
                    // The default row's button is enabled only when isListApplied returns true.
                    // Other rows are enabled unless they equal the applied list, and the label
                    // then reads Apply or Applied to match.
                    this.isEnabled = if(item.id == ID_DEFAULT_LIST)
                        // first check if at least one list is applied overall - if no -> default list is applied
                        MyPreferenceManager.isListApplied(itemView.context)
                    else
                        item != MyPreferenceManager.getAppliedList(itemView.context)

                    this.text = if(this.isEnabled) "Apply" else "Applied"
                }
                itemView.findViewById<ImageButton>(R.id.moreDropDown).run {
                    // INVISIBLE rather than GONE keeps the overflow button's space in the default
                    // row.
                    if(item.id == ID_DEFAULT_LIST)
                        visibility = View.INVISIBLE
                    else
                        visibility = View.VISIBLE

                }
                // The menu listener is set only for stored lists. A recycled holder can keep an
                // older listener, but on the default row the button is invisible.
                if(item.id != ID_DEFAULT_LIST) {
                    itemView.findViewById<ImageButton>(R.id.moreDropDown).setOnClickListener{

                        fun onPopupMenuItemClickListener(item: MenuItem): Boolean {
                            when (item.itemId) {
                                R.id.action_edit_list -> {
                                    // The view's context must be an AppCompatActivity, or this
                                    // cast throws.
                                    ListActivity.startActivity((this@ManageListsView.context as AppCompatActivity), items[layoutPosition] as DBList )
                                }
                                R.id.action_remove_list -> {
                                    val list = items[layoutPosition] as DBList
                                    // This changes only the repository. The adapter's rows stay as
                                    // they are until updateData is called again.
                                    ListDBRepository.getInstance().removeList( list )
                                    if(list.id == MyPreferenceManager.getAppliedList(this@ManageListsView.context)?.id)
                                        onRequireRefresh?.invoke()
                                }
                            }
                            // Every menu click is reported as handled, including ids not matched
                            // above.
                            return true
                        }

                        val popup = PopupMenu(it.context, it)   // create menu dropdown
                        val inflater: MenuInflater = popup.menuInflater
                        inflater.inflate(R.menu.menu_my_list_popup, popup.menu)

                        popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener(fun(item: MenuItem):Boolean {
                            return onPopupMenuItemClickListener(item)
                        }))

                        popup.show()
                    }
                }

                itemView.findViewById<TextView>(R.id.itemNameTextView).text = item.name
                // For example, a list with 3 channel names shows "3 channels", one with a single
                // name "1 channel", and one with none shows "Empty".
                itemView.findViewById<TextView>(R.id.itemCountTextView).text =
                    if(item.id == ID_DEFAULT_LIST)
                        "Default"
                    else if (item.channelNames.isEmpty())
                        "Empty"
                    else if (item.channelNames.size == 1)
                        "1 channel"
                    else
                        "${item.channelNames.size} channels"
            }
        }

        inner class NoContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder
            (LayoutInflater
                .from(parent.context)
                .inflate(R.layout.adapter_show_no_data, parent, false)  // reuse layout
            ) {
            init {
                // The text is fixed per holder, so onBindViewHolder has nothing to bind for this
                // type.
                itemView.findViewById<TextView>(R.id.text).text = "You have no lists"
            }
        }
    }

    /**
     * Holds the view-type codes together with the empty marker and the default list id.
     */
    companion object ViewTypes {
        private const val KEY_EMPTY = "empty"
        /**
         * Public, and compared with DBList.id to tell the built-in "All Channels" row from stored
         * lists.
         */
        const val ID_DEFAULT_LIST = "default_list_id"

        private const val TYPE_VIEW_CONTENT = 0
        private const val TYPE_VIEW_NO_CONTENT = 1
        private const val TYPE_VIEW_UNKNOWN = 2
    }
}
