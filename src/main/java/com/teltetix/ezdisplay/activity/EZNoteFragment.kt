/*
 * Keeps a paged set of snapshots from a connected display, each with a typed note, and exports the
 * set as a PDF. Frames arrive from the device through BitmapUploadTask. Each frame is saved
 * through EZNoteStorage and appended as a slide to an in-memory JSON manifest, whose slides array
 * holds objects with image-filename and note. The manifest, snapFiles, selectedPosition and
 * mSelectedFile are shared state that the paging, delete, add and note methods must keep in step.
 * onCreateView must run bindViews and assign updateRunnable before any fetch is scheduled. Note
 * edits change only the in-memory manifest; it reaches disk through saveManifest, which runs on
 * meeting creation, on meeting save and in onDestroyView.
 */
package com.teltetix.ezdisplay.activity

import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import app.auth.EZNoteStorage
import app.common.EzCastUrls
import app.control.MediaPlayerManager
import app.util2.DateUtils
import app.util2.ImageLoaderHolder
import app.util2.TextSizeUtils
import app.util2.TextLayoutKt

import com.teltetix.androidkit.ezcast.DeviceInfo
import com.teltetix.ezcastpro.R
import com.teltetix.ezdisplay.helper.BitmapUploadTask
import com.teltetix.ezdisplay.utils.FileUtils
import com.teltetix.iezvu.app.Application
import com.teltetix.iezvu.demo.DemoDeviceInfo

import com.nostra13.universalimageloader.core.DisplayImageOptions

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable as RecycledBitmapDrawable

import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import it.sephiroth.android.library.imagezoom.ImageViewTouch

import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EZNoteFragment : Fragment() {
    private var meetingTitleView: TextView? = null
    private var meetingDateView: TextView? = null
    /**
     * Last frame delivered by the device. loadCurrentImage shows it only when no page is selected,
     * and clearSnapshots drops it.
     */
    private var remoteBitmap: Bitmap? = null
    private var meetingInfoDialog: MeetingDialogFragment? = null
    private var pageIndicator: TextView? = null
    private lateinit var mNoteEditText: EditText
    private lateinit var mEznoteDir: File
    /**
     * Pages in display order, where index selectedPosition gives mSelectedFile. It grows only by
     * appending, in reloadSnapFiles and onCreateView, and shrinks in deleteSelectedPage and
     * clearSnapshots.
     */
    private val snapFiles = mutableListOf<File>()
    /**
     * Set to -1 by clearSnapshots; it stays invalid as an index until a page is selected again.
     */
    private var selectedPosition = 0
    /**
     * Assigned in onCreateView. Calling rescheduleUpdate before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var updateRunnable: Runnable
    private var airView: ImageViewTouch? = null
    private var snapButton: ImageView? = null
    private var snapshotUrl: String? = null
    private var deviceName: String? = null
    private var deviceInfo: DeviceInfo? = null
    private var sketchButton: ImageView? = null
    private var exportButton: ImageView? = null
    private var newNoteView: TextView? = null
    private var deleteButton: ImageView? = null
    /**
     * Stays null until loadManifest parses the file, or until createNewMeeting or the meeting
     * dialog builds a new one. Most editing paths dereference it with !!.
     */
    private var manifest: JSONObject? = null
    /**
     * Null means no page is selected. The sketch button then captures a new page instead of
     * editing one.
     */
    private var mSelectedFile: File? = null
    /**
     * Every UI post, image retry and fetch goes through this handler, so onDestroyView can drop
     * them all at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Used only for log timestamps. It formats in the default locale.
     */
    private val dateFormat = SimpleDateFormat("MMM dd,yyyy HH:mm")

    /**
     * Builds an ACTION_SEND intent that carries the file as a stream. The mailto ACTION_SENDTO
     * selector limits the handlers to mail apps. The URI comes from FileProvider with the
     * authority packageName + ".fileProvider", so the file must lie under a path that provider
     * exposes, or getUriForFile throws IllegalArgumentException. The grant flags let the receiving
     * app open the URI. If no app resolves the intent, nothing happens and no message is shown.
     */
    private fun shareByEmail(file: File) {
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
        }
        val fileUri: Uri = FileProvider.getUriForFile(requireActivity(), requireActivity().applicationContext.packageName + ".fileProvider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            selector = emailIntent
            putExtra(Intent.EXTRA_STREAM, fileUri)
        }

        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Moves the dialog to the bottom of the screen and clears FLAG_DIM_BEHIND by AND-ing with its
     * inverse, so the page stays undimmed behind the dialog. The window is read after create(),
     * before show().
     */
    private fun styleDialog(dialog: AlertDialog) {
        dialog.window!!.run {
            attributes = attributes.apply {
                gravity = Gravity.BOTTOM
                flags = flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
            }
        }
    }

    /**
     * Looks up the views and wires every handler. This must run before anything touches
     * mNoteEditText, which is lateinit.
     */
    private fun bindViews(view: View) {
        meetingTitleView = view.findViewById(R.id.meeting_info_title)
        meetingDateView = view.findViewById(R.id.meeting_info_datetime)
        airView = view.findViewById(R.id.airview)
        snapButton = view.findViewById(R.id.snap_button)
        newNoteView = view.findViewById(R.id.view_new_note)
        newNoteView?.setOnClickListener { confirmDiscardNote() }
        resources.configuration.orientation
        // Queues one frame fetch. On success, addSnapshot appends the frame as a new page.
        snapButton?.setOnClickListener { scheduleUpdate() }
        sketchButton = view.findViewById(R.id.sketch_button)
        // With no page selected, this captures the shown image as a page and opens the editor on
        // it. Otherwise it edits the current page.
        sketchButton?.setOnClickListener {
            if (mSelectedFile == null) {
                addSnapshotAndEdit()
            } else {
                showNoteEditor()
            }
        }
        exportButton = view.findViewById(R.id.export_button)
        exportButton?.setOnClickListener(object : View.OnClickListener {
            // Publishes a stream as a Downloads entry through MediaStore. It inserts a row, copies
            // the bytes in through a write file descriptor, then sets IS_PENDING to 0.
            // RELATIVE_PATH and IS_PENDING are API 29 columns, and the caller uses this only on Q
            // or later. Example: a null subFolder gives the relative path "Download"; "x" gives
            // "Download/x". DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds.
            private fun insertDownloadFile(context: Context, inputStream: InputStream, mimeType: String, displayName: String, subFolder: String?): Uri {
                var relativePath = Environment.DIRECTORY_DOWNLOADS
                if (!TextUtils.isEmpty(subFolder)) {
                    relativePath += File.separator + subFolder
                }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    put(MediaStore.MediaColumns.TITLE, displayName)
                    put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
                    put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                }
                val resolver: ContentResolver = context.contentResolver
                var uri: Uri? = null
                var outputStream: OutputStream? = null
                try {
                    uri = resolver.insert(MediaStore.Files.getContentUri("external"), values)
                    try {
                        // A failed copy removes the entry below instead of publishing it.
                        val descriptor = requireActivity().contentResolver.openFileDescriptor(uri!!, "w")
                        descriptor!!.use { d ->
                            FileOutputStream(d.fileDescriptor).use { out ->
                                val buf = ByteArray(4096)
                                var len: Int
                                // read returns -1 at end of stream, which ends the loop, as a
                                // 0-byte read also would.
                                while (inputStream.read(buf).also { len = it } > 0) {
                                    out.write(buf, 0, len)
                                }
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        // Wrapping every copy failure as IOException routes it to the outer catch,
                        // which deletes the inserted row.
                        throw IOException(e)
                    } finally {
                        // The stream is closed here on success and on failure, so the caller's
                        // FileInputStream needs no close of its own.
                        inputStream.close()
                    }
                    // The same ContentValues is reused, cleared so the update touches only
                    // IS_PENDING.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    requireActivity().contentResolver.update(uri!!, values, null, null)
                    // Nothing is written to this append-mode stream. A null result becomes an
                    // IOException, so the row is deleted. The finally block closes the stream
                    // otherwise.
                    outputStream = resolver.openOutputStream(uri, "wa")
                    if (outputStream == null) {
                        throw IOException("Failed to get output stream.")
                    }
                    return uri
                } catch (e: IOException) {
                    // Any IOException removes the partial row before it is rethrown to the caller.
                    resolver.delete(uri!!, null, null)
                    throw e
                } finally {
                    outputStream?.close()
                }
            }

            // Shows a three-row list in a bottom dialog. Position 0 saves the PDF, 1 mails it, and
            // 2 (Cancel) matches no branch and only dismisses.
            private fun showExportOptions() {
                val listView = ListView(requireActivity())
                val options = listOf("Save as local file", "Send to e-mail", "Cancel")
                val adapter = ArrayAdapter(requireActivity(), R.layout.export_list_item, options)
                listView.setAdapter(adapter)
                val dialog = AlertDialog.Builder(requireActivity(), R.style.DialogStyle)
                        .setView(listView).create()
                dialog.setCanceledOnTouchOutside(false)
                styleDialog(dialog)
                dialog.show()
                listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                        when (position) {
                            0 -> {
                                // When the note directory is missing, neither branch exports and
                                // the dialog simply closes.
                                val dir = EZNoteStorage.getEZNoteDir(activity)
                                if (dir.exists()) {
                                    val pdf = exportPdf(dir)
                                    // On Q and later the PDF is also copied into Downloads. Below
                                    // Q, buildPdf has already written it to the external storage
                                    // root. A FileNotFoundException still reaches the toast, but
                                    // an IOException dismisses and returns without one.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        try {
                                            insertDownloadFile(requireActivity(), FileInputStream(pdf), "application/pdf", "EZNote.pdf", null)
                                        } catch (e: FileNotFoundException) {
                                            e.printStackTrace()
                                        } catch (e: IOException) {
                                            e.printStackTrace()
                                            dialog.dismiss()
                                            return
                                        }
                                    }
                                    Toast.makeText(activity, "EZNote exported to app folder:" + pdf.name, Toast.LENGTH_SHORT).show()
                                }
                            }
                            1 -> {
                                val dir = EZNoteStorage.getEZNoteDir(activity)
                                if (dir.exists()) {
                                    val pdf = exportPdf(dir)
                                    // The mail intent attaches the freshly written PDF.
                                    shareByEmail(pdf)
                                }
                            }
                        }
                        // Reached for every row except the IOException path, which dismisses on
                        // its own.
                        dialog.dismiss()
                    }
                }
            }

            override fun onClick(v: View) {
                showExportOptions()
            }
        })
        deleteButton = view.findViewById(R.id.delete_button)
        deleteButton?.setOnClickListener { confirmDeletePage() }
        pageIndicator = view.findViewById(R.id.tv_eznote_indicator)
        // Paging arrows. Both clamp at the ends instead of wrapping.
        view.findViewById<View>(R.id.iv_eznote_previous_page)!!.setOnClickListener { goPreviousPage() }
        view.findViewById<View>(R.id.iv_eznote_next_page)!!.setOnClickListener { goNextPage() }

        mNoteEditText = view.findViewById<EditText>(R.id.edt_note)!!
        // Each change writes the full text into the selected slide's note through saveNote. That
        // includes the setText in loadNoteForSelected, which writes the same text back.
        mNoteEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                saveNote(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start:Int, count:Int,after:Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    /**
     * Asks before deleting. Only Remove calls deleteSelectedPage.
     */
    private fun confirmDeletePage() {
        AlertDialog.Builder(activity, R.style.DialogStyle)
            .setMessage("Remove the page?")
            .setPositiveButton("Remove"){ _, _ ->
                deleteSelectedPage()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
            .create()
            .show()
    }

    /**
     * Chooses what the zoom view shows, in order: the selected page file through the image loader,
     * then the last device frame, then the background drawable. While the fragment is not visible,
     * for example when hidden behind SnapPhotoFragment, the runnable re-posts itself every 200 ms.
     * The retries end once it becomes visible or onDestroyView clears the handler.
     */
    private fun loadCurrentImage() {
        val runnable = object : Runnable {
            override fun run() {
                if (isVisible) {
                    val file = mSelectedFile
                    val bitmap = remoteBitmap
                    if (file != null) {
                        val imageUri = Uri.fromFile(file).toString()
                        val uri = Uri.decode(imageUri)
                        // Keeps the loaded bitmap cached in memory. NONE loads it at full size, so
                        // the zoom view gets the full resolution.
                        val options = DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .bitmapConfig(Bitmap.Config.ARGB_8888)
                            .imageScaleType(ImageScaleType.NONE)
                            .build()

                        ImageLoaderHolder.getImageLoader(activity).loadImage(uri, options, object : SimpleImageLoadingListener() {
                            override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                                airView?.setImageBitmap(loadedImage)
                            }
                        })
                    } else if (bitmap != null) {
                        airView?.setImageBitmap(bitmap)
                    } else {
                        airView?.setImageResource(R.drawable.eznote_backgroud)
                    }
                } else {
                    mainHandler.postDelayed(this, 200)
                }
            }
        }
        mainHandler.post(runnable)
    }

    /**
     * Redraws the page in three steps: image, then indicator and buttons, then note text. Every
     * page change runs all three together.
     */
    private fun refreshPage() {
        loadCurrentImage()
        updateControls()
        loadNoteForSelected()
    }

    private fun loadNoteForSelected() {
        mSelectedFile?.let {
            mNoteEditText.setText(findNote(it.name))
        }
    }

    private fun updateControls() {
        // Shows the position as 1-based, so 3 pages with selectedPosition 1 read "2/3". An empty
        // list reads "0/0".
        pageIndicator?.text = if (snapFiles.size > 0) "${selectedPosition + 1}/${snapFiles.size}" else "0/0"
        // Delete stays disabled below two pages, so deleteSelectedPage always has a page left to
        // select.
        deleteButton?.isEnabled = snapFiles.size > 1
        // Demo devices never fetch frames, so the snap button is disabled for them.
        snapButton?.isEnabled = !isDemoDevice()
    }

    /**
     * Starts a manifest with the default title, the current time as created, and an empty slides
     * array. It writes the manifest to disk at once and posts the header texts to the main thread.
     */
    private fun createNewMeeting() {
        val title = resources.getString(R.string.default_meeting_datetime)
        val meetingDatetime = Date()
        manifest = JSONObject()
        try {
            manifest?.put("created", DateUtils.formatIsoMinutes(meetingDatetime))
            manifest?.put("title", title)
            val slides = JSONArray()
            manifest?.put("slides", slides)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        mainHandler.post {
            meetingTitleView?.text = title
            meetingDateView?.text = DateUtils.formatDateTime(meetingDatetime)
        }
        saveManifest()
    }

    /**
     * Discard only opens the meeting dialog. The old pages are cleared in that dialog's onSave
     * through resetView, so cancelling there keeps the note.
     */
    private fun confirmDiscardNote() {
        AlertDialog.Builder(activity, R.style.DialogStyle)
            .setMessage("Are you sure to discard the note?")
            .setPositiveButton("Discard") { _, _ ->
                showMeetingDialog()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            .create()
            .show()
    }

    /**
     * Removes the selected page from disk, from the manifest's slides and from snapFiles, then
     * reselects. Example: with 3 pages, deleting position 2 leaves size 2, equal to the position,
     * so selection moves to 1. Deleting position 0 keeps index 0, which now shows the former
     * second page.
     */
    private fun deleteSelectedPage() {
        val fileToDelete = snapFiles[selectedPosition]
        fileToDelete.delete()

        try{
            val slides = manifest!!.getJSONArray("slides")
            val length = slides.length()
            for (i in 0 until length) {
                val slideItem = slides.get(i) as JSONObject
                val imageFile = slideItem.getString("image-filename")
                if (imageFile == fileToDelete.name) {
                    // JSONArray.remove shifts the later elements down. Breaking at once means only
                    // the first match is removed, and no shifted index is visited.
                    slides.remove(i)
                    break // 找到並刪除後退出迴圈
                }
            }
            // Only the in-memory manifest changes here. The file is rewritten later by
            // saveManifest.
            manifest!!.put("slides", slides)
        }catch(e: JSONException){
            e.printStackTrace()
        }
        snapFiles.remove(fileToDelete)
        // Adjust current position if the deleted file was the last one
        if (selectedPosition == snapFiles.size) {
            selectedPosition-- // Move selection to the previous page
        }
        mSelectedFile = snapFiles[selectedPosition]
        refreshPage()
    }

    private fun exportPdf(input: File): File {
        val pdfFile = buildPdf(input)
        return pdfFile
    }

    /**
     * Writes one PDF page per manifest slide, in manifest order rather than snapFiles order. The
     * target is the app's external files dir on Q and later, and the external storage root below
     * that. Each drawSlidePage call rewrites the file with all pages so far, so the file is
     * complete only after the last slide. A null manifest or empty slides returns the path without
     * writing, and the file keeps whatever an earlier export left there.
     */
    private fun buildPdf(input: File): File {
        val pdfFile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File(Application.getInstance().getExternalFilesDir(""), "EZNote.pdf")
        } else{
            File(Environment.getExternalStorageDirectory(), "EZNote.pdf")
        }
        val current = manifest
        if (current != null) {
            try {
                val slides = current.getJSONArray("slides")
                val pdfDocument = PdfDocument()
                val slidesLength = slides.length()
                for (i in 0 until slidesLength) {
                    val slideItem = slides.get(i) as JSONObject
                    val imageFile = slideItem.getString("image-filename")
                    val note = slideItem.getString("note")
                    drawSlidePage(pdfDocument, pdfFile, imageFile, note, i + 1)
                }
                // Closing releases the document after the last page has been written out.
                pdfDocument.close()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return pdfFile
    }

    /**
     * Draws one slide on an A4-sized page, 595 by 842 PostScript points. The image is scaled to
     * full width and centred vertically. Example: a 1920x1080 bitmap gives scale ≈ 0.31 and a
     * scaled page height ≈ 2717. The top offset is then (2717 − 1080) / 2 ≈ 818 scaled units,
     * about 254 points down the page. The note is drawn over the page from the top-left.
     */
    private fun drawSlidePage(pdfDocument: PdfDocument, pdfFile: File, imageFile: String, note: String, pageNumber: Int) {
        val dir = EZNoteStorage.getEZNoteDir(activity)

        val file = File(dir.toString(), imageFile)
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)


        //By assume a4 has width around 595 pixels
        val width = 595
        val height = 842
        val scale = 1F * width / bitmap.getWidth()
        val pageInfo = PdfDocument.PageInfo.Builder(width, height, pageNumber).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas
        val paint = Paint()
        paint.color = Color.parseColor("#FFFFFF")
        paint.setAntiAlias(true)
        // Fills the whole page white before the image is drawn.
        canvas.drawPaint(paint)

        // Scaling the canvas lets drawBitmap use bitmap coordinates. The inverse scale afterwards
        // restores page units for the text.
        canvas.scale(scale, scale)
        canvas.drawBitmap(bitmap, 0f, (height / scale - bitmap.height) / 2, paint)
        canvas.scale(1 / scale, 1 / scale)
        if (note.isNotEmpty()) {
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            textPaint.setColor(Color.BLACK)
            textPaint.setTextSize(TextSizeUtils.companion.spToPx(12f, requireActivity()).toFloat())
            // The white shadow keeps the black note text readable where it overlaps the image.
            textPaint.setShadowLayer(1f, 0f, 1f, Color.WHITE)
            TextLayoutKt.drawTextWithDefaults(canvas, note, textPaint, canvas.width, 0f, 600f, 0, 0, android.text.Layout.Alignment.ALIGN_NORMAL, android.text.TextDirectionHeuristics.LTR, 1f, 0f, 2016, null)
        }
        pdfDocument.finishPage(page)
        // The whole document, with every page finished so far, is written over the same file after
        // each page.
        val fos: OutputStream
        try {
            fos = FileOutputStream(pdfFile)
            fos.use { pdfDocument.writeTo(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the note of the first slide whose image-filename matches. It returns "" when the
     * manifest is null, no slide matches, or the JSON is malformed.
     */
    private fun findNote(imageFile: String): String {
        val current = manifest
        if (current != null) {
            try{
                val slides = current.getJSONArray("slides")
                var slideItem: JSONObject? = null
                val length = slides.length()
                for (i in 0 until length) {
                    val s = slides.get(i) as JSONObject
                    val fileName = s.getString("image-filename")
                    if (fileName == imageFile) {
                        slideItem = s
                        break
                    }
                }
                val note = slideItem?.optString("note", "")
                return note ?: ""
            }catch(e: JSONException){
                e.printStackTrace()
            }
        }
        return ""
    }

    /**
     * manifest.json lives in the directory EZNoteStorage reports, which is the directory
     * clearEZNoteDir empties.
     */
    private fun getManifestFile(): File {
        val dir = EZNoteStorage.getEZNoteDir(activity)
        return File(dir, "manifest.json")
    }

    private fun isDemoDevice(): Boolean {
        return deviceInfo is DemoDeviceInfo
    }

    /**
     * Requires mSelectedFile to be non-null. It hides this fragment and adds SnapPhotoFragment
     * into R.id.ezcast_main on the back stack, so Back returns here. While hidden, isVisible is
     * false, and loadCurrentImage keeps polling.
     */
    private fun showNoteEditor() {
        val fm = requireActivity().supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        val dialog = SnapPhotoFragment.newInstance(mSelectedFile!!, findNote(mSelectedFile!!.name))
        dialog.setCallback(object : SnapPhotoFragment.EditCallback {
            override fun onSaved(extra: Bundle) {
                val note = extra.getString("edit note")
                // An empty result leaves the stored note unchanged, so the editor cannot clear a
                // note.
                if (note!!.isNotEmpty()) {
                    try{
                        val slides = manifest!!.getJSONArray("slides")
                        var slideItem: JSONObject? = null
                        val length = slides.length()
                        for (i in 0 until length) {
                            val s = slides.get(i) as JSONObject
                            val fileName = s.getString("image-filename")
                            if (fileName == mSelectedFile!!.name) {
                                slideItem = s
                                break
                            }
                        }
                        if(slideItem != null){
                            slideItem.put("note", note)
                        }
                        manifest!!.put("slides", slides)
                    } catch(e: JSONException){
                        e.printStackTrace()
                    }
                }
                // Re-lists the folder and redraws the image, controls and note after the editor
                // saves.
                reloadSnapFiles()
                refreshPage()
            }

            override fun onCancel() {
            }
        })
        fragmentTransaction.hide(this)
            .add(R.id.ezcast_main, dialog, SnapPhotoFragment::class.java.simpleName)
            .addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Lists only .png files and sorts them by name in ascending order. That order fixes the page
     * order when the folder is loaded.
     */
    private fun listSnapFiles(root: File): Array<File> {
        val filter = FileFilter { pathname ->
            val filename = pathname.name
            filename.endsWith(".png")
        }
        val files = root.listFiles(filter)
        Arrays.sort(files) { f0, f1 -> f0.name.compareTo(f1.name) }
        return files
    }

    /**
     * Steps forward and undoes the step past the end. Example: with 3 pages at position 2, 3 is
     * not below 3, so the position returns to 2.
     */
    private fun goNextPage() {
        selectedPosition += 1
        if (selectedPosition < snapFiles.size) {
            mSelectedFile = snapFiles[selectedPosition]
            refreshPage()
        } else {
            selectedPosition--
        }
        updateControls()
    }

    /**
     * Creates the dialog and its listener once and reuses them. The isVisible == false check stops
     * a second show while it is already on screen. On save, it wipes the current pages and note
     * folder, builds a manifest from the dialog's title and date, writes it, and fetches the first
     * frame.
     */
    private fun showMeetingDialog() {
        if (meetingInfoDialog == null) {
            meetingInfoDialog = MeetingDialogFragment.newInstance()
            val bundle = Bundle()
            meetingInfoDialog?.setListener(object : MeetingDialogFragment.MeetingDialogListener {
                override fun onSave(extra: Bundle) {
                    resetView()
                    val title = extra.getString("meeting title")
                    // The date may be null. It is passed to DateUtils as it is.
                    val date = extra.getSerializable("meeting datetime") as Date?
                    manifest = JSONObject()
                    try {
                        manifest?.put("created", DateUtils.formatIsoMinutes(date))
                        manifest?.put("title", title)
                        val slides = JSONArray()
                        manifest?.put("slides", slides)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    mainHandler.post {
                        meetingTitleView?.text = title
                        meetingDateView?.text = DateUtils.formatDateTime(date)
                    }
                    saveManifest()
                    scheduleUpdate()
                }

                override fun onCancel() {
                }
            }, bundle)
        }
        if (meetingInfoDialog?.isVisible == false) {

            meetingInfoDialog?.show((requireActivity() as AppCompatActivity).supportFragmentManager, "EZNoteDialog")
        }
    }

    /**
     * Steps back and clamps at 0, so the first page stays selected.
     */
    private fun goPreviousPage() {
        selectedPosition--
        if (selectedPosition >= 0) {
            mSelectedFile = snapFiles[selectedPosition]
            refreshPage()
        } else {
            selectedPosition = 0
        }
    }

    /**
     * Parses manifest.json when it exists and posts the header texts. That post runs after
     * onCreateView returns, so it replaces the placeholder date set there. A parse failure is
     * logged and leaves manifest as it was, which is null on first load. A missing file starts a
     * new meeting and asks for its details.
     */
    private fun loadManifest() {
        val file: File = getManifestFile()
        if (file.exists()) {
            try {
                manifest = JSONObject(FileUtils.readText(file))
                val runnable: Runnable = object : Runnable {
                    override fun run() {
                        val title = manifest!!.optString("title", "")
                        val date = DateUtils.parseIsoMinutes(manifest!!.optString("created", ""))
                        meetingTitleView!!.text = title
                        meetingDateView!!.text = DateUtils.formatDateTime(date)
                    }
                }
                mainHandler.post(runnable)
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        } else {
            createNewMeeting()
            showMeetingDialog()
        }
    }

    /**
     * Animates the zoom back to 1x over 50 ms.
     */
    @Synchronized
    private fun resetImageZoom() {
        airView!!.zoomTo(1.0f, 50)
    }

    /**
     * Clears the page list, the zoom and the stored note folder. Only demo devices redraw here,
     * because they get no fetched frame afterwards.
     */
    private fun resetView() {
        clearSnapshots()
        resetImageZoom()
        EZNoteStorage.clearEZNoteDir(activity)
        if (isDemoDevice()) {
            refreshPage()
        }
    }

    /**
     * Updates only the in-memory note of the slide matching mSelectedFile. It does nothing without
     * a selected page or a manifest, or when no slide matches.
     */
    private fun saveNote(note: String) {
        if (mSelectedFile != null) {
            manifest?.let {
                try{
                    val slides = it.getJSONArray("slides")
                    var slideItem: JSONObject? = null
                    val length = slides?.length() ?:0
                    for (i in 0 until length) {
                        val s = slides?.get(i) as JSONObject
                        val fileName = s.getString("image-filename")
                        if (fileName == mSelectedFile!!.name) {
                            slideItem = s
                            break
                        }
                    }
                    if(slideItem != null){
                        slideItem.put("note", note)
                    }
                    it.put("slides", slides)
                } catch(e: JSONException){
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Overwrites manifest.json with the manifest's compact JSON. Closing the writer flushes it
     * before the stream is closed.
     */
    private fun saveManifest() {
        val manifestFile = getManifestFile()
        if (!manifestFile.exists()) {
            try {
                manifestFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        try {
            val fos = FileOutputStream(manifestFile)
            val out = OutputStreamWriter(fos)
            out.write(manifest.toString())
            out.close()
            fos.flush()
            fos.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Works only when the zoom view currently holds a FastBitmapDrawable. Any other drawable makes
     * it a no-op. It saves that bitmap through EZNoteStorage, appends a slide with an empty note,
     * selects the newest page and opens the editor. A null file from saveSnapshot returns before
     * the manifest is touched.
     */
    fun addSnapshotAndEdit() {
        if (isDemoDevice()) return
        val imageViewDrawable = airView!!.drawable as? RecycledBitmapDrawable
        imageViewDrawable?.let {
            val bitmap = it.bitmap
            val file = EZNoteStorage.saveSnapshot(activity, bitmap) ?: return
            try {
                val slides = manifest!!.getJSONArray("slides")
                val slideItem = JSONObject()
                slideItem.put("image-filename", file.name)
                slideItem.put("note", "")
                slides.put(slideItem)
                manifest!!.put("slides", slides)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // reloadSnapFiles appends new files at the end of the list, so selectLastSnap picks
            // the file just saved.
            reloadSnapFiles()
            selectLastSnap()
            showNoteEditor()
        }
    }

    /**
     * Same capture path without the editor, run after each fetched frame. The image is not
     * reloaded, since the zoom view already shows that frame.
     */
    fun addSnapshot() {
        if (isDemoDevice()) return
        val imageViewDrawable = airView!!.drawable as? RecycledBitmapDrawable
        imageViewDrawable?.let {
            val bitmap = it.bitmap
            val file = EZNoteStorage.saveSnapshot(activity, bitmap) ?: return
            try {
                val slides = manifest!!.getJSONArray("slides")
                val slideItem = JSONObject()
                slideItem.put("image-filename", file.name)
                slideItem.put("note", "")
                slides.put(slideItem)
                manifest!!.put("slides", slides)
                reloadSnapFiles()
                selectLastSnap()
                updateControls()
                loadNoteForSelected()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    fun scheduleUpdate() {
        if (isDemoDevice()) {
            return
        }
        rescheduleUpdate()
    }

    /**
     * Removing first collapses repeated requests into one queued fetch. A task that is already
     * running is not cancelled.
     */
    private fun rescheduleUpdate() {
        mainHandler.removeCallbacks(updateRunnable)
        mainHandler.post(updateRunnable)
    }

    /**
     * Appends files on disk that are not yet listed, in name order, and leaves existing positions
     * untouched. It skips the scan when the counts already match. File.equals compares paths.
     */
    @Synchronized
    fun reloadSnapFiles() {
        val files = listSnapFiles(mEznoteDir)
        if (files.size != snapFiles.size) {
            for (file in files) {
                if (!snapFiles.contains(file)) {
                    snapFiles.add(file)
                }
            }
        }
    }

    fun clearSnapshots() {
        // Callers must select a page before indexing snapFiles with this -1.
        selectedPosition = -1
        snapFiles.clear()
        mSelectedFile = null
        remoteBitmap = null
    }

    /**
     * Requires a non-empty list. An empty one gives index -1 and an IndexOutOfBoundsException.
     */
    fun selectLastSnap() {
        selectedPosition = snapFiles.size - 1
        mSelectedFile = snapFiles[selectedPosition]
    }

    /**
     * Order matters here: views are bound, the manifest is loaded, device info and updateRunnable
     * are set up, then cached pages are listed and the last one is selected. device!! requires a
     * device to be present in MediaPlayerManager.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.eznote_layout, container, false)
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar
        actionBar?.hide()
        // Set portrait orientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        bindViews(rootView)

        loadManifest()
        meetingDateView?.text = DateUtils.formatIsoMinutes(Date())
        val device = MediaPlayerManager.getInstance().deviceInfo
        deviceInfo = device
        // The frame URL is the device base URL plus the cgi path.
        snapshotUrl = EzCastUrls.getDeviceBaseUrl(device) + "cgi-bin/get_jpg.cgi"
        deviceName = device!!.name
        updateRunnable = Runnable {
            if (isDemoDevice()) {
                airView!!.setImageResource(R.drawable.eznote_backgroud)
            } else {
                val task = BitmapUploadTask(snapshotUrl, deviceName)
                task.setCallback(object : BitmapUploadTask.UploadCallback {
                    override fun onSuccess(bmp: Bitmap) {
                        // isAdded guards against a frame arriving after the fragment has left its
                        // activity.
                        if (isAdded) {
                            Log.d("EZNoteFragment", "download Time " + dateFormat.format(Date(System.currentTimeMillis())))
                            remoteBitmap = bmp
                            airView!!.setImageBitmap(bmp)
                            addSnapshot()
                        }
                    }

                    override fun onFailure() {
                    }
                })
                // Runs on the shared thread pool, so a new tap can start a fetch while an earlier
                // one is still running.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
        Log.d("EZNoteFragment", "Start Time " + dateFormat.format(Date(System.currentTimeMillis())))
        val cacheDir = requireActivity().cacheDir
        mEznoteDir = File(cacheDir, "eznote")
        // Pages from an earlier session are reloaded from the cache folder in name order.
        if (mEznoteDir.exists()) {
            val files = listSnapFiles(mEznoteDir)
            for (file in files) {
                snapFiles.add(file)
            }
        }
        // Selects the newest cached page when any exist. Otherwise nothing is selected, and
        // refreshPage shows the background.
        if (snapFiles.size > 0) {
            selectedPosition = snapFiles.size - 1
            mSelectedFile = snapFiles[selectedPosition]
            refreshPage()
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any pending fetch or image load, then persists notes typed since the last save.
        mainHandler.removeCallbacksAndMessages(null)
        saveManifest()
    }

    /**
     * The new-note menu action shares the discard confirmation with the on-screen button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_new_note) {
            confirmDiscardNote()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().applicationContext
        // Runs after onCreateView, so the page state set there is drawn, or the background when no
        // page exists.
        refreshPage()
    }

    companion object
}
