/*
 * Shows a list that mixes native ads and PDF files from an activity-scoped MainViewModel, and
 * passes a tapped PDF to the host activity through OnCallBackListener. Each new file list rebuilds
 * the adapter with the current ads ahead of the files. A local "removeAd" broadcast empties the
 * ads, and onResume reloads an ad no more than once every 15 seconds unless a subscription exists.
 * addToHistory records a file both in the view model and in a JSON list of paths kept in shared
 * preferences.
 */
package org.lannoto.pdfreader.pdfviewer.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.gson.Gson

import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.activity.OnCallBackListener
import org.lannoto.pdfreader.pdfviewer.adapter.CustomClickListener
import org.lannoto.pdfreader.pdfviewer.adapter.PdfFilesAdapter
import org.lannoto.pdfreader.pdfviewer.billing.BillingProvider
import org.lannoto.pdfreader.pdfviewer.databinding.FragmentMainBinding
import org.lannoto.pdfreader.pdfviewer.model.MainViewModel
import org.lannoto.pdfreader.pdfviewer.utils.PDFFile

class FragMain : Fragment() {

    private lateinit var mainPdfAdapter: PdfFilesAdapter
    /**
     * Holds at most one native ad, because reloadNativeAds clears the list before adding each
     * loaded ad.
     */
    private var adsList: MutableList<UnifiedNativeAd> = mutableListOf()
    private lateinit var mainViewModel: MainViewModel
    /**
     * -1 means no row has been tapped, and openPDFActivity does nothing in that case.
     */
    private var currentPos = -1
    /**
     * Time in milliseconds of the last ad reload. Because it starts at 0, the first onResume
     * always loads an ad.
     */
    private var updateAdsTime: Long = 0
    private var _binding: FragmentMainBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    /**
     * Incremented for each PDF handed to the callback.
     */
    private var counterOpenPdf = 0
    private lateinit var callback: OnCallBackListener
    private var removeAdReceiver: BroadcastReceiver? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time if the host activity cannot receive the open-PDF callback.
        if (context !is OnCallBackListener) {
            throw ClassCastException("$context must implement OnCallBackListener")
        } else callback = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to the activity, so other fragments of the same activity share this instance and
        // its LiveData.
        mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)

        mainPdfAdapter = PdfFilesAdapter(requireContext(), mutableListOf(), object : CustomClickListener {
                override fun onClick(pos: Int) {
                    currentPos = pos
                    showPDF()
                }
            })
        binding.mainPDFRecyclerView.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = mainPdfAdapter
        }

        //Main observer for main pdf list

        mainViewModel.mLiveMainPdfFiles.observe(viewLifecycleOwner, { list ->
            mainPdfAdapter.clear()
            // Ads go first, so with one ad and three files, position 0 is the ad and positions 1
            // to 3 are files. Tap positions therefore index this mixed list.
            mainPdfAdapter.addAll(adsList as MutableList<Any>)
            mainPdfAdapter.addAll(list as MutableList<Any>)
            mainPdfAdapter.notifyDataSetChanged()

            if (mainPdfAdapter.itemCount == 0)
                binding.emptyLinearLayout.visibility = View.VISIBLE
            else binding.emptyLinearLayout.visibility = View.GONE
        })

        // The receiver is kept in removeAdReceiver so onDestroyView can unregister it. Any
        // non-null intent clears the ads, and its extras are not read.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    adsList.clear()
                    mainPdfAdapter.removeAd()
                }
            }
        }.also { removeAdReceiver = it }, IntentFilter("removeAd"))
        super.onViewCreated(view, savedInstanceState)
    }

    fun showPDF() {
        openPDFActivity()
    }

    private fun openPDFActivity() {
        if (currentPos != -1) {
            // Ad rows share positions with files and are skipped here.
            if (mainPdfAdapter.getItem(currentPos) is PDFFile) {
                counterOpenPdf++
                val itemPdf = mainPdfAdapter.getItem(currentPos) as PDFFile
                callback.onOpenPDF(itemPdf)
            }
        }
    }

    fun addToHistory(pdfFileItem: PDFFile) {
        mainViewModel.addToHistory(pdfFileItem)
        val sprefs: SharedPreferences? = this.context?.getSharedPreferences(
            "preferences", Context.MODE_PRIVATE)
        // Defaults to an empty string when no history has been saved yet.
        val listString = sprefs?.getString("historyList", "")
        val gson = Gson()
        // An empty or missing stored value makes fromJson return null; the list then starts empty.
        val historyList: MutableList<String> = (gson.fromJson(listString, ArrayList::class.java) ?: ArrayList<String>()) as MutableList<String>
        // Removing the path first moves an existing entry to the end, so the list stays
        // oldest-first with no duplicates. For example, [a, b, c] plus a gives [b, c, a].
        historyList.removeAll { it == pdfFileItem.absPath }
        historyList.add(pdfFileItem.absPath)
        val jsonListHistory = gson.toJson(historyList)
        val editSprefs = sprefs?.edit()
        editSprefs?.putString("historyList", jsonListHistory)
        editSprefs?.apply()
    }
    override fun onResume() {
        super.onResume()
        val currentTime = System.currentTimeMillis()
        // 15000 ms is 15 seconds, so quick pause and resume cycles reuse the current ad.
        if (currentTime - updateAdsTime > 15000) {
            updateAdsTime = currentTime
            reloadNativeAds()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view binding so the fragment does not hold the destroyed view, and the
        // receiver that onViewCreated registered with it.
        _binding = null
        removeAdReceiver?.let { LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(it) }
    }
    private fun reloadNativeAds() {
        // Subscribers get no ad request, so adsList keeps whatever it last held.
        if (!BillingProvider.hasSubscription()) {
            val builder = AdLoader.Builder(requireContext(), getString(R.string.adNative))
            // Each loaded ad replaces the previous one and is pushed straight into the adapter,
            // without waiting for a new file list.
            builder.forUnifiedNativeAd {
                adsList.clear()
                adsList.add(it)
                mainPdfAdapter.addAds(adsList)
            }
            val videoOptions = VideoOptions.Builder()
                .setStartMuted(true).build()
            builder.withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(videoOptions).build())
            builder.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    Log.d(TAG, "Failed to load native ad: $errorCode")
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                }

            }).build().loadAd(AdRequest.Builder().build())
        }
    }

    companion object {
        private const val TAG = "VPDF"
    }

}
