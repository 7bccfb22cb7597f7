/*
 * Gives every subclass fragment one shared layout: a title bar, a back icon, a "more" label, a
 * title and a content container. Those views are handed to the subclass through init once the view
 * exists. observe routes a view model's statusData values to three http callbacks, whose defaults
 * do nothing until a subclass overrides them.
 */
package com.quaterix.clash.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseViewMode
import com.quaterix.clash.net.http.HttpStatus

abstract class BaseFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Subclasses do not inflate their own root; their content goes into the fl_container frame
        // passed to init.
        return inflater.inflate(R.layout.fragment_base, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val titleBarRl = view.findViewById<RelativeLayout>(R.id.rl_title_bar)

        val backIv = view.findViewById<ImageView>(R.id.iv_back)

        val moreTv = view.findViewById<TextView>(R.id.iv_more)

        val titleTv = view.findViewById<TextView>(R.id.tv_title)

        val containerFl = view.findViewById<FrameLayout>(R.id.fl_container)

        init(
            titleBarRl,
            backIv,
            moreTv,
            titleTv,
            containerFl
        )
    }

    /**
     * Called once per view creation, after all five views have been looked up in fragment_base.
     */
    abstract fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreTv: TextView,
        titleTv:TextView,
        container: FrameLayout,
    )

    open fun observe(fragment: BaseFragment, viewMode: BaseViewMode) {
        // Skipping when an active observer exists stops a repeated observe call from registering a
        // second observer and running each callback twice.
        if (viewMode.statusData.hasActiveObservers()) {
            return
        }
        // The observer is bound to the given fragment's lifecycle, so updates arrive only while
        // that fragment is started and stop when it is destroyed.
        viewMode.statusData.observe(fragment) {
            // A status that is none of the three checked types is ignored.
            if (it is HttpStatus.Loading) {
                fragment.httpLoading(it)
            } else if (it is HttpStatus.Success) {
                fragment.httpSuccess(it)
            } else if (it is HttpStatus.Failure) {
                fragment.httpFailure(it)
            }
        }
    }

    open fun httpLoading(httpStatus: HttpStatus.Loading) {
    }

    open fun httpSuccess(httpStatus: HttpStatus.Success) {
    }

    open fun httpFailure(httpStatus: HttpStatus.Failure) {
    }
}
