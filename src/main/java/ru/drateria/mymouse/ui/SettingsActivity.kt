/*
 * Builds the whole settings screen in code: a strip of tab buttons over pages, where a click
 * leaves only that tab's page visible, and a Restore and Apply row at the bottom. Values from both
 * repositories go through show into sliders, text fields, check boxes, radio buttons and
 * ListEditor rows. applyChanges reads the widgets back into a MyMouseProfile and a numbered
 * dictionary, saves both and calls show with what was stored. The dictionary tab also imports and
 * exports dictionary files through the system document picker, writing to storage at once.
 */
package ru.drateria.mymouse.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import ru.drateria.mymouse.model.DictionaryEntry
import ru.drateria.mymouse.model.MyMouseProfile
import ru.drateria.mymouse.model.ReplacementRule
import ru.drateria.mymouse.model.UnicodeRule
import ru.drateria.mymouse.storage.DicCodec
import ru.drateria.mymouse.storage.DictionaryRepository
import ru.drateria.mymouse.storage.ProfileRepository
import ru.drateria.mymouse.storage.SharedPreferencesStore

/**
 * The engine's settings screen, opened from Android's TTS settings. It edits the profile and the
 * dictionary in the preferences the service reads.
 */
class SettingsActivity : Activity() {
    /**
     * Both repositories wrap the one SharedPreferencesStore made in onCreate, so the profile and
     * the dictionary live in the same preference file.
     */
    private lateinit var profileRepository: ProfileRepository
    private lateinit var dictionaryRepository: DictionaryRepository
    /**
     * Version of the profile last passed to show; applyChanges hands it back inside the saved
     * profile, and show replaces it after each save or restore.
     */
    private var version = 0L
    /**
     * Maps a slider's label to its SeekBar and the minimum of its range, because SeekBar progress
     * starts at 0: the stored value is progress plus minimum, so a sample rate of 11025 on
     * 8000..48000 sits at progress 3025.
     */
    private val sliders = HashMap<String, Pair<SeekBar, Int>>()
    /**
     * Text fields and check boxes are keyed by their UiLabels strings; show and applyChanges look
     * them up with getValue, which throws for a label mainTab never added.
     */
    private val fields = HashMap<String, EditText>()
    private val checks = HashMap<String, CheckBox>()
    /**
     * Child index i of this group stands for SPEED_MODES[i].
     */
    private lateinit var speedModes: RadioGroup
    private lateinit var textSymbols: ListEditor
    private lateinit var singleLatin: ListEditor
    private lateinit var dictionary: ListEditor
    private lateinit var postpositions: ListEditor
    private lateinit var prepositions: ListEditor
    private lateinit var unicode: ListEditor
    private lateinit var latin: ListEditor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = UiLabels.TITLE
        // The same preference file name the repository tests open.
        val store = SharedPreferencesStore(getSharedPreferences("mymouse_profile", Context.MODE_PRIVATE))
        profileRepository = ProfileRepository(store)
        dictionaryRepository = DictionaryRepository(store)

        // The editors exist before any page is built because mainTab places textSymbols; each
        // editor's column order fixes the row positions that show writes and applyChanges reads,
        // such as code, in words, single for unicode.
        textSymbols = ListEditor(this, UiLabels.TEXT_SYMBOL, UiLabels.TEXT_SYMBOL_READING)
        singleLatin = ListEditor(this, UiLabels.LETTER, UiLabels.REPLACEMENT)
        dictionary = ListEditor(this, UiLabels.DICT_SOURCE, UiLabels.DICT_REPLACEMENT)
        postpositions = ListEditor(this, UiLabels.WORD)
        prepositions = ListEditor(this, UiLabels.WORD)
        unicode = ListEditor(this, UiLabels.CODE, UiLabels.IN_WORDS, UiLabels.SINGLE)
        latin = ListEditor(this, UiLabels.SOURCE_LATIN, UiLabels.REPLACEMENT)

        val tabs = LinearLayout(this)
        val pages = column(this)
        // Adds a page and its tab button; the button sets every other page to GONE and its own to
        // VISIBLE, so only one page takes space.
        fun page(label: String, vararg views: View) {
            val content = column(this, *views)
            pages.addView(content)
            tabs.addView(
                button(this, label) {
                    for (index in 0 until pages.childCount) {
                        pages.getChildAt(index).visibility = if (pages.getChildAt(index) === content) View.VISIBLE else View.GONE
                    }
                },
            )
        }
        page(UiLabels.TAB_MAIN, mainTab())
        page(UiLabels.TAB_SINGLE_LATIN, singleLatin)
        page(
            UiLabels.TAB_DICTIONARY,
            dictionary,
            row(
                this,
                button(this, UiLabels.IMPORT) { pick(Intent.ACTION_OPEN_DOCUMENT, "text/*", REQUEST_IMPORT) },
                button(this, UiLabels.EXPORT) { pick(Intent.ACTION_CREATE_DOCUMENT, "text/plain", REQUEST_EXPORT) },
            ),
        )
        page(UiLabels.TAB_POSTPOSITIONS, postpositions)
        page(UiLabels.TAB_PREPOSITIONS, prepositions)
        page(UiLabels.TAB_UNICODE, label(this, UiLabels.READING + ": " + UiLabels.IN_WORDS + ", " + UiLabels.SINGLE), unicode)
        page(UiLabels.TAB_LATIN, latin)

        setContentView(
            column(
                this,
                HorizontalScrollView(this).apply { addView(tabs) },
                ScrollView(this).apply {
                    addView(pages)
                    // Zero height with weight 1 gives the scroll view whatever height the tab
                    // strip and the bottom button row leave, keeping Restore and Apply on screen.
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                },
                row(this, button(this, UiLabels.RESTORE) { restore() }, button(this, UiLabels.APPLY) { applyChanges() }),
            ),
        )
        // Clicking the first tab runs its handler, which leaves only the main page visible; until
        // then every page is shown at once.
        tabs.getChildAt(0).performClick()
        // Runs after every widget exists, since show fills sliders, fields, check boxes and
        // editors by label.
        show(profileRepository.load(), dictionaryRepository.load())
    }

    private fun mainTab(): View {
        val main = column(this)
        // Each slider's max is the width of its range, e.g. 970 for 30..1000, and its value label
        // starts at the range minimum; SliderValueListener gets that label and the same minimum.
        for ((name, range) in SLIDER_RANGES) {
            val value = label(this, range.first.toString())
            val seekBar =
                SeekBar(this).apply {
                    max = range.last - range.first
                    setOnSeekBarChangeListener(SliderValueListener(value, range.first))
                }
            sliders[name] = seekBar to range.first
            main.addView(column(this, row(this, label(this, name), value), seekBar))
        }
        for (name in listOf(UiLabels.COMMA_SYMBOL, UiLabels.POINT_SYMBOL, UiLabels.DECIMAL_POINT)) {
            fields[name] = EditText(this).apply { hint = name }
            main.addView(column(this, label(this, name), fields[name]!!))
        }
        for (name in CHECKS) {
            checks[name] = CheckBox(this).apply { text = name }
            main.addView(checks[name])
        }
        speedModes = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Buttons follow SPEED_MODES' order and show the mode numbers, so the three buttons read
        // 0, 1 and 3.
        SPEED_MODES.forEach { mode -> speedModes.addView(RadioButton(this).apply { text = mode.toString() }) }
        main.addView(column(this, label(this, UiLabels.CHANGE_SPEED_MODE), speedModes))
        main.addView(column(this, label(this, UiLabels.TEXT_SYMBOLS_LIST), textSymbols))
        return main
    }

    /** Shows the stored values; the model's clamping and filtering have already decided them. */
    private fun show(
        profile: MyMouseProfile,
        entries: List<DictionaryEntry>,
    ) {
        version = profile.version
        val values =
            mapOf(
                UiLabels.CHUNK_BEFORE to profile.chunkBefore,
                UiLabels.CHUNK_DELAY to profile.chunkDelay,
                UiLabels.COMMA_DELAY to profile.commaDelay,
                UiLabels.POINT_DELAY to profile.pointDelay,
                UiLabels.PAUSE to profile.pause,
                UiLabels.MAX_SPEED to profile.maxSpeed,
                UiLabels.MIN_SPEED to profile.minSpeed,
                UiLabels.SAMPLE_RATE to profile.sampleRate,
                UiLabels.SINGLE_CYR to profile.singleCyr,
            )
        // Progress is the value less the range minimum: a maximum speed of 350 on 30..1000 gives
        // progress 320.
        for ((name, value) in values) sliders.getValue(name).let { (seekBar, minimum) -> seekBar.progress = value - minimum }
        fields.getValue(UiLabels.COMMA_SYMBOL).setText(profile.commaSymbol)
        fields.getValue(UiLabels.POINT_SYMBOL).setText(profile.pointSymbol)
        fields.getValue(UiLabels.DECIMAL_POINT).setText(profile.decimalPoint)
        val flags =
            mapOf(
                UiLabels.READ_EMOJIS to profile.readEmojis,
                UiLabels.READ_PHONE_NUMBERS to profile.readPhoneNumbers,
                UiLabels.READ_TEXT_SYMBOLS to profile.readTextSymbols,
                UiLabels.ABBREVIATIONS to (profile.abbreviations == 1),
                UiLabels.WORD_INTONATION to profile.wordIntonation,
                UiLabels.DICTIONARY to profile.dictionaryEnabled,
                UiLabels.FIRST_DICTIONARY to profile.firstDictionary,
            )
        for ((name, value) in flags) checks.getValue(name).isChecked = value
        (speedModes.getChildAt(SPEED_MODES.indexOf(profile.changeSpeedMode)) as RadioButton).isChecked = true
        // Each rows assignment clears that editor's selection and redraws it; rule lists become
        // rows in the editor's column order.
        textSymbols.rows = profile.textSymbolRules.map { listOf(it.source, it.replacement) }
        singleLatin.rows = profile.singleLatinRules.map { listOf(it.source, it.replacement) }
        postpositions.rows = profile.postpositionsRus.map { listOf(it) }
        prepositions.rows = profile.prepositionsRus.map { listOf(it) }
        unicode.rows = profile.unicodeRules.map { listOf(it.code, it.inWords, it.single) }
        latin.rows = profile.latinRules.map { listOf(it.source, it.replacement) }
        dictionary.rows = entries.map { listOf(it.source, it.replacement) }
    }

    private fun applyChanges() {
        // The inverse of show: progress plus range minimum, so progress 3025 on the sample-rate
        // slider saves 11025.
        fun slider(name: String) = sliders.getValue(name).let { (seekBar, minimum) -> seekBar.progress + minimum }
        fun text(name: String) = fields.getValue(name).text.toString()
        fun checked(name: String) = checks.getValue(name).isChecked
        fun rules(editor: ListEditor) = editor.rows.map { ReplacementRule(it[0], it[1]) }
        // Index of the first checked button, or 0 when none is checked, which saves mode 0.
        val speedMode = (0 until speedModes.childCount).firstOrNull { (speedModes.getChildAt(it) as RadioButton).isChecked } ?: 0
        // Arguments are positional, so their order must follow the MyMouseProfile constructor;
        // out-of-range input is not checked here, and the reload below shows the model's clamped
        // result.
        profileRepository.save(
            MyMouseProfile(
                slider(UiLabels.CHUNK_BEFORE),
                slider(UiLabels.CHUNK_DELAY),
                slider(UiLabels.SAMPLE_RATE),
                slider(UiLabels.COMMA_DELAY),
                text(UiLabels.COMMA_SYMBOL),
                slider(UiLabels.POINT_DELAY),
                text(UiLabels.POINT_SYMBOL),
                text(UiLabels.DECIMAL_POINT),
                slider(UiLabels.MAX_SPEED),
                slider(UiLabels.MIN_SPEED),
                SPEED_MODES[speedMode],
                slider(UiLabels.PAUSE),
                slider(UiLabels.SINGLE_CYR),
                prepositions.rows.map { it[0] },
                postpositions.rows.map { it[0] },
                checked(UiLabels.FIRST_DICTIONARY),
                if (checked(UiLabels.ABBREVIATIONS)) 1 else 0,
                checked(UiLabels.WORD_INTONATION),
                checked(UiLabels.DICTIONARY),
                checked(UiLabels.READ_EMOJIS),
                checked(UiLabels.READ_PHONE_NUMBERS),
                checked(UiLabels.READ_TEXT_SYMBOLS),
                rules(textSymbols),
                unicode.rows.map { UnicodeRule(it[0], it[1], it[2]) },
                rules(latin),
                rules(singleLatin),
                version,
            ),
        )
        // Each row's position becomes its index, so the order in the editor is the order stored;
        // the stored dictionary is replaced as a whole, not merged.
        dictionaryRepository.replace(dictionary.rows.mapIndexed { index, row -> DictionaryEntry(row[0], row[1], index) })
        // Reloading puts on screen what was actually stored, so a value the model clamped jumps to
        // its limit.
        show(profileRepository.load(), dictionaryRepository.load())
    }

    private fun restore() {
        // Both stores go back to factory values, and the reload overwrites any unapplied edits on
        // screen.
        profileRepository.restoreFactory()
        dictionaryRepository.restoreFactory()
        show(profileRepository.load(), dictionaryRepository.load())
    }

    private fun pick(
        action: String,
        type: String,
        requestCode: Int,
    ) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams; the
        // title is the name offered for a new file on export.
        startActivityForResult(
            Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE, "dictionary.dic"),
            requestCode,
        )
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        val uri = data?.data
        // A cancelled pick or a result without a URI leaves everything as it was.
        if (resultCode != RESULT_OK || uri == null) {
            return
        }
        if (requestCode == REQUEST_IMPORT) {
            // The whole file is read into memory; when the resolver gives no stream nothing is
            // imported.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            // DicCodec.parse decodes the bytes (its tests cover UTF-8 with a byte-order mark,
            // windows-1251 and KOI8-R), and append stores them at once, replacing the entry with a
            // matching source and adding the rest.
            dictionaryRepository.append(DicCodec.parse(bytes))
            // The editor is refilled from storage, so unapplied dictionary edits give way to the
            // stored list with the import merged in.
            dictionary.rows = dictionaryRepository.load().map { listOf(it.source, it.replacement) }
        } else if (requestCode == REQUEST_EXPORT) {
            // Export writes the stored dictionary as UTF-8, not the editor's unapplied rows.
            contentResolver.openOutputStream(uri)?.use { it.write(DicCodec.exportUtf8(dictionaryRepository.load())) }
        }
    }

    /**
     * Rows with one field per column: ADD adds the fields' row, a tapped row is selected and fills
     * the fields, CHANGE replaces the selected row and DELETE removes it.
     */
    private class ListEditor(
        context: Context,
        vararg columns: String,
    ) : LinearLayout(context) {
        /**
         * One input per column, hinted with the column name; values() reads them in the same
         * order.
         */
        private val inputs = columns.map { EditText(context).apply { hint = it } }
        private val list = column(context)
        /**
         * Index of the tapped row, -1 when none; CHANGE and DELETE do nothing unless it is a valid
         * index.
         */
        private var selected = -1
        /**
         * Every edit assigns a new list instead of mutating the old one, so this setter runs each
         * time, resetting the selection and redrawing.
         */
        var rows: List<List<String>> = emptyList()
            set(value) {
                field = value
                selected = -1
                refresh()
            }

        init {
            orientation = VERTICAL
            addView(label(context, columns.joinToString(" | ")))
            inputs.forEach { addView(it) }
            addView(
                row(
                    context,
                    button(context, UiLabels.ADD) { rows = rows + listOf(values()) },
                    button(context, UiLabels.CHANGE) {
                        if (selected in rows.indices) rows = rows.toMutableList().apply { set(selected, values()) }
                    },
                    button(context, UiLabels.DELETE) {
                        if (selected in rows.indices) rows = rows.toMutableList().apply { removeAt(selected) }
                    },
                ),
            )
            addView(list)
        }

        private fun values() = inputs.map { it.text.toString() }

        /**
         * Rebuilds every row label; a tap copies the row into the inputs by column, selects it and
         * redraws to move the highlight, so each row needs at least as many items as there are
         * inputs.
         */
        private fun refresh() {
            list.removeAllViews()
            rows.forEachIndexed { index, row ->
                list.addView(
                    label(context, row.joinToString(" | ")).apply {
                        setBackgroundColor(if (index == selected) SELECTED_ROW else Color.TRANSPARENT)
                        setOnClickListener {
                            inputs.forEachIndexed { column, input -> input.setText(row[column]) }
                            selected = index
                            refresh()
                        }
                    },
                )
            }
        }
    }

    private companion object {
        /**
         * Request codes tell onActivityResult which picker answered.
         */
        const val REQUEST_IMPORT = 1
        const val REQUEST_EXPORT = 2
        /**
         * Background colour of the selected row in ListEditor.
         */
        const val SELECTED_ROW = 0xFFB3D4FC.toInt()
        /**
         * Stored speed-mode values in radio button order; show and applyChanges convert between a
         * mode and its button through this list's index.
         */
        val SPEED_MODES = listOf(0, 1, 3)

        /** The ranges MyMouseProfile clamps these values to. */
        val SLIDER_RANGES =
            listOf(
                UiLabels.CHUNK_BEFORE to 0..100,
                UiLabels.CHUNK_DELAY to 0..1000,
                UiLabels.COMMA_DELAY to 0..1000,
                UiLabels.POINT_DELAY to 0..1000,
                UiLabels.PAUSE to 0..5500,
                UiLabels.MAX_SPEED to 30..1000,
                UiLabels.MIN_SPEED to 30..1000,
                UiLabels.SAMPLE_RATE to 8000..48000,
                UiLabels.SINGLE_CYR to 0..3,
            )
        /**
         * This order sets the order of check boxes on the main tab; show and applyChanges find
         * them by label, not position.
         */
        val CHECKS =
            listOf(
                UiLabels.READ_EMOJIS,
                UiLabels.READ_PHONE_NUMBERS,
                UiLabels.READ_TEXT_SYMBOLS,
                UiLabels.ABBREVIATIONS,
                UiLabels.WORD_INTONATION,
                UiLabels.DICTIONARY,
                UiLabels.FIRST_DICTIONARY,
            )
    }
}

/**
 * TextView with 8-pixel padding on every side, used for captions and ListEditor rows.
 */
private fun label(
    context: Context,
    text: String,
) = TextView(context).apply {
    this.text = text
    setPadding(8, 8, 8, 8)
}

/**
 * Button that runs the given action on each click.
 */
private fun button(
    context: Context,
    text: String,
    action: () -> Unit,
) = Button(context).apply {
    this.text = text
    setOnClickListener { action() }
}

/**
 * Horizontal strip, LinearLayout's default orientation.
 */
private fun row(
    context: Context,
    vararg views: View,
) = LinearLayout(context).apply { views.forEach { addView(it) } }

/**
 * Vertical stack of the given views, in order.
 */
private fun column(
    context: Context,
    vararg views: View,
) = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    views.forEach { addView(it) }
}
