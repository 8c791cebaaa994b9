/*
 * Hosts the PDF browser screen: it scans shared storage for PDF files, splits them into all,
 * history and favorite lists, and hands each list to a shared view model that backs three pager
 * tabs. onCreate builds the views and view model first, then requests storage access, sets up
 * analytics and the interstitial ad, and queries install referrer data. Each onResume reloads the
 * stored history and favorite paths, then rescans storage, so the lists are rebuilt after the user
 * returns from settings or the reader. Opening a file may first show an interstitial, and the
 * reader is then launched when that ad closes. Leaving the screen via back can show a rating
 * dialog whose choice is stored and stops it from appearing again.
 */
package org.lannoto.pdfreader.pdfviewer.activity

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.lannoto.pdfreader.pdfviewer.MainApplication
import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.adapter.TabPagerAdapter
import org.lannoto.pdfreader.pdfviewer.billing.BillingProvider
import org.lannoto.pdfreader.pdfviewer.databinding.ActivityMainBinding
import org.lannoto.pdfreader.pdfviewer.dialog.RtDialogFragment
import org.lannoto.pdfreader.pdfviewer.fragments.FragFavorite
import org.lannoto.pdfreader.pdfviewer.fragments.FragHistory
import org.lannoto.pdfreader.pdfviewer.fragments.FragMain
import org.lannoto.pdfreader.pdfviewer.listener.RtDialogCallbackListener
import org.lannoto.pdfreader.pdfviewer.model.MainViewModel
import org.lannoto.pdfreader.pdfviewer.utils.PDFFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Receives PDF open requests through onOpenPDF and rating results through onLater and onRate, and
 * opens the reader, the store page or other activities in response.
 */
class MainActivity : AppCompatActivity(), OnCallBackListener, RtDialogCallbackListener {
    companion object {
        private const val TAG = "VPDF"

        /**
         * Each list has an Original twin that holds the full result of the last scan, while the
         * plain list holds what the current search shows; the search handler refills the plain
         * list from the twin. Being in the companion object, these lists outlive a single activity
         * instance.
         */
        private var mMainPdfFiles: MutableList<PDFFile> = mutableListOf()

        private var mMainPdfFilesOriginal: MutableList<PDFFile> = mutableListOf()

        private val mFavPdfFiles: MutableList<PDFFile> = mutableListOf()

        private val mFavPdfFilesOriginal: MutableList<PDFFile> = mutableListOf()

        private val mHistoryPdfFiles: MutableList<PDFFile> = mutableListOf()

        private val mHistoryPdfFilesOriginal: MutableList<PDFFile> = mutableListOf()

        //AD Related
        private const val INTER_TIMEOUT = 15000
    }


    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var binding: ActivityMainBinding
    private lateinit var mainViewModel: MainViewModel
    private lateinit var pagerAdapter: TabPagerAdapter
    /**
     * The file chosen most recently in onOpenPDF; openPDFActivity reads it, which can happen
     * later, once an interstitial closes.
     */
    private var currentPdfFile: PDFFile? = null
    private var countOpenPDF: Int = 0
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView

    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Time in milliseconds at which an interstitial was last shown; zero until the first one, so
     * the first eligible open can show an ad.
     */
    private var updateInter: Long = 0

    val okHttpClient = OkHttpClient()

    /**
     * Blocks a second launch of the reader for the same selection; cleared in onResume so the next
     * selection can open.
     */
    private var opened = false
    private var removeAdReceiver: BroadcastReceiver? = null

    /**
     * The order of these calls matters: setupView creates mainViewModel, which getAllPdf needs in
     * onResume; init creates mFirebaseAnalytics, which the drawer and rating handlers need; and
     * initAd creates mInterstitialAd, which onOpenPDF reads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupView()
        init()
        initAd()
        sendStat()
    }

    /**
     * Absolute paths read from the preferences; getAllPdf turns them into the history and favorite
     * tabs.
     */
    private var historyList: MutableList<String> = mutableListOf()
    private var favoriteList: MutableList<String> = mutableListOf()

    /**
     * If no history JSON is stored yet, the current in-memory list is written out so later reads
     * find valid JSON; otherwise the stored JSON replaces the in-memory list.
     */
    private fun updateHistory() {
        val sharedPref = getSharedPreferences("preferences", MODE_PRIVATE)
        val storedJson = sharedPref?.getString("historyList", "")
        if (storedJson == "") {
            val json = Gson().toJson(historyList)
            val editor = sharedPref?.edit()
            editor?.putString("historyList", json)
            editor?.apply()
        } else {
            historyList = Gson().fromJson(storedJson, historyList::class.java)
        }
    }

    /**
     * Works like updateHistory, but under the "favorite" key. Nothing in this class adds
     * favorites, so this list only ever holds what is already stored.
     */
    private fun updateFavorite() {
        val sharedPref = getSharedPreferences("preferences", MODE_PRIVATE)
        val storedJson = sharedPref?.getString("favorite", "")
        if (storedJson == "") {
            val json = Gson().toJson(favoriteList)
            val editor = sharedPref?.edit()
            editor?.putString("favorite", json)
            editor?.apply()
        } else {
            favoriteList = Gson().fromJson(storedJson, favoriteList::class.java)
        }
    }

    /**
     * On Android 11 and later, the app asks for all-files access through a settings screen. On
     * older versions, it asks for the READ_EXTERNAL_STORAGE runtime permission. In both paths the
     * outcome is only logged; the scan in onResume simply runs with whatever access exists.
     */
    private fun init() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val hasAllFilesAccess = Environment.isExternalStorageManager()
            if (!hasAllFilesAccess) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.ll_perm_dialog_msg))
                    .setCancelable(true)
                    .setPositiveButton("Ok",
                        DialogInterface.OnClickListener { di, id ->
                            MainApplication.setAllFilesPerm(1)
                            // The per-app settings screen is tried first, addressed by the package
                            // URI. If starting it throws, the general all-files access screen is
                            // opened instead.
                            try {
                                val requestFileWriteIntent = Intent(
                                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:$packageName")
                                )
                                startActivityForResult(requestFileWriteIntent, 3020)
                            } catch (e: Exception) {
                                val requestFileWriteIntent = Intent(
                                    Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                                )
                                startActivityForResult(requestFileWriteIntent, 3020)
                            }
                        })
                    .setNegativeButton("Cancel",
                        DialogInterface.OnClickListener { dialog, id ->
                            Log.i(TAG, " not granted")
                        })
                val alert: AlertDialog = builder.create()
                alert.show()
            }
        } else {
            // registerForActivityResult must be called before the activity reaches STARTED; that
            // holds here because init runs from onCreate.
            val requestPermissionLauncher =
                registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { isGranted: Boolean ->
                    if (isGranted) {
                        Log.i(TAG, "granted")
                    } else {
                        Log.i(TAG, " not granted")
                    }
                }
            when {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED -> {
                    Log.d(TAG, "Granted")
                }
                // When the system says a rationale should be shown, a dialog explains the request
                // first, and the permission is requested only if the user taps Allow.
                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) -> {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                    builder.setMessage("Allow media storage permission ?")
                        .setCancelable(true)
                        .setPositiveButton("Allow",
                            DialogInterface.OnClickListener { di, id ->
                                requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                            })
                        .setNegativeButton("Cancel",
                            DialogInterface.OnClickListener { dialog, id ->
                                Log.i(TAG, " not granted")
                            })
                    val alert: AlertDialog = builder.create()
                    alert.show()

                }
                else -> {
                    // You can directly ask for the permission.
                    requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }
        }

        // A "removeAd" broadcast asks the framework to rebuild the options menu. The receiver is
        // kept in removeAdReceiver so that onDestroy can unregister it.
        val lbm = LocalBroadcastManager.getInstance(applicationContext)
        lbm.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let {
                    invalidateOptionsMenu()
                }
            }
        }.also { removeAdReceiver = it }, IntentFilter("removeAd"))

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
    }

    /**
     * One interstitial is loaded ahead of time. Closing it resets the status flag, preloads the
     * next ad and opens the pending PDF, so the reader starts only after the ad is dismissed.
     */
    private fun initAd() {
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.adInterstitial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {

            }

            override fun onAdClosed() {

                MainApplication.adInterstitialStatus = 0
                // Code to be executed when the interstitial ad is closed.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                openPDFActivity()
            }

            override fun onAdClicked() {}

            override fun onAdLeftApplication() {}

            override fun onAdOpened() {
                MainApplication.adInterstitialStatus = 1
            }

            override fun onAdLoaded() {}
        }
    }

    private lateinit var sharedPref: SharedPreferences
    private lateinit var referrerClient: InstallReferrerClient
    /**
     * A random UUID is created once and kept in the "APP" preferences. When that store has no
     * "send_ref" key, the install referrer service is queried; the details are only logged. Every
     * response code handled here ends the connection.
     */
    private fun sendStat() {
        sharedPref = getSharedPreferences("APP", 0)
        if (!sharedPref.contains("uuid")) {
            val editor = sharedPref.edit()
            editor.putString("uuid", UUID.randomUUID().toString())
            editor.apply()
        }
        val uuid = sharedPref.getString("uuid", "")
        if (!sharedPref.contains("send_ref")) {
            referrerClient = InstallReferrerClient.newBuilder(this).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // Connection established.
                            val response: ReferrerDetails = referrerClient.installReferrer
                            val referrerUrl = response.installReferrer
                            val referrerClickTime = response.referrerClickTimestampSeconds
                            val appInstallTime = response.installBeginTimestampSeconds
                            val instantExperienceLaunched = response.googlePlayInstantParam
                            Log.d(
                                TAG,
                                "onInstallReferrerSetupFinished: " + referrerUrl + " - " + referrerClickTime + " - " + appInstallTime + " - " + instantExperienceLaunched + " - " + uuid
                            )
                            referrerClient.endConnection()
                        }
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            // API not available on the current Play Store app.
                            referrerClient.endConnection()
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            // Connection couldn't be established.
                            referrerClient.endConnection()
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                }
            })
        }
    }


    /**
     * Takes a time in seconds and multiplies it by 1000 for Date, so 1 becomes 1000 milliseconds
     * after the epoch. The pattern uses hh, which is 12-hour time with no AM/PM marker. If
     * formatting throws, an empty string is returned.
     */
    fun getDateTime(s: Long): String {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
            return sdf.format(Date(s * 1000))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    // The receiver registered in onCreate goes with this activity, so a recreated one does not leak.
    override fun onDestroy() {
        removeAdReceiver?.let { LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(it) }
        super.onDestroy()
    }

    /**
     * opened is reset here so a new selection can launch the reader. The stored lists are read
     * before getAllPdf because it builds the history and favorite tabs from them.
     */
    override fun onResume() {
        opened = false
        updateHistory()
        updateFavorite()
        getAllPdf()

        super.onResume()
    }

    /**
     * All six lists are cleared and rebuilt from a fresh scan, so any search filter is dropped
     * whenever the activity resumes.
     */
    private fun getAllPdf() {
        mMainPdfFilesOriginal.clear()
        mMainPdfFiles.clear()
        mHistoryPdfFiles.clear()
        mHistoryPdfFilesOriginal.clear()
        mFavPdfFiles.clear()
        mFavPdfFilesOriginal.clear()

        val storageDir = File(Environment.getExternalStorageDirectory().absolutePath)

        val androidDir = File("${Environment.getExternalStorageDirectory().absolutePath}/Android")
        val dataDir = File("${Environment.getExternalStorageDirectory().absolutePath}/data")

        // The walk starts at the external storage root. onEnter returning false stops it from
        // descending into the Android and data folders directly under that root. Names ending in
        // .pdf in any letter case are kept, and the result is sorted by name from Z to A.
        val mPdfList = storageDir.walk()
            .onEnter {
                // do not enter the Android and data dirs
                return@onEnter it != androidDir && it != dataDir
            }
            .filter {
                return@filter it.name.toLowerCase().endsWith(".pdf") && it.isFile
            }
            .sortedByDescending { it.name }
            .toList()

        // A file is skipped if the list already holds a file with the same name. Since the list is
        // sorted by name, only the first path found for a repeated name is kept. Two separate
        // PDFFile objects are created, one for the shown list and one for the full list.
        mPdfList.forEach {
            if (mMainPdfFilesOriginal.firstOrNull { pdfFile ->
                    pdfFile.title == it.name
                } == null) {
                mMainPdfFiles.add(
                    PDFFile(
                        it.name,
                        it.absolutePath,
                        humanReadableByteCountBin(it.length()),
                        Uri.fromFile(it)
                    )
                )
                mMainPdfFilesOriginal.add(
                    PDFFile(
                        it.name,
                        it.absolutePath,
                        humanReadableByteCountBin(it.length()),
                        Uri.fromFile(it)
                    )
                )
            }
        }

        // History follows the order of the stored paths, not the scan order. A stored path that
        // matches no scanned file (for example, a deleted file) simply produces no entry.
        historyList.forEach {
            mHistoryPdfFiles.addAll(mMainPdfFiles.filter { ele -> ele.absPath == it })
        }

        mHistoryPdfFilesOriginal.addAll(mHistoryPdfFiles)

        favoriteList.forEach {
            mFavPdfFiles.addAll(mMainPdfFiles.filter { ele -> ele.absPath == it })
        }

        mFavPdfFilesOriginal.addAll(mFavPdfFiles)

        // Each tab receives the shown list; the Original copies stay in the activity and feed
        // searches.
        mainViewModel.loadMain(mMainPdfFiles)
        mainViewModel.loadHistory(mHistoryPdfFiles)
        mainViewModel.loadFavorite(mFavPdfFiles)
    }

    /**
     * Negative sizes give "N/A". Sizes under 1024 are shown in bytes, so 500 gives "500 B". Larger
     * values are divided by a power of 1024 and printed with one decimal, so 2048 gives "2.0 KB".
     * Each branch compares against the same constant shifted by a smaller amount, so each step up
     * moves to the next larger unit.
     */
    private fun humanReadableByteCountBin(bytes: Long): String {
        return when {
            bytes == Long.MIN_VALUE || bytes < 0 -> "N/A"
            bytes < 1024L -> "$bytes B"
            bytes <= 0xfffccccccccccccL shr 40 -> "%.1f KB".format(bytes.toDouble() / (0x1 shl 10))
            bytes <= 0xfffccccccccccccL shr 30 -> "%.1f MB".format(bytes.toDouble() / (0x1 shl 20))
            bytes <= 0xfffccccccccccccL shr 20 -> "%.1f GB".format(bytes.toDouble() / (0x1 shl 30))
            bytes <= 0xfffccccccccccccL shr 10 -> "%.1f TB".format(bytes.toDouble() / (0x1L shl 40))
            // For these two largest units, the value is shifted right by 10 or 20 bits before
            // dividing by 2^40, so the result is the size over 2^50 or 2^60.
            bytes <= 0xfffccccccccccccL -> "%.1f PiB".format((bytes shr 10).toDouble() / (0x1L shl 40))
            else -> "%.1f EiB".format((bytes shr 20).toDouble() / (0x1L shl 40))
        }
    }

    /**
     * Search is wired here because the SearchView exists only once the menu has been inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)

        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = getString(R.string.ll_search_hint)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false lets the SearchView carry out its default submit handling once focus
            // has been cleared.
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView.clearFocus()
                return false
            }

            // Only the list of the tab selected in the bottom bar is filtered. Matching is a
            // case-insensitive substring test on the title against that tab's full list. For
            // example, "rep" matches "Report.PDF". An empty query reloads the full list unchanged.
            override fun onQueryTextChange(newText: String): Boolean {
                when (binding.bottomNavigation.selectedItemId) {
                    R.id.action_main -> {
                        mMainPdfFiles.clear()
                        if (newText.isEmpty()) {
                            mainViewModel.loadMain(mMainPdfFilesOriginal)
                        } else {
                            mMainPdfFilesOriginal.forEach {
                                if (it.title.toLowerCase().contains(newText.toLowerCase())) {
                                    mMainPdfFiles.add(it)
                                }
                            }
                            mainViewModel.loadMain(mMainPdfFiles)
                        }
                    }
                    R.id.action_history -> {
                        mHistoryPdfFiles.clear()
                        if (newText.isEmpty()) {
                            mainViewModel.loadHistory(mHistoryPdfFilesOriginal)
                        } else {
                            mHistoryPdfFilesOriginal.forEach {
                                if (it.title.toLowerCase().contains(newText.toLowerCase())) {
                                    mHistoryPdfFiles.add(it)
                                }
                            }
                            mainViewModel.loadHistory(mHistoryPdfFiles)
                        }
                    }
                    R.id.action_favorite -> {
                        mFavPdfFiles.clear()
                        if (newText.isEmpty()) {
                            mainViewModel.loadFavorite(mFavPdfFilesOriginal)
                        } else {
                            mFavPdfFilesOriginal.forEach {
                                if (it.title.toLowerCase().contains(newText.toLowerCase())) {
                                    mFavPdfFiles.add(it)
                                }
                            }
                            mainViewModel.loadFavorite(mFavPdfFiles)
                        }
                    }
                }
                return false
            }
        })

        return true
    }


    override fun onPrepareOptionsMenu(menu: Menu): Boolean {


        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The home button in the action bar, enabled in onCreate, opens the navigation drawer.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                drawerLayout.openDrawer(GravityCompat.START)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Once either rating key is stored, back closes the screen. Before that, back shows the rating
     * dialog instead, and both dialog callbacks store a key and finish the activity.
     */
    override fun onBackPressed() {
        val sharedPref = getSharedPreferences("APP", 0)
        if (sharedPref.contains("rt_later") || sharedPref.contains("rt_ok")) {
            finish()
        } else {
            val rtDialog = RtDialogFragment.newInstance()
            rtDialog.show(supportFragmentManager, "VPDF")
        }
    }

    /**
     * The store app is opened through its market: URI. If no activity can handle that URI, the
     * store web page for this package is opened instead.
     */
    fun sendRtStat() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    /**
     * The order of the fragments must match the order of the bottom navigation items:
     * onPageSelected checks the menu item at the same index, and the item listener maps main,
     * history and favorite to pages 0, 1 and 2.
     */
    private fun setupView() {
        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        pagerAdapter = TabPagerAdapter(supportFragmentManager)
        pagerAdapter.addFragment(FragMain())
        pagerAdapter.addFragment(FragHistory())
        pagerAdapter.addFragment(FragFavorite())
        binding.mainViewPager.adapter = pagerAdapter
        // A limit of 4 is more than the three pages, so all fragments stay alive while the user
        // swipes between tabs.
        binding.mainViewPager.offscreenPageLimit = 4
        binding.mainViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                binding.bottomNavigation.menu.getItem(position).isChecked = true
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        binding.bottomNavigation.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_main -> {
                    binding.mainViewPager.currentItem = 0
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.action_history -> {
                    binding.mainViewPager.currentItem = 1
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.action_favorite -> {
                    binding.mainViewPager.currentItem = 2
                    return@setOnNavigationItemSelectedListener true
                }
                else -> return@setOnNavigationItemSelectedListener false
            }
        }


        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)

        // The toggle keeps the drawer state in sync with the action bar's home indicator.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        navView.setNavigationItemSelectedListener { menuItem ->
            // clear the checked state of the tapped item
            menuItem.isChecked = false
            // close drawer when item is tapped
            drawerLayout.closeDrawers()
            // Handle navigation view item clicks here.
            when (menuItem.itemId) {
                // The premium screen opens, and the click is logged, only for users without a
                // subscription. Subscribers also have this item hidden at the end of setupView.
                R.id.nav_action_removeads -> {
                    if (!BillingProvider.hasSubscription()) {
                        val bundle = Bundle()
                        bundle.putString("pdf_menu_premium_click", "1")
                        mFirebaseAnalytics.logEvent("pdf_menu_premium_click", bundle)

                        val intent = Intent(this, PremActivity::class.java)
                        startActivity(intent)
                    }
                }
                // ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The message
                // body ends with the device manufacturer, model, SDK level and release. Failures
                // are only printed.
                R.id.nav_action_feedback -> {
                    try {
                        var toEmail = "feedback@mail.example"
                        var subject = resources.getString(R.string.ll_feedback_subject)
                        var message = resources.getString(R.string.txt_feedback_hello) + "\n\n"
                        message += "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.SDK_INT} ver.${Build.VERSION.RELEASE} "
                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.data = Uri.parse("mailto:")
                        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(toEmail))
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                        intent.putExtra(Intent.EXTRA_TEXT, message)
                        startActivity(
                            Intent.createChooser(
                                intent,
                                resources.getString(R.string.ll_feedback)
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                R.id.nav_action_settings -> {
                    val intent = Intent(this, SettingsActivity::class.java)
                    startActivity(intent)
                }
            }
            true
        }

        // The subscription check runs once, during setup. The "removeAd" broadcast refreshes only
        // the options menu, not this drawer item.
        if (BillingProvider.hasSubscription()) {
            val menu = navView.menu

            val mMenuItem = menu.findItem(R.id.nav_action_removeads)
            mMenuItem.isVisible = false
        }
    }

    /**
     * Does nothing if no file is selected or the reader has already been launched since the last
     * onResume. This guards against launching twice, for instance if both the ad-close path and a
     * direct call reach it. The title, size and path go in as extras, and the file URI becomes the
     * intent data.
     */
    fun openPDFActivity() {
        if (currentPdfFile != null && !opened) {
            opened = true
            countOpenPDF++
            val intent = Intent(this, PdfReaderActivity::class.java)
            intent.putExtra("title", currentPdfFile!!.title)
            intent.putExtra("size", currentPdfFile!!.size)
            intent.putExtra("absPath", currentPdfFile!!.absPath)
            intent.data = currentPdfFile!!.uri
            startActivity(intent)
            addToHistory(currentPdfFile!!)

        }
    }

    /**
     * The reader opens directly unless an ad is loaded, more than INTER_TIMEOUT has passed since
     * the last ad, and the user has no subscription. In that case the ad is shown, and onAdClosed
     * opens the file. Example: with updateInter at 90000 and ts at 100000, the gap of 10000 is not
     * over 15000, so the file opens with no ad.
     */
    override fun onOpenPDF(pdfFile: PDFFile) {
        currentPdfFile = pdfFile

        val ts = System.currentTimeMillis()
        if ((mInterstitialAd.isLoaded) && (ts - updateInter > INTER_TIMEOUT)) {
            if (!BillingProvider.hasSubscription()) {
                updateInter = ts
                mInterstitialAd.show()
            } else {
                openPDFActivity()
            }

        } else {
            openPDFActivity()
        }
    }


    /**
     * The path is moved to the end of the stored list, so the most recent open comes last. For
     * example, ["a","b"] with "a" opened becomes ["b","a"]. If parsing returns null, an empty list
     * is used. The historyList field is not updated here; the next onResume reloads it from
     * storage.
     */
    private fun addToHistory(pdfFileItem: PDFFile) {
        mainViewModel.addToHistory(pdfFileItem)
        val sharedPref = getSharedPreferences("preferences", MODE_PRIVATE)
        val jsonStr = sharedPref?.getString("historyList", "")
        val gson = Gson()
        val historyList = gson.fromJson(jsonStr, mutableListOf<String>()::class.java) ?: mutableListOf()
        historyList.removeAll { it == pdfFileItem.absPath }
        historyList.add(pdfFileItem.absPath)
        val json = gson.toJson(historyList)
        val editor = sharedPref?.edit()
        editor?.putString("historyList", json)
        editor?.apply()
    }

    /**
     * Storing rt_later means back will finish the screen from now on without showing the dialog
     * again.
     */
    override fun onLater() {
        Log.d(TAG, "OnLater")
        val bundle = Bundle()
        bundle.putString("aa_rat_later", "lat")
        mFirebaseAnalytics.logEvent("aa_rat_later", bundle)
        val sharedPref = getSharedPreferences("APP", 0)
        val editor = sharedPref?.edit()
        editor?.putString("rt_later", "1")
        editor?.apply()
        finish()
    }

    /**
     * An event named after the rating is logged only for the exact values 1 to 5, so for example
     * 4.5 logs none. Any rating is still stored under rt_ok. Ratings above 4.0, such as 4.5 or
     * 5.0, open the store page before the screen finishes, while 4.0 does not.
     */
    override fun onRate(rate: Float, text: String) {
        Log.d(TAG, "OnRate - $rate - $text")
        val bundle = Bundle()
        bundle.putString("aa_rat", rate.toString())
        when {
            rate == 1.0f -> {
                mFirebaseAnalytics.logEvent("aa_rat_1", bundle)
            }
            rate == 2.0f -> {
                mFirebaseAnalytics.logEvent("aa_rat_2", bundle)
            }
            rate == 3.0f -> {
                mFirebaseAnalytics.logEvent("aa_rat_3", bundle)
            }
            rate == 4.0f -> {
                mFirebaseAnalytics.logEvent("aa_rat_4", bundle)
            }
            rate == 5.0f -> {
                mFirebaseAnalytics.logEvent("aa_rat_5", bundle)
            }
        }
        val sharedPref = getSharedPreferences("APP", 0)
        val editor = sharedPref?.edit()
        editor?.putString("rt_ok", rate.toString())
        editor?.apply()
        if (rate > 4.0f) {
            sendRtStat()
        }
        finish()
    }
}
