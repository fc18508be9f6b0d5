/*
 * Shows categories as cards with a name and up to four pictures, and reports taps through
 * LiveData. CategoryDiffCallback lets ListAdapter diff each submitted list, onCreateViewHolder
 * attaches the card click handler once per holder, and onBindViewHolder hands the current item to
 * bind. The pictures load only after the first image slot has been laid out, so their URLs can use
 * its width.
 */
package com.evrodex.tvguideengine.ui.explore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.Category
import com.evrodex.tvguideengine.helper.PictureUrlBuilder
import android.widget.TextView

class CategoryListAdapter : ListAdapter<Category, CategoryListAdapter.CategoryViewHolder>(CategoryDiffCallback()) {

    /**
     * Holds the last tapped category and starts as null; postValue delivers it on the main thread,
     * keeping only the latest of several posts made before delivery.
     */
    private val _onClickLive = MutableLiveData<Category?>(null)
    val onClickLive: LiveData<Category?> = _onClickLive

    inner class CategoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_category, parent, false)
    ) {

        fun bind(category: Category) {
            itemView.apply {
                // Slot order matches picture order, so picture 0 goes into firstImage.
                val images = listOf<ImageView>(findViewById(R.id.firstImage), findViewById(R.id.secondImage), findViewById(R.id.thirdImage), findViewById(R.id.fourthImage))

                findViewById<TextView>(R.id.categoryName).text = category.name
                bindImages(itemView, category, images)
            }
        }

        private fun bindImages(
            itemView: View,
            category: Category,
            images: List<ImageView>
        ) {
            itemView.apply {
                // Wait for layout so the image width is known before building the picture URLs
                images[0].post {
                    // Every picture is sized by the first slot's width, so a 300 px slot builds
                    // all four URLs with setWidth(300).
                    val widthPx = images[0].width

                    for (index in category.pictures.indices) {
                        // Pictures past the fourth are skipped: with six pictures, only indices 0
                        // to 3 load.
                        if (index < images.size) {
                            val pictureUrl =
                                PictureUrlBuilder(category.pictures[index])
                                    .setWidth(widthPx)
                                    .build()
                            Glide.with(itemView)
                                .load(pictureUrl)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(images[index])

                        }
                    }
                    // Slots past the last picture are cleared, so a recycled card shows none of the
                    // previous category's pictures.
                    for (index in category.pictures.size until images.size) Glide.with(itemView).clear(images[index])
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CategoryViewHolder(parent).apply {
            itemView.apply {

                findViewById<View>(R.id.containerCard).setOnClickListener {
                    // The position is read when the click happens, so the handler follows
                    // whichever item the holder is currently bound to.
                    _onClickLive.postValue(getItem(absoluteAdapterPosition))
                }

            }
        }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = getItem(position)
        holder.bind(category)
    }
}
