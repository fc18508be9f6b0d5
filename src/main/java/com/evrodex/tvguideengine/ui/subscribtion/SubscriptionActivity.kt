/*
 * Shows subscription plans that the caller passes as a JSON string extra, and returns the chosen
 * plan's sku to that caller. The companion's startActivity launches the screen for a result.
 * onCreate parses the plans and submits them to a ListAdapter. If a rejection reason was given, it
 * later prepends a message row explaining why the user was sent here. The sealed Content type lets
 * one list hold plan rows and message rows, and the view type picks the layout for each. Tapping a
 * plan's button sets RESULT_CODE_SUBSCRIPTION_REQUEST with the sku under KEY_SUB_SKU and finishes.
 */
package com.evrodex.tvguideengine.ui.subscribtion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import java.io.Serializable

@Suppress("PrivatePropertyName")
class SubscriptionActivity : AppCompatActivity() {
    private lateinit var subData: List<SubscriptionData>
    /**
     * Holds one of the REJECTED_TYPE_* values, or null when the screen was opened without a
     * reason.
     */
    private var rejectedAction: Int? = null

    companion object {
        const val REQUEST_CODE = 101
        /**
         * The reason codes start at 1 because getInt returns 0 for a missing key, and onCreate
         * treats 0 as no reason.
         */
        const val REJECTED_TYPE_NEW_LIST = 1
        const val REJECTED_TYPE_APPLY_LIST = 2
        const val REJECTED_TYPE_FAVORITES_LIMIT = 3
        /**
         * The caller's onActivityResult should check for this code and read the sku under
         * KEY_SUB_SKU.
         */
        const val RESULT_CODE_SUBSCRIPTION_REQUEST = 102
        const val KEY_SUB_SKU = "sub_sku"

        private const val KEY_EXTRA_REJECTED = "rejected_action"
        private const val KEY_EXTRA_DATA = "extra_data"

        /**
         * subData must be a JSON array of SubscriptionData fields. The reason extra is added only
         * when it is non-null, so leaving it out keeps the key absent.
         */
        fun startActivity(
            from: Activity,
            subData: String,
            rejectedAction: Int? = null
        ) {
            val intent = Intent(from, SubscriptionActivity::class.java)
            intent.putExtra(KEY_EXTRA_DATA, subData)
            if (rejectedAction != null) {
                intent.putExtra(KEY_EXTRA_REJECTED, rejectedAction)
            }
            from.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        val gson = Gson()
        // The extra holds a JSON array that Gson maps onto SubscriptionData by field name; "null" (plans not
        // loaded yet) reads as no plans.
        subData = gson.fromJson<List<SubscriptionData>?>(intent.extras?.getString(KEY_EXTRA_DATA), object :
            TypeToken<List<SubscriptionData>>() {}.type) ?: listOf()
        // A missing extras bundle, a missing key and a stored 0 all collapse to null here.
        rejectedAction =
            if (intent.extras == null ||
                intent.extras?.getInt(KEY_EXTRA_REJECTED) == 0
            )
                null
            else intent.extras!!.getInt(KEY_EXTRA_REJECTED)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = "Subscriptions"

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only the new-list and apply-list reasons get a phrase here. The favorites-limit reason
        // uses its own string resource later, and any other code gets an empty phrase.
        var dynamicRejectedPart = when (rejectedAction) {
            REJECTED_TYPE_NEW_LIST -> "Creating new lists"
            REJECTED_TYPE_APPLY_LIST -> "Applying a list"
            else -> ""
        }

        findViewById<RecyclerView>(R.id.subscriptionRecycler).run {
            layoutManager = LinearLayoutManager(this@SubscriptionActivity, RecyclerView.VERTICAL, false)
            adapter = SubscriptionAdapter()
        }
        // A missing extra, "null" or "[]" all show a single error row, and no delayed reason
        // message is added in this branch.
        if (subData.isEmpty()) {
            subscriptionAdapter()
                .submitList(listOf(Content.RejectionMessage("Couldn't retrieve subscription data")))
        } else {
            // The observer is registered before the first submit, so every insertion scrolls back
            // to the top, including the reason row added later at position 0.
            subscriptionAdapter().registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    findViewById<RecyclerView>(R.id.subscriptionRecycler).smoothScrollToPosition(0)
                }
            })
            this.subscriptionAdapter().submitList(subData.map { Content.MainContent(it) })
            if (this.rejectedAction != null) {
                // Insert the reason the user was sent here at the top of the list, after a short delay
                findViewById<RecyclerView>(R.id.subscriptionRecycler).postDelayed({
                    // For example, REJECTED_TYPE_APPLY_LIST yields "Applying a list is a premium
                    // feature, …". The favorites-limit reason instead formats the configured limit
                    // count into fav_limit_info.
                    val s = when (rejectedAction) {
                        REJECTED_TYPE_FAVORITES_LIMIT -> resources.getString(
                            R.string.fav_limit_info,
                            RemoteConfigRepository.generalConfig.favoriteLimitCount
                        )
                        else -> "$dynamicRejectedPart is a premium feature, subscribe to premium to enjoy this feature."
                    }
                    // The current list is copied, because ListAdapter ignores a submit of the list
                    // instance it already holds.
                    val list = subscriptionAdapter().currentList.toMutableList()
                    list.add(
                        0,
                        Content.RejectionMessage(s)
                    )
                    // The diff sees one new item at index 0, which fires onItemRangeInserted(0, 1)
                    // and so the scroll to the top.
                    this.subscriptionAdapter().submitList(list)
                }, 600)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The adapter is looked up through the view on each call. The cast holds because onCreate
     * always installs a SubscriptionAdapter.
     */
    private fun subscriptionAdapter() =
        findViewById<RecyclerView>(R.id.subscriptionRecycler).adapter as SubscriptionAdapter

    /**
     * These are the two row kinds of the list: a text message row, or one subscription plan.
     */
    sealed class Content {
        class RejectionMessage(val message: String) : Content()
        class MainContent(val data: SubscriptionData) : Content()
    }

    inner class SubscriptionAdapter :
        ListAdapter<Content, RecyclerView.ViewHolder>(SubDiffCallback()) {

        /**
         * The click listener is attached once per holder. It reads the position at click time, so
         * it still points at the right plan after the reason row shifts items down by one.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> SubscriptionViewHolder(parent).apply {
                    itemView.findViewById<Button>(R.id.subscribeButton).setOnClickListener {
                        val sub = currentList[absoluteAdapterPosition] as Content.MainContent
                        val sku = sub.data.sku
                        val resultIntent = Intent()
                        resultIntent.putExtra(KEY_SUB_SKU, sku)
                        // The sku is handed back and the activity closes, so a single tap ends the
                        // flow.
                        this@SubscriptionActivity.setResult(RESULT_CODE_SUBSCRIPTION_REQUEST, resultIntent)
                        finish()
                    }
                }
                else -> RejectionMessageViewHolder(parent)
            }
        }

        /**
         * 0 and 1 must match the branches in onCreateViewHolder: 0 for plan rows, 1 for message
         * rows.
         */
        override fun getItemViewType(position: Int) =
            if (currentList[position] is Content.MainContent) 0 else 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SubscriptionViewHolder) {
                val data = (currentList[position] as Content.MainContent).data
                holder.itemView.findViewById<TextView>(R.id.titleView).text =
                    data.name
                        .replace("\\(.*\\)".toRegex(), "")
                // A non-empty trialPeriod selects the free-trial wording. The button label is set
                // in both branches because holders are recycled between plans.
                val desc = if (data.trialPeriod != ""){
                    holder.itemView.findViewById<Button>(R.id.subscribeButton).text = "Try It For Free"
                    "Try the app at its best for free. You will get a ${data.trialPeriod} trial period then you will get charged <span style=\"color: #EF5466;\">${data.priceCurrencyCode}${data.price}/${data.subscriptionPeriod}</span> with no commitment, you can cancel at anytime."
                } else {
                    holder.itemView.findViewById<Button>(R.id.subscribeButton).text = "Subscribe"
                    "Subscribe to premium to enjoy the app experience at its best with only <span style=\"color: #EF5466;\">${data.priceCurrencyCode}${data.price}/${data.subscriptionPeriod}</span> with no commitment, you can cancel at anytime."
                }
                // The price is shown as currency code, then price, then "/" and the period. For
                // example, "USD" with "4.99" gives "USD4.99/" followed by subscriptionPeriod.
                var html = "<ul>\n" +
                        "<li>&nbsp;Create your custom channel lists with the desired order</li>\n" +
                        "<li>&nbsp;Unlimited number of favorite shows</li>\n" +
                        "<li>&nbsp;Enjoy an ad free experience</li>\n" +
                        "<li>&nbsp;Get priority support</li>\n" +
                        "</ul>\n" +
                        "<p>&nbsp;</p>\n" +
                        "<p>$desc</p>"
                // The HTML renders the bullet list and the coloured price span as styled text.
                holder.itemView.findViewById<TextView>(R.id.htmlContent).text = HtmlCompat.fromHtml(
                    html,
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            } else if (holder is RejectionMessageViewHolder) {
                holder.itemView.findViewById<TextView>(R.id.rejectedActionText).text =
                    (currentList[position] as Content.RejectionMessage).message
            }
        }


    }

    class SubscriptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.subscription_adapter, parent, false)
    )

    class RejectionMessageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.view_holder_rejection_message, parent, false)
    )

    class SubDiffCallback : DiffUtil.ItemCallback<Content>() {
        /**
         * Two rows count as the same item only if they are the same kind and either their data is
         * equal (data class equality over all seven fields) or their messages are equal.
         */
        override fun areItemsTheSame(oldItem: Content, newItem: Content): Boolean =
            oldItem is Content.MainContent && newItem is Content.MainContent && oldItem.data == newItem.data ||
                    oldItem is Content.RejectionMessage && newItem is Content.RejectionMessage && oldItem.message==newItem.message

        /**
         * Matched rows always report unchanged contents, so an existing row is never rebound when
         * the list is resubmitted.
         */
        override fun areContentsTheSame(oldItem: Content, newItem: Content): Boolean = true

    }

    /**
     * Gson fills these fields by name from the JSON extra. The sku is what gets returned to the
     * caller.
     */
    data class SubscriptionData(
        var name: String,
        var description: String,
        var trialPeriod: String,
        var price: String,
        var priceCurrencyCode: String,
        var subscriptionPeriod: String,
        var sku: String
    ) : Serializable
}
