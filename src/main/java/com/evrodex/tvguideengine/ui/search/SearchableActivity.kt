/*
 * Hosts a search screen where the user picks a channel or show, and returns the pick to the caller
 * as an activity result. onCreate builds the result list and observes the view model's LiveData,
 * and that call also posts the placeholder. onCreateOptionsMenu expands the action-bar SearchView
 * and attaches the listener that drives updateData. Submitting a non-empty query runs a search,
 * clearing the text resets to the placeholder, and tapping an item finishes with RESULT_OK.
 */
package com.evrodex.tvguideengine.ui.search

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.netmodel.ShallowChannel
import com.evrodex.tvguideengine.data.netmodel.ShallowShow
import com.evrodex.tvguideengine.ui.showdetails.DivideItemDecoration

import java.io.Serializable

class SearchableActivity : AppCompatActivity() {

    private val dataModel: SearchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_searchable)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //Recycler view for displaying search items
        findViewById<RecyclerView>(R.id.recyclerViewSearch).apply {
            // The adapter starts empty and receives every list, markers included, through
            // updateData in the observer below.
            adapter = SearchAdapter(arrayListOf(),
                onItemClick = {
                    Intent().apply {
                        // The item is returned under a key that depends on its type. An item of
                        // any other type still yields RESULT_OK, with no extra.
                        if (it is ShallowShow)
                            putExtra("shallow_show", it as Serializable)
                        else if (it is ShallowChannel)
                            putExtra("shallow_channel", it as Serializable)

                        setResult(RESULT_OK, this)
                        finish()
                    }
                }
            )
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            isNestedScrollingEnabled = false
            addItemDecoration(DivideItemDecoration(ContextCompat.getDrawable(context, com.evrodex.tvguideengine.R.drawable.divider)!!))
        }


        // Passing null posts the placeholder each time onCreate runs, including after the activity
        // is recreated, so a list shown before recreation is replaced by the placeholder. Null is
        // skipped because it is the LiveData's initial value, before anything has been posted.
        dataModel.liveData(null).observe(this) {
            if (it == null) {
                return@observe
            }

            val adapter = findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter
                    as SearchAdapter
            adapter.updateData(it)
        }
    }

    private fun handleSearchAction(searchView: SearchView) {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning true marks the submit as handled, so SearchView does not take its default
            // action of sending a search intent. Null and empty queries are ignored.
            override fun onQueryTextSubmit(query: String?): Boolean {
               if (query != null && query != "")
                   dataModel.updateData(query)
                return true
            }

            // Only an emptied field resets the list and cancels the request. Other edits return
            // false and start no search, so a search runs only on submit.
            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText == "") {
                    dataModel.updateData(null)
                    return true
                }
                return false
            }

        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate menu to add items to action bar if it is present.
        menuInflater.inflate(R.menu.menu_searchable, menu)

        // Associate searchable configuration with the SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = (menu?.findItem(R.id.action_search)
            ?.actionView as SearchView).apply {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            // Keeps the SearchView expanded as a text field rather than an icon. With the submit
            // button hidden, the keyboard action is the way to submit.
            isIconifiedByDefault = false
            isSubmitButtonEnabled = false
            requestFocus()
        }
        handleSearchAction(searchView)

        return true
    }

    /**
     * setIntent makes later getIntent calls return this intent rather than the one that started
     * the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Save the new intent
        setIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // Going back this way finishes without calling setResult, so the caller receives
            // RESULT_CANCELED.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }
}
