/*
 * Shows one of MainViewModel's file lists in a RecyclerView: a subclass picks the LiveData,
 * onViewCreated builds the adapter and observes it, and each new value replaces the adapter's rows
 * and toggles the empty view. The model comes from the activity, so every tab and the host share
 * one instance. A tap hands the row's PDFFile to the listener set in onAttach.
 */
package org.lannoto.pdfreader.pdfviewer.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import org.lannoto.pdfreader.pdfviewer.activity.OnCallBackListener
import org.lannoto.pdfreader.pdfviewer.adapter.CustomClickListener
import org.lannoto.pdfreader.pdfviewer.adapter.PdfFilesAdapter
import org.lannoto.pdfreader.pdfviewer.databinding.FragmentMainBinding
import org.lannoto.pdfreader.pdfviewer.model.MainViewModel
import org.lannoto.pdfreader.pdfviewer.utils.PDFFile

/**
 * A tab that shows one list of MainViewModel in FragMain's layout, without ads; a tapped file goes
 * to the host's OnCallBackListener.
 */
abstract class FragList : Fragment() {

    private var _binding: FragmentMainBinding? = null
    private lateinit var callback: OnCallBackListener
    private lateinit var pdfAdapter: PdfFilesAdapter

    /**
     * Called once for each created view; the LiveData it returns decides which list the tab shows.
     */
    abstract fun files(model: MainViewModel): LiveData<MutableList<PDFFile>>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement OnCallBackListener.
        callback = context as OnCallBackListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMainBinding.inflate(inflater, container, false)
        return _binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = _binding!!
        pdfAdapter = PdfFilesAdapter(requireContext(), mutableListOf(), object : CustomClickListener {
            // A row whose item is not a PDFFile does nothing.
            override fun onClick(pos: Int) {
                (pdfAdapter.getItem(pos) as? PDFFile)?.let { callback.onOpenPDF(it) }
            }
        })
        binding.mainPDFRecyclerView.layoutManager = LinearLayoutManager(activity)
        binding.mainPDFRecyclerView.adapter = pdfAdapter
        // Observed with viewLifecycleOwner, so updates stop when the view is destroyed and the
        // captured binding is not used after onDestroyView.
        files(ViewModelProvider(requireActivity()).get(MainViewModel::class.java)).observe(viewLifecycleOwner, { list ->
            pdfAdapter.clear()
            // The list is copied, so the adapter holds its own rows apart from the list the
            // LiveData emitted.
            pdfAdapter.addAll(list.toMutableList<Any>())
            pdfAdapter.notifyDataSetChanged()
            binding.emptyLinearLayout.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
